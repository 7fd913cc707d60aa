/*
 * Serves the blob-delete endpoint of a mock blob storage service. The route logs the request, asks
 * the implicit provider to delete the blob, and turns the outcome into an HTTP response. Missing
 * containers or blobs give 404 with an XML error body, and any other non-fatal failure gives 500.
 * Only the successful 202 response carries the headers built by getResponseHeaders.
 */
package net.evlebex.testing.azure.blob.mock.routes

import java.util.UUID

import akka.http.scaladsl.model._
import akka.http.scaladsl.model.headers._
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import com.typesafe.scalalogging.LazyLogging
import net.evlebex.testing.azure.blob.mock.exceptions._
import net.evlebex.testing.azure.blob.mock.providers.Provider
import net.evlebex.testing.azure.blob.mock.utils.HeaderNames

import scala.util.{Failure, Success, Try}

case class DeleteBlob()(implicit provider: Provider) extends LazyLogging {

  def route(accountName: String, containerName: String, blobName: String, headers: Map[String, String]): Route = {
    delete {
      complete {
        // Each header pair becomes "key:value" and the pairs are joined with commas, so Map("a" ->
        // "1", "b" -> "2") logs as "a:1,b:2".
        val headerString = headers.map(_.productIterator.mkString(":")).mkString(",")
        logger.debug(s"account=$accountName, container=$containerName, message=Deleting blob, headers=[$headerString]")

        // Try catches only non-fatal throwables. The specific exception cases must stay above the
        // catch-all Failure(e), or they would never match.
        Try(provider.deleteBlob(containerName, blobName)) match {
          case Success(_) =>
            // The error responses below go out without these date and request-id headers.
            HttpResponse(status = StatusCodes.Accepted).withHeaders(getResponseHeaders(headers))
          case Failure(e: ContainerNotFoundException) =>
            HttpResponse(status = StatusCodes.NotFound,
              entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`), e.toXML.toString()))
          case Failure(e: BlobNotFoundException) =>
            HttpResponse(status = StatusCodes.NotFound,
              entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`), e.toXML.toString()))
          // Any other failure is wrapped in InternalErrorException, which supplies the XML body.
          case Failure(e) =>
            HttpResponse(status = StatusCodes.InternalServerError,
              entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`), new InternalErrorException(e).toXML.toString()))
        }
      }
    }
  }

  def getResponseHeaders(requestHeaders: Map[String, String]): Seq[RawHeader] = {
    // A fresh request id is made on every call, and x-ms-version is echoed back as an empty string
    // when the request lacks it.
    var headers: Seq[RawHeader] = Seq(
      RawHeader(HeaderNames.DATE, DateTime.now.toRfc1123DateTimeString),
      RawHeader(HeaderNames.X_MS_REQUEST_ID, UUID.randomUUID().toString),
      RawHeader(HeaderNames.X_MS_VERSION, requestHeaders.getOrElse(HeaderNames.X_MS_VERSION, ""))
    )

    // The client request id is echoed only when the request sent one.
    if (requestHeaders.contains(HeaderNames.X_MS_CLIENT_REQUEST_ID)) {
      headers = headers ++ Seq(RawHeader(HeaderNames.X_MS_CLIENT_REQUEST_ID, requestHeaders.getOrElse(HeaderNames.X_MS_CLIENT_REQUEST_ID, "")))
    }

    headers
  }
}
