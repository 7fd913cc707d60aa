/*
 * Serves a GET endpoint that returns a stored blob's metadata as HTTP response headers with an
 * empty body. The route asks the implicit Provider for the blob by container and name, then builds
 * the headers from the returned Blob through getResponseHeaders. Provider failures are caught and
 * mapped to status codes, with the exception's XML as the response body.
 */
package net.evlebex.testing.azure.blob.mock.routes

import akka.http.scaladsl.marshalling.ToResponseMarshallable.apply
import akka.http.scaladsl.model.HttpCharsets.`UTF-8`
import akka.http.scaladsl.model.HttpEntity
import akka.http.scaladsl.model.HttpResponse
import akka.http.scaladsl.model.{ ContentType, DateTime }
import akka.http.scaladsl.model.MediaTypes.`application/xml`
import akka.http.scaladsl.model.StatusCode.int2StatusCode
import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.model.headers.RawHeader
import akka.http.scaladsl.server.Directive.addByNameNullaryApply
import akka.http.scaladsl.server.Directive.addDirectiveApply
import akka.http.scaladsl.server.Directives._symbol2NR
import akka.http.scaladsl.server.Directives.complete
import akka.http.scaladsl.server.Directives.get
import akka.http.scaladsl.server.Directives.parameters
import akka.http.scaladsl.server.Route
import com.typesafe.scalalogging.LazyLogging
import java.util.UUID
import net.evlebex.testing.azure.blob.mock.exceptions.BlobNotFoundException
import net.evlebex.testing.azure.blob.mock.exceptions.ContainerNotFoundException
import net.evlebex.testing.azure.blob.mock.exceptions.InternalErrorException
import net.evlebex.testing.azure.blob.mock.exceptions.InvalidBlobOrBlockException
import net.evlebex.testing.azure.blob.mock.models.Blob
import net.evlebex.testing.azure.blob.mock.providers.Provider
import scala.util.Failure
import scala.util.Success
import scala.util.Try
import net.evlebex.testing.azure.blob.mock.utils.HeaderNames._

case class GetBlobMetadata()(implicit provider: Provider) extends LazyLogging {

  /**
   * Only the container name, blob name and headers reach the provider; the account is used only
   * for logging.
   */
  def route(account: String, containerName: String, blobName: String, headers: Map[String, String]): Route = {
    get {
      // Matches only requests carrying comp=metadata
      parameters('comp ! "metadata") {
        complete {
          // Turns each header pair into key:value and joins the pairs with commas, so Map(a -> 1,
          // b -> 2) logs as a:1,b:2.
          val headerString = headers.map(_.productIterator.mkString(":")).mkString(",")
          logger.debug(s"account=$account, container=$containerName, blob=$blobName, message=Get blob meta-data, " +
            s"headers=[$headerString]")
          // Try turns any exception thrown by getBlob into a Failure, so a provider error becomes
          // an error response instead of escaping the route.
          Try(provider.getBlob(containerName, blobName, headers)) match {
            case Success(blob) =>
              HttpResponse(StatusCodes.OK)
                .withHeaders(getResponseHeaders(blob, headers))
            case Failure(e: InvalidBlobOrBlockException) => HttpResponse(StatusCodes.BadRequest,
              entity = HttpEntity(ContentType(`application/xml`, `UTF-8`), e.toXML.toString))
            case Failure(e: ContainerNotFoundException) => HttpResponse(StatusCodes.NotFound,
              entity = HttpEntity(ContentType(`application/xml`, `UTF-8`), e.toXML.toString))
            case Failure(e: BlobNotFoundException) => HttpResponse(StatusCodes.NotFound,
              entity = HttpEntity(ContentType(`application/xml`, `UTF-8`), e.toXML.toString))
            // Handles any other failure by wrapping it in InternalErrorException to give a 500
            // with an XML body; it must stay last so the specific cases above match first.
            case Failure(e) => HttpResponse(StatusCodes.InternalServerError,
              entity = HttpEntity(ContentType(`application/xml`, `UTF-8`),
                new InternalErrorException(e).toXML.toString))
          }
        }
      }
    }
  }

  def getResponseHeaders(blob: Blob, requestHeaders: Map[String, String]): Seq[RawHeader] = {
    // Each metadata entry becomes one header named by the metadata prefix plus the key; the
    // empty-string fallback is never reached because the keys come from the map's own key set.
    val metadataHeaders = blob.metaData.keySet.map(key =>
      RawHeader(PREFIX_X_MS_META + key, blob.metaData.getOrElse(key, ""))).toSeq
    // The Date and request id are generated fresh on each call, and x-ms-version echoes the
    // request's value, or is empty when the request has none.
    val headers = Seq(
      RawHeader(ETAG, blob.etag),
      RawHeader(LAST_MODIFIED, blob.lastModifiedDate.toRfc1123DateTimeString),
      RawHeader(DATE, DateTime.now.toRfc1123DateTimeString),
      RawHeader(CONTENT_MD5, blob.contentMD5),
      RawHeader(X_MS_REQUEST_ID, UUID.randomUUID().toString),
      RawHeader(X_MS_VERSION, requestHeaders.getOrElse(X_MS_VERSION, "")),
      RawHeader(X_MS_SERVER_ENCRYPTED, "false"))
    // The client request id is echoed back only when the request supplied one, and it is appended
    // after the metadata headers.
    if (requestHeaders.contains(X_MS_CLIENT_REQUEST_ID)) {
      val clientHeaders =
        Seq(RawHeader(X_MS_CLIENT_REQUEST_ID, requestHeaders.getOrElse(X_MS_CLIENT_REQUEST_ID, "")))
      headers ++ metadataHeaders ++ clientHeaders
    } else {
      headers ++ metadataHeaders
    }
  }
}
