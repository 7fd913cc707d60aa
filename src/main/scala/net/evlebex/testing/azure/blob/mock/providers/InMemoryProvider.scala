/*
 * An in-memory backend for a mock blob storage service. It keeps containers in a concurrent map
 * keyed by container name, and each container holds its own map of blobs keyed by blob name. Each
 * blob or container-properties operation first looks up the container and throws
 * ContainerNotFoundException if it is absent, then works on that container's blob map. Writes
 * build new Blob values with a fresh last-modified time and etag and replace the map entry rather
 * than changing stored values. The two list operations filter by the "prefix" parameter and wrap
 * their results with base URLs built from the port and account name.
 */
package net.evlebex.testing.azure.blob.mock.providers

import akka.http.scaladsl.model.DateTime
import com.typesafe.scalalogging.LazyLogging
import net.evlebex.testing.azure.blob.mock.exceptions._
import net.evlebex.testing.azure.blob.mock.models.{Blob, Container}
import net.evlebex.testing.azure.blob.mock.responses.{ListBlobsResponse, ListContainersResponse}
import net.evlebex.testing.azure.blob.mock.utils.HeaderNames
import org.apache.commons.codec.digest.DigestUtils

import scala.collection.concurrent.TrieMap

class InMemoryProvider(port: Int, accountName: String) extends Provider with LazyLogging {

  /**
   * Keeps a container's properties together with its blobs, so deleting the container entry drops
   * both at once; createContainer always supplies a TrieMap for the blob map.
   */
  private case class ContainerContents(container: Container, blobs: scala.collection.mutable.Map[String, Blob])

  /**
   * The single store for the whole account; clear, deleteContainer and createContainer change it,
   * and every other operation reads from it.
   */
  private val containerDataStore = TrieMap[String, ContainerContents]()

  override def clear(): Unit = {
    logger.debug(s"account=$accountName, message=Clearing all blobs and containers from the storage account")
    containerDataStore.clear()
  }

  override def deleteBlob(containerName: String, blobName: String): Unit = {
    logger.debug(s"account=$accountName, container=$containerName, blob=$blobName, message=Deleting blob.")
    containerDataStore.get(containerName) match {
      case Some(containerContent) =>
        containerContent.blobs.get(blobName) match {
          case Some(blob) =>
            // Keys are the names given to putBlob, and Blob.name is set to that same name, so
            // removing by blob.name removes the entry that was found.
            containerContent.blobs.remove(blob.name)
          case _ => throw new BlobNotFoundException()
        }
      case _ => throw new ContainerNotFoundException()
    }
  }

  override def deleteContainer(containerName: String): Unit = {
    logger.debug(s"account=$accountName, container=$containerName, message=Deleting container.")
    containerDataStore.get(containerName) match {
      case Some(_) =>
        containerDataStore.remove(containerName)
      case _ => throw new ContainerNotFoundException()
    }
  }

  override def createContainer(containerName: String): Container = {
    logger.debug(s"account=$accountName, container=$containerName, message=Creating new storage data container.")
    // If two callers create the same name at once, both can pass this check, but only the first
    // putIfAbsent below stores its container; the other fails as already existing.
    if (containerDataStore.contains(containerName)) {
      throw new ContainerAlreadyExistsException()
    } else {
      // The etag is derived from this same timestamp plus nanoTime, so containers created at the
      // same moment still get different etags.
      val lastModifiedDateTime = DateTime.now
      val container = Container(name = containerName,
        lastModifiedDate = lastModifiedDateTime,
        etag = getMD5Hash(lastModifiedDateTime))
      val containerContent = ContainerContents(container, TrieMap[String, Blob]())
      // putIfAbsent returns the container already stored under the name, or None if this call
      // stored its own; a returned value is turned into ContainerAlreadyExistsException.
      containerDataStore.putIfAbsent(containerName, containerContent).foreach(_ => throw new ContainerAlreadyExistsException())
      container
    }
  }

  override def getBlob(containerName: String, blobName: String, headers: Map[String, String]): Blob = {
    logger.debug(s"account=$accountName, container=$containerName, blob=$blobName, message=Getting blob")
    containerDataStore.get(containerName) match {
      case Some(containerContent) =>
        containerContent.blobs.get(blobName) match {
          case Some(blob) =>
            blob
          case _ =>
            throw new BlobNotFoundException()
        }
      case _ => throw new ContainerNotFoundException()
    }
  }

