/*
 * Protocol error for a blob that does not exist; tests expect 404.
 */
package net.evlebex.testing.azure.blob.mock.exceptions

case class BlobNotFoundException() extends StorageException("BlobNotFound", "The specified blob does not exist.")
