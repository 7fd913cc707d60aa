/*
 * Answers HEAD requests for a blob's properties in a mock blob storage service. The route asks the
 * implicit Provider for the blob by container name, blob name and request headers. On success it
 * returns 200 with the properties sent only as headers, which getResponseHeaders builds. Failures
 * map by exception type to 400 or 404 with the exception's XML body, and any other throwable
 * becomes a 500 wrapped in InternalErrorException.
 */
package net.evlebex.testing.azure.blob.mock.routes

import java.util.UUID

import akka.http.scaladsl.model.headers.RawHeader
import akka.http.scaladsl.model.{ContentType, DateTime, HttpCharsets, HttpEntity, HttpResponse, MediaTypes, StatusCodes}
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import com.typesafe.scalalogging.LazyLogging
import net.evlebex.testing.azure.blob.mock.exceptions._
import net.evlebex.testing.azure.blob.mock.models.Blob
import net.evlebex.testing.azure.blob.mock.providers.Provider
import net.evlebex.testing.azure.blob.mock.utils.HeaderNames

import scala.util.{Failure, Success, Try}

case class GetBlobProperties()(implicit provider: Provider) extends LazyLogging {
  def route(account: String, containerName: String, blobName: String, headers: Map[String, String]): Route = {
    head {
      complete {
        // Each header tuple's productIterator joins key and value with ":", and pairs are joined
        // with commas, so Map("a" -> "1", "b" -> "2") logs as "a:1,b:2".
        val headerString = headers.map(_.productIterator.mkString(":")).mkString(",")
        logger.debug(s"account=$account, container=$containerName, blob=$blobName, message=Get blob properties, headers=[$headerString]")
        // Try catches exceptions thrown by getBlob, so they become error responses rather than
        // escaping the route.
        Try(provider.getBlob(containerName, blobName, headers)) match {
          case Success(blob) => HttpResponse(StatusCodes.OK)
            .withHeaders(getResponseHeaders(blob, headers))
          case Failure(exception) => exception match {
            case e: InvalidBlobOrBlockException => HttpResponse(StatusCodes.BadRequest,
              entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`), e.toXML.toString))
            case e: ContainerNotFoundException => HttpResponse(StatusCodes.NotFound,
              entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`), e.toXML.toString))
            case e: BlobNotFoundException => HttpResponse(StatusCodes.NotFound,
              entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`), e.toXML.toString))
            // This catch-all case must stay last, because it matches every exception and would
            // shadow the specific cases above it.
            case e: Throwable => HttpResponse(StatusCodes.InternalServerError,
              entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`), new InternalErrorException(e).toXML.toString))
          }
        }
      }
    }
  }

  def getResponseHeaders(blob: Blob, requestHeaders: Map[String, String]): Seq[RawHeader] = {
    // Each metadata key becomes a header with the meta prefix prepended. The keys come from the
    // map's own keySet, so each lookup finds its value.
    val metadataHeaders = blob.metaData.keySet.map(key => RawHeader(HeaderNames.PREFIX_X_MS_META + key, blob.metaData.getOrElse(key, ""))).toSeq
    // A new random request id is generated on every call, the date is the current time, and the
    // version header echoes the value from the request.
    val headers = Seq(
      RawHeader(HeaderNames.LAST_MODIFIED, blob.lastModifiedDate.toRfc1123DateTimeString),
      RawHeader(HeaderNames.X_MS_CREATION_TIME, blob.creationDate.toRfc1123DateTimeString),
      RawHeader(HeaderNames.X_MS_BLOB_TYPE, blob.blobType),
      RawHeader(HeaderNames.CONTENT_LENGTH, blob.contentLength.toString),
      RawHeader(HeaderNames.CONTENT_TYPE, blob.contentType),
      RawHeader(HeaderNames.ETAG, blob.etag),
      RawHeader(HeaderNames.CONTENT_MD5, blob.contentMD5),
      RawHeader(HeaderNames.CONTENT_ENCODING, blob.contentEncoding),
      RawHeader(HeaderNames.CONTENT_LANGUAGE, blob.contentLanguage),
      RawHeader(HeaderNames.X_MS_REQUEST_ID, UUID.randomUUID().toString),
      RawHeader(HeaderNames.X_MS_VERSION, requestHeaders.getOrElse(HeaderNames.X_MS_VERSION, "")),
      RawHeader(HeaderNames.DATE, DateTime.now.toRfc1123DateTimeString),
      RawHeader(HeaderNames.X_MS_SERVER_ENCRYPTED, "false"))
    // The client request id is echoed only when the request carried one, and it is appended after
    // the metadata headers.
    if (requestHeaders.contains(HeaderNames.X_MS_CLIENT_REQUEST_ID)) {
      val clientHeaders = Seq(
        RawHeader(HeaderNames.X_MS_CLIENT_REQUEST_ID, requestHeaders.getOrElse(HeaderNames.X_MS_CLIENT_REQUEST_ID, "")))
      headers ++ metadataHeaders ++ clientHeaders
    } else {
      headers ++ metadataHeaders
    }
  }
}