  override def getContainerProperties(containerName: String): Container = {
    logger.debug(s"account=$accountName, container=$containerName, message=Getting properties for the storage data container.")
    containerDataStore.get(containerName) match {
      case Some(containerContent) => containerContent.container
      case _ => throw new ContainerNotFoundException()
    }
  }

  override def listBlobs(containerName: String, params: Map[String, String]): ListBlobsResponse = {
    logger.debug(s"account=$accountName, container=$containerName, message=Listing blobs from container.")
    containerDataStore.get(containerName) match {
      case Some(containerContent) =>
        // When no "prefix" parameter is given, the startsWith filter below keeps every blob.
        val prefix = params.getOrElse("prefix", "")
        if (prefix.nonEmpty) {
          logger.debug(s"account=$accountName, container=$containerName, message=Filtering blobs with prefix: $prefix")
        }

        // Example: prefix "logs/" keeps "logs/a.txt" and drops "data/b.txt". The view is lazy, so
        // the filter and the "Found blob" logging run again each time matchingBlobs is traversed,
        // both when logging and when building the response.
        val matchingBlobContents = containerContent.blobs.view.filterKeys(key => key.startsWith(prefix))
        val matchingBlobs = matchingBlobContents.map { case (name, blob) =>
          logger.debug(s"account=$accountName, container=$containerName, message=Found blob: $name")
          blob
        }
        logger.debug(s"account=$accountName, container=$containerName, message=Listing blobs: ${matchingBlobs.map(_.name).toList}")
        new ListBlobsResponse(getBlobBaseUrl(containerName), matchingBlobs.toList.distinct)
      case _ =>
        throw new ContainerNotFoundException()
    }
  }

  override def listContainers(params: Map[String, String]): ListContainersResponse = {
    logger.debug(s"account=$accountName, message=Listing containers from storage account.")
    val prefix = params.getOrElse("prefix", "")
    if (prefix.nonEmpty) {
      logger.debug(s"account=$accountName, message=Filtering containers with name prefix: $prefix")
    }

    // The filtered values are copied to a List, so the logging map below runs once per container.
    val matchingContainerContents = containerDataStore.values.filter(contents => contents.container.name.startsWith(prefix)).toList
    val matchingContainers = matchingContainerContents.map(contents => {
      logger.debug(s"account=$accountName, message=Found container: ${contents.container.name}")
      contents.container
    })
    logger.debug(s"account=$accountName, message=listing containers: $matchingContainers")
    // The prefix is also returned in the response, and is empty when the request had none.
    new ListContainersResponse(getContainerBaseUrl,matchingContainers, prefix)
  }

