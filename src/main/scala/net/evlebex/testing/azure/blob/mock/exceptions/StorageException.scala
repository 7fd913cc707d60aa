package net.evlebex.testing.azure.blob.mock.exceptions

/**
 * An error of the Blob service protocol. toXML renders the error body that the routes send back.
 */
abstract class StorageException(code: String, message: String, cause: Throwable = null)
  extends Exception(message, cause) {

  def toXML =
    <Error>
      <Code>{code}</Code>
      <Message>{message}</Message>
    </Error>
}
