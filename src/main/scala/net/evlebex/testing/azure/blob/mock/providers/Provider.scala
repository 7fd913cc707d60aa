/*
 * Declares the operations a mock blob-storage backend must supply: a reset, creating, reading,
 * listing and deleting containers and blobs, and updating blob metadata. Each method has no body,
 * so every behaviour comes from implementations; callers depend only on these signatures.
 */
package net.evlebex.testing.azure.blob.mock.providers

import net.evlebex.testing.azure.blob.mock.models.{Blob, Container}
import net.evlebex.testing.azure.blob.mock.responses.{ListBlobsResponse, ListContainersResponse}

trait Provider {

  def clear(): Unit

  def createContainer(containerName: String): Container

  def deleteBlob(containerName: String, blobName: String): Unit

  def deleteContainer(containerName: String): Unit

  /**
   * Request headers arrive as a plain string map, so each implementation interprets them itself.
   */
  def getBlob(containerName: String, blobName: String, headers: Map[String, String]): Blob

  def getContainerProperties(containerName: String): Container

  /**
   * Listing options are passed as untyped string parameters rather than a parsed query.
   */
  def listBlobs(containerName: String, params: Map[String, String]): ListBlobsResponse

  def listContainers(params: Map[String, String]): ListContainersResponse

  /**
   * The payload is raw bytes, and other request parameters travel separately in params.
   */
  def putBlob(containerName: String,
              blobName: String,
              data: Array[Byte],
              params: Map[String, String]): Blob

  def setBlobMetadata(containerName: String, blobName: String, params: Map[String, String]): Blob

}