  override def putBlob(containerName: String, blobName: String, data: Array[Byte], params: Map[String, String] = Map.empty): Blob = {
    logger.debug(s"account=$accountName, container=$containerName, blob=$blobName, " + "message=Saving blob to container")
    // Names and data are checked before the container lookup, so a bad request gives
    // InvalidBlobOrBlockException even when the container does not exist.
    if (containerName == null || containerName.isEmpty ||
      blobName == null || blobName.isEmpty || data == null) {
      throw new InvalidBlobOrBlockException
    }

    val paramString = params.map(p => p.productIterator.mkString(":")).mkString(",")
    logger.debug(s"account=$accountName, container=$containerName, blob=$blobName, " + s"message=With parameters: $paramString")
    // A Content-Length header takes priority over the real body size; a 10-byte body with no
    // header gives "10". The value is parsed with toLong later, so a non-numeric header throws
    // NumberFormatException there.
    val contentLength = params.getOrElse(HeaderNames.CONTENT_LENGTH, data.length.toString)
    val contentType = params.getOrElse(HeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8")
    val contentEncoding = params.getOrElse(HeaderNames.CONTENT_ENCODING, "")
    val contentLanguage = params.getOrElse(HeaderNames.CONTENT_LANGUAGE, "")

    containerDataStore.get(containerName) match {
      case Some(containerContent) =>
        containerContent.blobs.get(blobName) match {
          case Some(blob) =>
            logger.debug(s"account=$accountName, container=$containerName, blob=$blobName, message=Update existing blob")
            // On update, metadata is replaced as a whole only when the request has x-ms-meta
            // headers; with none, the blob keeps its old metadata. The two sets are never merged.
            val metaData = getMetaData(params)
            // lastModifiedDate and the etag timestamp come from two separate DateTime.now calls;
            // the etag stays unique because of the nanoTime suffix.
            val newBlob = blob.copy(
              lastModifiedDate = DateTime.now,
              etag = getMD5Hash(DateTime.now),
              contentLength = contentLength.toLong,
              contentType = contentType,
              contentEncoding = contentEncoding,
              contentLanguage = contentLanguage,
              contentMD5 = getMD5Hash(data),
              metaData = if (metaData.isEmpty) blob.metaData else metaData,
              data = data)
            containerContent.blobs.put(blobName, newBlob)
            newBlob
          case _ =>
            logger.debug(s"account=$accountName, container=$containerName, blob=$blobName, message=Create new blob")
            val metaData = getMetaData(params)
            val newBlob = Blob(name = blobName,
              lastModifiedDate = DateTime.now,
              etag = getMD5Hash(DateTime.now),
              contentLength = contentLength.toLong,
              contentType = contentType,
              contentEncoding = contentEncoding,
              contentLanguage = contentLanguage,
              contentMD5 = getMD5Hash(data),
              metaData = if (metaData.isEmpty) Map() else metaData,
              data = data)
            containerContent.blobs.put(blobName, newBlob)
            newBlob
        }
      case _ => throw new ContainerNotFoundException()
    }
  }

  override def setBlobMetadata(containerName: String, blobName: String, params: Map[String, String]): Blob = {
    logger.debug(s"account=$accountName, container=$containerName, blob=$blobName, message=Setting blob meta-data ")
    if (containerName == null || containerName.isEmpty || blobName == null || blobName.isEmpty) {
      throw new InvalidBlobOrBlockException
    }

    containerDataStore.get(containerName) match {
      case Some(containerContent) =>
        containerContent.blobs.get(blobName) match {
          case Some(blob) =>
            // Unlike putBlob, this always replaces the metadata, so a request with no x-ms-meta
            // headers leaves the blob with no metadata. Content fields and data are kept from the
            // copied blob.
            val metaData = getMetaData(params)
            val newBlob = blob.copy(
              lastModifiedDate = DateTime.now,
              etag = getMD5Hash(DateTime.now),
              metaData = metaData)
            containerContent.blobs.put(blobName, newBlob)
            newBlob
          case _ =>
            throw new BlobNotFoundException()
        }
      case _ => throw new ContainerNotFoundException()
    }
  }

  /**
   * Blob listing URLs are the container base URL, one level below getContainerBaseUrl.
   */
  private def getBlobBaseUrl(container: String): String = {
    s"http://localhost:$port/$accountName/$container"
  }

  private def getContainerBaseUrl: String = {
    s"http://localhost:$port/$accountName"
  }

  /**
   * Keeps only the keys that start with the x-ms-meta prefix and strips that prefix. For example,
   * the prefix followed by "color" with value "red" becomes "color" -> "red". replace removes
   * every occurrence of the prefix text in the key, not just the leading one.
   */
  private def getMetaData(params: Map[String, String]): Map[String, String] = {
    val metaData = TrieMap[String, String]()
    val matchingParams = params.keys.filter(key => key.startsWith(HeaderNames.PREFIX_X_MS_META))
    // The getOrElse default is never used, because every key here came from params.
    matchingParams.map(key => metaData.put(key.replace(HeaderNames.PREFIX_X_MS_META, ""), params.getOrElse(key, "")))
    metaData.toMap
  }

  private def getMD5Hash(dateTime: DateTime): String = {
    // System.nanoTime is appended so that two calls with an equal DateTime still hash different
    // strings and give different etags.
    DigestUtils.md5Hex(s"$dateTime${System.nanoTime()}".getBytes)
  }

  /**
   * Returns the lowercase hex MD5 of the raw bytes, which putBlob stores as contentMD5.
   */
  private def getMD5Hash(data: Array[Byte]): String = {
    DigestUtils.md5Hex(data)
  }
}
