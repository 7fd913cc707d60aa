/*
 * Handles a PUT that creates a container in a blob storage mock, passing the work to the implicit
 * Provider and turning its outcome into an HTTP response. A successful create answers 201 with
 * headers taken from the new container and the request. A ContainerAlreadyExistsException answers
 * 409, and any other failure answers 500, both with an XML error body.
 */
package net.evlebex.testing.azure.blob.mock.routes

import java.util.UUID

import akka.http.scaladsl.model.headers.RawHeader
import akka.http.scaladsl.model._
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import com.typesafe.scalalogging.LazyLogging
import net.evlebex.testing.azure.blob.mock.exceptions.{ContainerAlreadyExistsException, InternalErrorException}
import net.evlebex.testing.azure.blob.mock.models.Container
import net.evlebex.testing.azure.blob.mock.providers.Provider
import net.evlebex.testing.azure.blob.mock.utils.HeaderNames

import scala.util.{Failure, Success, Try}

case class CreateContainer()(implicit provider: Provider) extends LazyLogging {

  def route(accountName: String, containerName: String, headers: Map[String, String]): Route =
    put {
      // Only matches requests that carry the query parameter restype=container
      parameters('restype ! "container") {
        complete {
          // Each header pair becomes "name:value" through productIterator, and pairs are joined
          // with commas, so Map("a"->"1","b"->"2") logs "a:1,b:2".
          val headerString = headers.map(_.productIterator.mkString(":")).mkString(",")
          logger.debug(
            s"account=$accountName, container=$containerName, message=Creating new container, " + s"headers=[$headerString]"
          )
          // Try catches whatever createContainer throws, so every failure becomes an error
          // response here instead of escaping complete.
          Try(provider.createContainer(containerName)) match {
            case Success(container) => HttpResponse(StatusCodes.Created).withHeaders(getResponseHeaders(container, headers))
            case Failure(exception) => exception match {
              case exception: ContainerAlreadyExistsException => HttpResponse(
                status = StatusCodes.Conflict,
                entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`), exception.toXML.toString())
              )
              case _ => HttpResponse(
                status = StatusCodes.InternalServerError,
                entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`), new InternalErrorException(exception).toXML.toString())
              )
            }
          }
        }
      }
    }

  def getResponseHeaders(container: Container, requestHeaders: Map[String, String]): Seq[RawHeader] = {
    // The version header echoes the request's value, or is empty when the request has none; each
    // call gets a fresh UUID request id and the current time as Date.
    val headers = Seq(
      RawHeader(HeaderNames.ETAG, container.etag),
      RawHeader(HeaderNames.LAST_MODIFIED, container.lastModifiedDate.toRfc1123DateTimeString),
      RawHeader(HeaderNames.DATE, DateTime.now.toRfc1123DateTimeString),
      RawHeader(HeaderNames.X_MS_REQUEST_ID, UUID.randomUUID().toString),
      RawHeader(HeaderNames.X_MS_VERSION, requestHeaders.getOrElse(HeaderNames.X_MS_VERSION, ""))
    )
    // The client request id is echoed only when the client sent one, so no empty header is added
    // otherwise.
    requestHeaders.contains(HeaderNames.X_MS_CLIENT_REQUEST_ID) match {
      case true =>
        val clientHeaders = Seq(
          RawHeader(HeaderNames.X_MS_CLIENT_REQUEST_ID, requestHeaders.getOrElse(HeaderNames.X_MS_CLIENT_REQUEST_ID, ""))
        )
        headers ++ clientHeaders
      case false => headers
    }
  }

}
