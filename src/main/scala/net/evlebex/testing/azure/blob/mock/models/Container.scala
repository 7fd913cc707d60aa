/*
 * Immutable record of one container's name, modification time, etag, deletion flag and metadata.
 */
package net.evlebex.testing.azure.blob.mock.models

import akka.http.scaladsl.model.DateTime

/**
 * Defaults are evaluated per instance, so omitted lastModifiedDate means construction time.
 */
case class Container(name: String,
                     lastModifiedDate: DateTime = DateTime.now,
                     etag: String = "",
                     deleted: Boolean = false,
                     metaData: Map[String, String] = Map.empty)
