/*
 * Handles a PUT that creates or replaces a blob through the implicit provider and turns the
 * outcome into an HTTP response. route logs the request, then calls provider.putBlob. On success
 * it replies 201 Created with headers from getResponseHeaders. Invalid blob or block errors map to
 * 400 and a missing container to 404, each with the exception's XML as the body. Any other failure
 * becomes 500 with an internal error XML body.
 */
package net.evlebex.testing.azure.blob.mock.routes

import akka.http.scaladsl.model.headers.RawHeader
import akka.http.scaladsl.model.{ContentType, HttpCharsets, HttpEntity, HttpResponse, MediaTypes, StatusCodes}
import akka.http.scaladsl.server.directives.MethodDirectives.put
import akka.http.scaladsl.server.directives.RouteDirectives.complete
import akka.http.scaladsl.server.Route
import com.typesafe.scalalogging.LazyLogging
import net.evlebex.testing.azure.blob.mock.exceptions.{ContainerNotFoundException, InternalErrorException, InvalidBlobOrBlockException}
import net.evlebex.testing.azure.blob.mock.models.Blob
import net.evlebex.testing.azure.blob.mock.providers.Provider
import net.evlebex.testing.azure.blob.mock.utils.HeaderNames

import scala.util.{Failure, Success, Try}

case class PutBlob()(implicit provider: Provider) extends LazyLogging {

  def route(accountName: String,
            containerName: String,
            blobName: String,
            data: Array[Byte],
            headers: Map[String, String]): Route = {
    put {
      complete {
        // Each header pair renders as "name:value" and pairs are comma-joined, so
        // Map("a"->"1","b"->"2") gives "a:1,b:2"; the string only feeds the debug log.
        val headerString = headers.map(_.productIterator.mkString(":")).mkString(",")
        logger.debug(s"account=$accountName, container=$containerName, blob=$blobName, message=Create or update " +
          s"blob, headers=[$headerString]")
        // Try turns exceptions thrown by the provider into responses instead of letting them
        // escape the route; the specific exception cases must stay above the catch-all Failure(e)
        // or they would never match.
        Try(provider.putBlob(containerName, blobName, data, headers)) match {
          case Success(blob) =>
            HttpResponse(StatusCodes.Created).withHeaders(getResponseHeaders(blob, headers))
          case Failure(e: InvalidBlobOrBlockException) =>
            HttpResponse(StatusCodes.BadRequest,
              entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`), e.toXML.toString))
          case Failure(e: ContainerNotFoundException) =>
            HttpResponse(StatusCodes.NotFound,
              entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`), e.toXML.toString))
          case Failure(e) =>
            HttpResponse(StatusCodes.InternalServerError,
              entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`), new InternalErrorException(e).toXML.toString))
        }
      }
    }
  }

  /**
   * x-ms-version echoes the request's value, or an empty string when the request lacks it; the
   * server-encrypted header is always "false".
   */
  def getResponseHeaders(blob: Blob, params: Map[String, String]): Seq[RawHeader] = {
    Seq(RawHeader(HeaderNames.ETAG, blob.etag),
      RawHeader(HeaderNames.LAST_MODIFIED, blob.lastModifiedDate.toRfc1123DateTimeString),
      RawHeader(HeaderNames.CONTENT_MD5, blob.contentMD5),
      RawHeader(HeaderNames.X_MS_VERSION, params.getOrElse(HeaderNames.X_MS_VERSION, "")),
      RawHeader(HeaderNames.X_MS_REQUEST_SERVER_ENCRYPTED, "false"))
  }
}
