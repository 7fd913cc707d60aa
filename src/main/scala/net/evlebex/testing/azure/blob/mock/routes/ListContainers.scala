/*
 * Answers a GET that lists an account's containers from the implicit Provider, returning XML. The
 * route logs the account, parameters and headers, then wraps the provider call in Try. A success
 * gives 200 with the containers' XML and the headers built by getResponseHeaders. A thrown
 * exception becomes a 500 with an XML error body.
 */
package net.evlebex.testing.azure.blob.mock.routes

import java.util.UUID

import akka.http.scaladsl.model._
import akka.http.scaladsl.model.headers.RawHeader
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import com.typesafe.scalalogging.LazyLogging
import net.evlebex.testing.azure.blob.mock.exceptions.InternalErrorException
import net.evlebex.testing.azure.blob.mock.providers.Provider
import net.evlebex.testing.azure.blob.mock.utils.HeaderNames

import scala.util.{Failure, Success, Try}

case class ListContainers()(implicit provider: Provider) extends LazyLogging {

  def route(account: String, params: Map[String, String], headers: Map[String, String]): Route = get {
    // Matches only when the query parameter "comp" has the value "list"; any other request is
    // rejected by this route.
    parameters('comp ! "list") {
      complete {
        // Each pair is rendered as "key:value" and the pairs are joined by commas, so
        // Map("a"->"1","b"->"2") gives "a:1,b:2" in the map's iteration order.
        val paramString = params.map(_.productIterator.mkString(":")).mkString(",")
        val headerString = headers.map(_.productIterator.mkString(":")).mkString(",")
        logger.debug(s"account=$account, message=Listing all containers from account, params=[$paramString], headers=[$headerString]")
        Try(provider.listContainers(params)) match {
          case Success(containers) => HttpResponse(
            status = StatusCodes.OK,
            entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`), containers.toXML.toString()))
            .withHeaders(getResponseHeaders(headers))
          // This error response carries none of the headers that getResponseHeaders builds.
          case Failure(e) => HttpResponse(
            status = StatusCodes.InternalServerError,
            entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`), InternalErrorException(e).toXML.toString()))
        }
      }
    }
  }

  def getResponseHeaders(requestHeaders: Map[String, String]): Seq[RawHeader] = {
    // The request id is a new random UUID on every call. The version is echoed from the request,
    // or is empty if the request sent none.
    val headers = Seq(
      RawHeader(HeaderNames.X_MS_REQUEST_ID, UUID.randomUUID.toString),
      RawHeader(HeaderNames.X_MS_VERSION, requestHeaders.getOrElse(HeaderNames.X_MS_VERSION, "")),
      RawHeader(HeaderNames.DATE, DateTime.now.toRfc1123DateTimeString()))
    // The client request id is echoed only when the request carried it, so the getOrElse default
    // is never reached.
    if (requestHeaders.contains(HeaderNames.X_MS_CLIENT_REQUEST_ID)) {
      val clientHeaders = Seq(RawHeader(HeaderNames.X_MS_CLIENT_REQUEST_ID, requestHeaders.getOrElse(HeaderNames.X_MS_CLIENT_REQUEST_ID, "")))
      headers ++ clientHeaders
    } else {
      headers
    }
  }

}
