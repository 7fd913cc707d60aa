/*
 * Serves the Azure-style "list blobs" request for one container as an Akka HTTP route, delegating
 * the lookup to the implicit Provider and rendering its result as UTF-8 XML. The route answers 200
 * with the blob listing, 404 when the container is missing, and 500 for any other failure. Only
 * the 200 response carries the headers built by getResponseHeaders.
 */
package net.evlebex.testing.azure.blob.mock.routes

import java.util.UUID

import akka.http.scaladsl.model.headers.RawHeader
import akka.http.scaladsl.model.{ContentType, DateTime, HttpCharsets, HttpEntity, HttpResponse, MediaTypes, StatusCodes}
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import com.typesafe.scalalogging.LazyLogging
import net.evlebex.testing.azure.blob.mock.exceptions.{ContainerNotFoundException, InternalErrorException}
import net.evlebex.testing.azure.blob.mock.providers.Provider
import net.evlebex.testing.azure.blob.mock.utils.HeaderNames._

import scala.util.{Failure, Success, Try}

case class ListBlobs ()(implicit provider: Provider) extends LazyLogging {

  def route(account: String, container: String, params: Map[String, String], headers: Map[String, String]): Route = get {
    // The `!` form demands these exact query values, so other GETs are rejected here and left for
    // other routes.
    parameters('restype ! "container", 'comp ! "list") {
      complete {
        // Each pair becomes "key:value", joined by commas, so Map("a"->"1","b"->"2") logs as
        // "a:1,b:2".
        val paramString = params.map(_.productIterator.mkString(":")).mkString(",")
        val headerString = headers.map(_.productIterator.mkString(":")).mkString(",")
        logger.debug(s"account=$account, container=$container, message=Listing all the blobs from container, params=[$paramString], headers=[$headerString]")
        Try(provider.listBlobs(container, params)) match {
          case Success(blobs) => HttpResponse(StatusCodes.OK, entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`), blobs.toXML.toString())
          ).withHeaders(getResponseHeaders(headers))
          // This case must stay above the catch-all Failure below, or a missing container would be
          // reported as 500.
          case Failure(e: ContainerNotFoundException) => HttpResponse(StatusCodes.NotFound, entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`), e.toXML.toString))
          case Failure(e) => HttpResponse(StatusCodes.InternalServerError, entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`), new InternalErrorException(e).toXML.toString))
        }
      }
    }
  }

  def getResponseHeaders(requestHeaders: Map[String, String]): Seq[RawHeader] = {
    // Request id is a fresh random UUID each call; x-ms-version echoes the request value or is
    // empty; date is RFC 1123.
    val headers = Seq(RawHeader(X_MS_REQUEST_ID, UUID.randomUUID().toString),
      RawHeader(X_MS_VERSION, requestHeaders.getOrElse(X_MS_VERSION, "")),
      RawHeader(DATE, DateTime.now.toRfc1123DateTimeString))
    // The client request id is echoed only when the caller sent one, so no empty header is added.
    if (requestHeaders.contains(X_MS_CLIENT_REQUEST_ID)) {
      val clientHeaders = Seq(RawHeader(X_MS_CLIENT_REQUEST_ID, requestHeaders.getOrElse(X_MS_CLIENT_REQUEST_ID, "")))
      headers ++ clientHeaders
    }
    else {
      headers
    }
  }
}
