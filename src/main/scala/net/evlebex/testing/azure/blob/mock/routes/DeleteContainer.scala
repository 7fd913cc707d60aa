/*
 * Handles DELETE requests for a container in a mock of Azure Blob storage, matching only when the
 * restype query parameter equals container. It logs the request, then asks the implicit Provider
 * to delete the named container. Success returns 202 with headers from getResponseHeaders. A
 * missing container returns 404 with the exception's XML body, and any other failure returns 500
 * with an InternalErrorException XML body and no extra headers.
 */
package net.evlebex.testing.azure.blob.mock.routes

import akka.http.scaladsl.model.StatusCodes.{Accepted, InternalServerError, NotFound}
import akka.http.scaladsl.model.headers.RawHeader
import akka.http.scaladsl.model.{ContentType, DateTime, HttpCharsets, HttpEntity, HttpResponse, MediaTypes}
import akka.http.scaladsl.server.Directives.{_symbol2NR, complete, delete, parameters}
import akka.http.scaladsl.server.Route
import com.typesafe.scalalogging.LazyLogging
import java.util.UUID
import net.evlebex.testing.azure.blob.mock.exceptions.{ContainerNotFoundException, InternalErrorException}
import net.evlebex.testing.azure.blob.mock.providers.Provider
import net.evlebex.testing.azure.blob.mock.utils.HeaderNames
import scala.util.{Failure, Success, Try}

case class DeleteContainer()(implicit provider: Provider) extends LazyLogging {

  def route(accountName: String, containerName: String, headers: Map[String, String]): Route = {
    delete {
      // Requests without restype=container are rejected by this directive and left for other
      // routes.
      parameters('restype ! "container") {
        complete {
          // Each map entry becomes key:value, so Map("a" -> "1", "b" -> "2") logs as a:1,b:2.
          val headerString = headers.map(_.productIterator.mkString(":")).mkString(",")
          logger.debug(s"account=$accountName, container=$containerName, message=Deleting blob, headers=[$headerString]")
          Try {
            provider.deleteContainer(containerName)
          } match {
            case Success(_) => HttpResponse(status = Accepted).withHeaders(getResponseHeaders(headers))
            // This case must stay above the catch-all Failure case, or missing containers would be
            // reported as 500.
            case Failure(e: ContainerNotFoundException) => HttpResponse(
              status = NotFound,
              entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`), e.toXML.toString)
            )
            case Failure(e) => HttpResponse(
              status = InternalServerError,
              entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`), new InternalErrorException(e).toXML.toString)
            )
          }
        }
      }
    }
  }

  /**
   * The x-ms-version value is echoed from the request, or left empty if the request had none.
   */
  def getResponseHeaders(requestHeaders: Map[String, String]): Seq[RawHeader] = {
    val headers = Seq(
      RawHeader(HeaderNames.DATE, DateTime.now.toRfc1123DateTimeString),
      RawHeader(HeaderNames.X_MS_REQUEST_ID, UUID.randomUUID().toString),
      RawHeader(HeaderNames.X_MS_VERSION, requestHeaders.getOrElse(HeaderNames.X_MS_VERSION, "")),
    )

    // The client request id is echoed only when the request sent one, so no empty header is added.
    if (requestHeaders.contains(HeaderNames.X_MS_CLIENT_REQUEST_ID)) {
      val clientHeaders = Seq(RawHeader(HeaderNames.X_MS_CLIENT_REQUEST_ID, requestHeaders.getOrElse(HeaderNames.X_MS_CLIENT_REQUEST_ID, "")))
      headers ++ clientHeaders
    } else {
      headers
    }
  }
}
