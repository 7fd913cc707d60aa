/*
 * Handles a mock blob-store PUT request that sets a blob's metadata. The route passes the
 * container name, blob name and raw request headers to the implicit Provider's setBlobMetadata. A
 * returned Blob becomes a 200 response with headers from getResponseHeaders. A missing blob or
 * container becomes a 404, and any other failure a 500, each with the exception's XML as the body.
 * accountName is only logged.
 */
package net.evlebex.testing.azure.blob.mock.routes

import java.util.UUID

import akka.http.scaladsl.model.headers.RawHeader
import akka.http.scaladsl.model.{ContentType, DateTime, HttpCharsets, HttpEntity, HttpResponse, MediaTypes, StatusCodes}
import akka.http.scaladsl.server.Directives._
import com.typesafe.scalalogging.LazyLogging
import net.evlebex.testing.azure.blob.mock.exceptions.{BlobNotFoundException, ContainerNotFoundException, InternalErrorException}
import net.evlebex.testing.azure.blob.mock.models.Blob
import net.evlebex.testing.azure.blob.mock.providers.Provider
import net.evlebex.testing.azure.blob.mock.utils.HeaderNames

import scala.util.{Failure, Success, Try}

/**
 * The class keeps no state of its own; metadata changes go through the implicit provider given at
 * construction.
 */
case class SetBlobMetadata()(implicit provider: Provider) extends LazyLogging {

  def route(accountName: String, containerName: String, blobName: String, headers: Map[String, String]) = {
    put {
      // Matches only when the query has a "comp" parameter equal to "metadata"; otherwise this
      // route rejects and other PUT routes on the same path can match.
      parameters('comp ! "metadata") {
        complete {
          // Each header pair becomes "name:value" and pairs are joined by commas, so
          // Map("a"->"1","b"->"2") gives "a:1,b:2"; this string is only used in the debug log.
          val headerString = headers
            .map(_.productIterator.mkString(":"))
            .mkString(",")
          logger.debug(s"account=$accountName, container=$containerName, blob=$blobName, message=Set blob metadata, " +
            s"headers=[$headerString]")
          // Try turns exceptions thrown by the provider into Failure. The two specific cases must
          // stay above the catch-all, or they would be reported as 500.
          Try(provider.setBlobMetadata(containerName, blobName, headers)) match {
            case Success(blob) => HttpResponse(StatusCodes.OK)
              .withHeaders(getResponseHeaders(blob, headers))
            case Failure(exception: BlobNotFoundException) =>
              HttpResponse(status = StatusCodes.NotFound,
                entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`),
                  exception.toXML.toString()))
            case Failure(exception: ContainerNotFoundException) =>
              HttpResponse(status = StatusCodes.NotFound,
                entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`),
                  exception.toXML.toString()))
            case Failure(exception) =>
              HttpResponse(status = StatusCodes.InternalServerError,
                entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`),
                  new InternalErrorException(exception).toXML.toString()))
          }
        }
      }
    }
  }

  /**
   * Date and request id are new on every call; x-ms-version repeats the request's value, or an
   * empty string when it is absent.
   */
  def getResponseHeaders(blob: Blob, requestHeaders: Map[String, String]): Seq[RawHeader] = {
    val headers = Seq(
      RawHeader(HeaderNames.ETAG, blob.etag),
      RawHeader(HeaderNames.LAST_MODIFIED, blob.lastModifiedDate.toRfc1123DateTimeString),
      RawHeader(HeaderNames.DATE, DateTime.now.toRfc1123DateTimeString),
      RawHeader(HeaderNames.X_MS_REQUEST_ID, UUID.randomUUID().toString),
      RawHeader(HeaderNames.X_MS_VERSION, requestHeaders.getOrElse(HeaderNames.X_MS_VERSION, "")),
      RawHeader(HeaderNames.X_MS_SERVER_ENCRYPTED, "false")
    )
    // The client request id is sent back only when the client sent one, after the six fixed
    // headers.
    if (requestHeaders.contains(HeaderNames.X_MS_CLIENT_REQUEST_ID)) {
      val clientHeaders = Seq(
        RawHeader(HeaderNames.X_MS_CLIENT_REQUEST_ID, requestHeaders
          .getOrElse(HeaderNames.X_MS_CLIENT_REQUEST_ID, ""))
      )
      headers ++ clientHeaders
    }
    else {
      headers
    }
  }
}
