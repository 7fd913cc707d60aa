/*
 * Runs a local HTTP server that imitates the Azure Blob storage REST paths for a single account,
 * handing each request to route classes backed by a shared storage provider. Requests are
 * dispatched by path depth: the account root lists containers, a single segment addresses a
 * container, and deeper paths address a blob. start binds the server and records the binding,
 * which stop and shutdown later release. The companion offers factory methods and a Builder that
 * always produce an in-memory provider matching the chosen port and account.
 */
package net.evlebex.testing.azure.blob.mock

import akka.actor.ActorSystem
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.Http
import akka.http.scaladsl.Http.ServerBinding
import akka.http.scaladsl.model.{HttpResponse, StatusCodes}
import akka.http.scaladsl.server.Route
import akka.stream.ActorMaterializer
import com.typesafe.scalalogging.LazyLogging
import net.evlebex.testing.azure.blob.mock.providers.{InMemoryProvider, Provider}
import net.evlebex.testing.azure.blob.mock.routes._

import scala.concurrent.Await
import scala.concurrent.duration.Duration

/**
 * Without a provider, an InMemoryProvider for this port and account is used.
 */
class AzureBlobMock(port: Int = 10000,
                    accountName: String = "devstoreaccount1",
                    provider: Provider = null)
                   (implicit system: ActorSystem = ActorSystem("azureBlobMock")) extends LazyLogging {

  /**
   * A null provider falls back to an in-memory one for this port and account; being implicit, it
   * fills any implicit Provider parameter within this class.
   */
  implicit val prov: Provider = Option(provider).getOrElse(new InMemoryProvider(port, accountName))

  /**
   * Assigned only by start; stop and shutdown unbind through it.
   */
  private var bind: ServerBinding = _

  def start: ServerBinding = {
    implicit val mat: ActorMaterializer = ActorMaterializer()
    val http = Http(system)

    val route: Route = {
      pathPrefix(accountName) {
        pathEnd {
          parameterMap { params =>
            extractRequest { request =>
              // toMap keeps only the last value when a header name repeats.
              val headers: Map[String, String] = request.headers.map(h => h.name() -> h.value()).toMap
              new ListContainers().route(accountName, params, headers)
            }
          }
        }
      } ~ pathPrefix(accountName / Segment) { container =>
        pathEnd {
          parameterMap { params =>
            extractRequest { request =>
              val headers: Map[String, String] = request.headers.map(h => h.name() -> h.value()).toMap
              concat(
                new ListBlobs().route(accountName, container, params, headers),
                new GetContainerProperties().route(accountName, container, headers),
                new CreateContainer().route(accountName, container, headers),
                new DeleteContainer().route(accountName, container, headers)
              )
            }
          }
        }
      } ~ pathPrefix(accountName / Segments) { segments =>
        pathEnd {
          parameterMap { _ =>
            extractRequest { request =>
              val headers: Map[String, String] = request.headers.map(h => h.name() -> h.value()).toMap
              extractDataBytes { dataSource =>
                // Buffers the whole request body before any blob route runs, e.g. chunks of 3 and
                // 2 bytes fold into one 5-byte array.
                val futureData = dataSource.runFold(Array[Byte]())((acc, i) => acc ++ i.toArray)
                onSuccess(futureData) { data =>
                  // Everything after the container is the blob name, slashes included.
                  val blobName = segments.tail.mkString("/")
                  concat(
                    new GetBlobMetadata().route(accountName, segments.head, blobName, headers),
                    new GetBlobProperties().route(accountName, segments.head, blobName, headers),
                    new GetBlob().route(accountName, segments.head, blobName, headers),
                    new SetBlobMetadata().route(accountName, segments.head, blobName, headers),
                    new PutBlob().route(accountName, segments.head, blobName, data, headers),
                    new DeleteBlob().route(accountName, segments.head, blobName, headers)
                  )
                }
              }
            }
          }
        }
      } ~ extractRequest { request =>
        complete {
          logger.error(s"Method not implemented: ${request.method.value} ${request.uri.toString()}")
          HttpResponse(StatusCodes.NotImplemented)
        }
      }
    }

    // Binds on all interfaces and blocks with no time limit until binding completes.
    bind = Await.result(http.bindAndHandle(route, "0.0.0.0", port), Duration.Inf)
    logger.info(s"bound to 0.0.0.0:$port")
    bind
  }

  def clear(): Unit = prov.clear()

  def stop(): Unit = Await.result(bind.unbind(), Duration.Inf)

  def shutdown(): Unit = {
    import system.dispatcher

    // Steps run in sequence: unbind, then close connection pools, then terminate the actor system,
    // with the result discarded to Unit.
    val stopped = bind.unbind() flatMap { _ =>
      Http(system).shutdownAllConnectionPools() flatMap { _ =>
        system.terminate() map { _ => }
      }
    }
    Await.result(stopped, Duration.Inf)
  }

}

object AzureBlobMock {

  def apply(port: Int, accountName: String) = new AzureBlobMock(port, accountName, provider = new InMemoryProvider(port, accountName))

  /**
   * Delegates to apply, so it gives the same in-memory setup.
   */
  def create(port: Int, accountName: String) = AzureBlobMock(port, accountName)

  class Builder() {
    /**
     * This default differs from the class's own default port of 10000.
     */
    private var defaultPort: Int = 8001
    private var defaultAccount: String = "devstoreaccount1"
    private var defaultProvider: Provider = new InMemoryProvider(defaultPort, defaultAccount)

    def withPort(port: Int): Builder = {
      defaultPort = port
      this
    }

    def withAccount(account: String): Builder = {
      defaultAccount = account
      this
    }

    def withInMemoryBackend(): Builder = {
      defaultProvider = new InMemoryProvider(defaultPort, defaultAccount)
      this
    }

    def build(): AzureBlobMock = {
      // Always true here, as every provider this Builder creates is in-memory; rebuilding it picks
      // up the latest port and account whatever order the setters ran in.
      if (defaultProvider.isInstanceOf[InMemoryProvider]) {
        defaultProvider = new InMemoryProvider(defaultPort, defaultAccount)
      }
      new AzureBlobMock(defaultPort, defaultAccount, defaultProvider)
    }
  }

}
