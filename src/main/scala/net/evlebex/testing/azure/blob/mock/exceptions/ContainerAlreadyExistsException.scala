/*
 * Protocol error for creating a container whose name is taken; tests expect 409.
 */
package net.evlebex.testing.azure.blob.mock.exceptions

case class ContainerAlreadyExistsException()
  extends StorageException("ContainerAlreadyExists", "The specified container already exists.")
