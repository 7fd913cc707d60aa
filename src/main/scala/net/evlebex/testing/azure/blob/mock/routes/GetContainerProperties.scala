/*
 * Answers a GET carrying restype=container by asking the implicit Provider for the named container
 * and turning the result into an HTTP response. Success gives 200 with headers from
 * getResponseHeaders. A ContainerNotFoundException gives 404, and any other failure gives 500;
 * both carry the exception as XML in a UTF-8 body.
 */
package net.evlebex.testing.azure.blob.mock.routes

import java.util.UUID

import akka.http.scaladsl.model.headers.RawHeader
import akka.http.scaladsl.model.{ContentType, DateTime, HttpCharsets, HttpEntity, HttpResponse, MediaTypes, StatusCodes}
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import com.typesafe.scalalogging.LazyLogging
import net.evlebex.testing.azure.blob.mock.exceptions.{ContainerNotFoundException, InternalErrorException}
import net.evlebex.testing.azure.blob.mock.models.Container
import net.evlebex.testing.azure.blob.mock.providers.Provider
import net.evlebex.testing.azure.blob.mock.utils.HeaderNames
import net.evlebex.testing.azure.blob.mock.utils.HeaderNames._

import scala.util.{Failure, Success, Try}

case class GetContainerProperties()(implicit provider: Provider) extends LazyLogging {
  def route(account: String, container: String, headers: Map[String, String]): Route = get {
    // The `!` form requires restype to equal "container"; otherwise this route rejects and other
    // routes may match.
    parameters(Symbol("restype") ! "container") {
      complete {
        // Each header pair becomes "name:value", joined by commas, so Map("a"->"1","b"->"2") logs
        // as "a:1,b:2".
        val headerString = headers.map(_.productIterator.mkString(":")).mkString(",")
        logger.debug(s"account=$account, container=$container, message=Getting container properties, headers=[$headerString]")
        // Try captures anything the provider throws, so the cases below can map it to a status.
        Try(provider.getContainerProperties(container)) match {
          case Success(container) => HttpResponse(StatusCodes.OK).withHeaders(getResponseHeaders(container, headers))
          // This case must stay above the catch-all, or a missing container would become a 500.
          case Failure(e: ContainerNotFoundException) =>
            HttpResponse(StatusCodes.NotFound, entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`), e.toXML.toString))
          case Failure(e) => HttpResponse(StatusCodes.InternalServerError,
              entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`), new InternalErrorException(e).toXML.toString))
        }
      }
    }
  }

  def getResponseHeaders(container: Container, requestHeaders: Map[String, String]): Seq[RawHeader] = {
    // Each metadata entry becomes a header named PREFIX_X_MS_META plus its key.
    val metadataHeaders: Seq[RawHeader] = container.metaData.keySet.map(key => RawHeader(HeaderNames.PREFIX_X_MS_META + key, container.metaData.getOrElse(key, ""))).toSeq
    // x-ms-version echoes the request's value or is empty, and each call gets a fresh request id
    // and the current Date.
    val headers = Seq(
      RawHeader(LAST_MODIFIED, container.lastModifiedDate.toRfc1123DateTimeString),
      RawHeader(ETAG, container.etag),
      RawHeader(X_MS_REQUEST_ID, UUID.randomUUID().toString),
      RawHeader(X_MS_VERSION, requestHeaders.getOrElse(X_MS_VERSION, "")),
      RawHeader(DATE, DateTime.now.toRfc1123DateTimeString)
    )
    // The client request id is echoed only when the request sent one.
    if (requestHeaders.contains(X_MS_CLIENT_REQUEST_ID)) {
      val clientHeaders = Seq(RawHeader(X_MS_CLIENT_REQUEST_ID, requestHeaders.getOrElse(X_MS_CLIENT_REQUEST_ID, "")))
      headers ++ metadataHeaders ++ clientHeaders
    } else {
      headers ++ metadataHeaders
    }
  }
}
