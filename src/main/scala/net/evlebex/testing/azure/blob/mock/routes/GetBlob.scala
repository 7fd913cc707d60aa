/*
 * Serves a mock blob download: route answers GET by asking the implicit Provider for the blob and
 * building the HTTP reply from it. On success, the helper methods split the blob's contentType
 * into media type parts and charset, and getResponseHeaders supplies the reply headers. Provider
 * failures become XML error bodies with a matching status.
 */
package net.evlebex.testing.azure.blob.mock.routes

import akka.http.scaladsl.model.headers.RawHeader
import akka.http.scaladsl.model.{ContentType, HttpCharsets, HttpEntity, HttpResponse, MediaType, MediaTypes, StatusCodes}
import akka.http.scaladsl.server.Directives.{complete, get}
import akka.http.scaladsl.server.Route
import akka.util.ByteString
import com.typesafe.scalalogging.LazyLogging
import net.evlebex.testing.azure.blob.mock.exceptions.{BlobNotFoundException, ContainerNotFoundException, InternalErrorException, InvalidBlobOrBlockException}
import net.evlebex.testing.azure.blob.mock.models.Blob
import net.evlebex.testing.azure.blob.mock.providers.Provider
import net.evlebex.testing.azure.blob.mock.utils.HeaderNames

import scala.util.{Failure, Success, Try}

case class GetBlob()(implicit provider: Provider) extends LazyLogging {
  def route(account: String, containerName: String, blobName: String, headers: Map[String, String]): Route =
    get {
      complete {
        // Each header pair is rendered as key:value and the pairs are joined by commas, so Map(a
        // -> 1, b -> 2) logs as a:1,b:2.
        val headerString = headers.map(_.productIterator.mkString(":")).mkString(",")
        logger.debug(s"account=$account, container=$containerName, blob=$blobName, message=Get blob, headers=[$headerString]")
        // Try catches non-fatal exceptions from getBlob, so the match below can turn them into
        // error responses.
        Try(provider.getBlob(containerName, blobName, headers)) match {
          case Success(blob) =>
            // The charset name from getCharset is looked up in HttpCharsets, and an unknown name
            // falls back to UTF-8 rather than failing.
            HttpResponse(
              status = StatusCodes.OK,
              entity = HttpEntity(
                ContentType(
                  MediaType.customWithOpenCharset(getMediaTypeMainPart(blob), getMediaTypeSubPart(blob)),
                  HttpCharsets.getForKey(getCharset(blob)).getOrElse(HttpCharsets.`UTF-8`)),
                ByteString(blob.data)
              )
            ).withHeaders(getResponseHeaders(blob, headers))

          // Invalid blob or block gives 400, and a missing container or blob gives 404. Any other
          // exception is wrapped in InternalErrorException for a 500.
          case Failure(exception) => exception match {
            case e: InvalidBlobOrBlockException =>
              HttpResponse(status = StatusCodes.BadRequest, entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`), e.toXML.toString()))
            case e: ContainerNotFoundException =>
              HttpResponse(status = StatusCodes.NotFound, entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`), e.toXML.toString()))
            case e: BlobNotFoundException =>
              HttpResponse(status = StatusCodes.NotFound, entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`), e.toXML.toString()))
            case e => HttpResponse(status = StatusCodes.InternalServerError, entity = HttpEntity(ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`), new InternalErrorException(e).toXML.toString()))
          }
        }
      }
    }

  def getResponseHeaders(blob: Blob, params: Map[String, String]): Seq[RawHeader] = {
    val metadataHeaders: Seq[RawHeader] = blob.metaData.keySet.map(key =>
      RawHeader(HeaderNames.PREFIX_X_MS_META + key, blob.metaData.getOrElse(key, ""))).toSeq
    // x-ms-version echoes the request's value, or is empty when the request had none, and server
    // encryption is reported as false.
    val headers = Seq(RawHeader(HeaderNames.ETAG, blob.etag),
      RawHeader(HeaderNames.LAST_MODIFIED, blob.lastModifiedDate.toRfc1123DateTimeString()),
      RawHeader(HeaderNames.CONTENT_MD5, blob.contentMD5),
      RawHeader(HeaderNames.X_MS_VERSION, params.getOrElse(HeaderNames.X_MS_VERSION, "")),
      RawHeader(HeaderNames.X_MS_SERVER_ENCRYPTED, "false"))
    // The fixed headers come first, followed by one prefixed header per metadata key.
    headers ++ metadataHeaders
  }

  /**
   * Takes the text before the first slash, e.g. text/plain gives text.
   */
  def getMediaTypeMainPart(blob: Blob): String = {
    val parts = getMediaType(blob).split("/")
    if (parts != null && parts.nonEmpty) parts(0) else ""
  }

  /**
   * Takes the second slash-separated segment, so a media type without a slash gives an empty
   * string.
   */
  def getMediaTypeSubPart(blob: Blob): String = {
    val parts = getMediaType(blob).split("/")
    if (parts != null && parts.length > 1) parts(1) else ""
  }

  /**
   * Drops everything from the first semicolon on, e.g. text/plain; charset=utf-8 gives text/plain.
   */
  def getMediaType(blob: Blob): String = {
    val values = blob.contentType.split(";")
    if (values != null && values.nonEmpty) values(0) else "application/octet-stream"
  }

  def getCharset(blob: Blob): String = {
    val values = blob.contentType.split(";")
    // Returns the charset key after the first ";", e.g. "text/plain; charset=ISO-8859-1" gives
    // "iso-8859-1", the lower-case form that HttpCharsets looks up.
    if (values != null && values.length > 1) values(1).trim.toLowerCase.stripPrefix("charset=") else "UTF-8"
  }
}
