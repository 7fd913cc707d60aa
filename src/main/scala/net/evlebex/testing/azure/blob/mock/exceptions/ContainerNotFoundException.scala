/*
 * Protocol error for an unknown container; tests expect 404 from every container-scoped request.
 */
package net.evlebex.testing.azure.blob.mock.exceptions

case class ContainerNotFoundException()
  extends StorageException("ContainerNotFound", "The specified container does not exist.")
