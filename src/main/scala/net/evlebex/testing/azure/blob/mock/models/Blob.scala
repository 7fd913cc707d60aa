package net.evlebex.testing.azure.blob.mock.models

import akka.http.scaladsl.model.DateTime

/**
 * A stored blob: its bytes in data, and the properties that the routes send back.
 */
case class Blob(name: String,
                lastModifiedDate: DateTime = DateTime.now,
                creationDate: DateTime = DateTime.now,
                etag: String = "",
                contentLength: Long = 0,
                contentType: String = "",
                contentEncoding: String = "",
                contentLanguage: String = "",
                contentMD5: String = "",
                blobType: String = "BlockBlob",
                metaData: Map[String, String] = Map.empty,
                data: Array[Byte] = Array.emptyByteArray)
