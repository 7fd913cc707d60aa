/*
 * Calls the in-memory store directly, without HTTP, checking that putBlob rejects an empty blob
 * name with InvalidBlobOrBlockException even though the container exists.
 */
package net.evlebex.testing.azure.blob.mock.providers

import net.evlebex.testing.azure.blob.mock.exceptions.InvalidBlobOrBlockException
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class InMemoryProviderTest {

  @Test def emptyBlobNameIsInvalid(): Unit = {
    val provider = new InMemoryProvider(10000, "devstoreaccount1")
    provider.createContainer("c")
    assertThrows(classOf[InvalidBlobOrBlockException], () => provider.putBlob("c", "", Array[Byte](1), Map.empty))
  }
}
