/*
 * Protocol error for invalid blob input, such as an empty blob name.
 */
package net.evlebex.testing.azure.blob.mock.exceptions

case class InvalidBlobOrBlockException()
  extends StorageException("InvalidBlobOrBlock", "The specified blob or block content is invalid.")
