package net.evlebex.testing.azure.blob.mock.exceptions

/**
 * Wraps any other failure, so that the client still receives the protocol's XML error body.
 */
case class InternalErrorException(cause: Throwable)
  extends StorageException("InternalError", s"The server encountered an internal error: $cause", cause)
