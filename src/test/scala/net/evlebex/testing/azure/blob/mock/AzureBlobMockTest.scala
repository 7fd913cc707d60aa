/*
 * Tests the mock end to end over real HTTP/1.1. One shared mock runs on a free port for the whole
 * class, is emptied before each test and is shut down after all of them. Each test sends requests
 * through send against the account base URL and checks status codes, headers and XML bodies. The
 * lifecycle tests start their own mocks on separate free ports, so stopping them leaves the shared
 * mock running.
 */
package net.evlebex.testing.azure.blob.mock

import java.net.http.HttpClient.Version
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.net.{ConnectException, ServerSocket, Socket, URI}

import akka.actor.ActorSystem
import org.apache.commons.codec.digest.DigestUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, BeforeAll, BeforeEach, Test, TestInstance}

/**
 * PER_CLASS lets the non-static BeforeAll and AfterAll methods run, and keeps one instance holding
 * the mock for every test.
 */
@TestInstance(Lifecycle.PER_CLASS)
class AzureBlobMockTest {

  private val port = freePort()
  private val base = s"http://localhost:$port/devstoreaccount1"
  private val client = HttpClient.newBuilder().version(Version.HTTP_1_1).build()
  /**
   * Built here but not started; startMock starts it once, before the first test.
   */
  private val mock = new AzureBlobMock.Builder().withPort(port).withAccount("devstoreaccount1").withInMemoryBackend().build()

  @BeforeAll def startMock(): Unit = mock.start

  /**
   * Without this, a container made by an earlier test would make createBlob's container PUT answer
   * 409 and would leak into list results.
   */
  @BeforeEach def clearMock(): Unit = mock.clear()

  @AfterAll def shutdownMock(): Unit = mock.shutdown()

  /**
   * Binding port 0 makes the OS pick a free port, which is then released for the mock to bind;
   * another process could take it in between.
   */
  private def freePort(): Int = {
    val socket = new ServerSocket(0)
    try socket.getLocalPort finally socket.close()
  }

  /**
   * The body is sent with every method, empty by default. The path is appended as is, so "" or
   * "?comp=list" address the account root. The to parameter points requests at a different mock.
   */
  private def send(method: String, path: String, body: String = "", headers: Map[String, String] = Map.empty,
                   to: String = base): HttpResponse[String] = {
    val request = HttpRequest.newBuilder(URI.create(to + path)).method(method, BodyPublishers.ofString(body))
    headers.foreach { case (name, value) => request.header(name, value) }
    client.send(request.build(), BodyHandlers.ofString())
  }

  /**
   * Returns null for a missing header, so assertNull and assertNotNull can check absence.
   */
  private def header(response: HttpResponse[String], name: String): String =
    response.headers().firstValue(name).orElse(null)

  /**
   * A refused connection shows that nothing is bound to the port any more.
   */
  private def assertRefused(port: Int): Unit =
    assertThrows(classOf[ConnectException], () => new Socket("localhost", port).close())

  /**
   * The container PUT result is ignored: it answers 201 the first time and 409 on later calls in
   * the same test. Metadata keys are sent with the x-ms-meta- prefix.
   */
  private def createBlob(blob: String, body: String, metaData: Map[String, String] = Map.empty): Unit = {
    send("PUT", "/c?restype=container")
    assertEquals(201, send("PUT", s"/c/$blob", body, metaData.map { case (k, v) => s"x-ms-meta-$k" -> v }).statusCode())
  }

  /**
   * The account name becomes the path segment, so listing succeeds under /other on the second
   * port.
   */
  @Test def startServesUnderTheAccount(): Unit = {
    val otherPort = freePort()
    val other = AzureBlobMock.create(otherPort, "other")
    other.start
    try assertEquals(200, send("GET", "?comp=list", to = s"http://localhost:$otherPort/other").statusCode())
    finally other.shutdown()
  }

  /**
   * stop only has to unbind. The mock built with an explicit ActorSystem must also terminate that
   * system on shutdown, and the check reads isCompleted without waiting, so shutdown has to block
   * until termination.
   */
  @Test def stopUnbindsAndShutdownTerminates(): Unit = {
    val stopPort = freePort()
    val stopped = new AzureBlobMock(stopPort, "acct")
    stopped.start
    stopped.stop()
    assertRefused(stopPort)

    val system = ActorSystem("shutdownTest")
    val shutdownPort = freePort()
    val shut = new AzureBlobMock(shutdownPort, "acct")(system)
    shut.start
    shut.shutdown()
    assertRefused(shutdownPort)
    assertTrue(system.whenTerminated.isCompleted)
  }

  /**
   * After clear, the container's properties answer 404 and the account listing no longer names c.
   */
  @Test def clearDropsContainersAndBlobs(): Unit = {
    createBlob("b", "hello")
    mock.clear()
    assertEquals(404, send("GET", "/c?restype=container").statusCode())
    assertFalse(send("GET", "?comp=list").body().contains("<Name>c</Name>"))
  }

  /**
   * prefix=al keeps alpha and drops beta.
   */
  @Test def listContainersFiltersByPrefix(): Unit = {
    send("PUT", "/alpha?restype=container")
    send("PUT", "/beta?restype=container")
    val all = send("GET", "?comp=list")
    assertEquals(200, all.statusCode())
    assertTrue(all.body().contains("<Name>alpha</Name>") && all.body().contains("<Name>beta</Name>"))
    val filtered = send("GET", "?comp=list&prefix=al").body()
    assertTrue(filtered.contains("<Name>alpha</Name>"))
    assertFalse(filtered.contains("<Name>beta</Name>"))
  }

  @Test def createContainerOnceThenConflict(): Unit = {
    val created = send("PUT", "/c?restype=container")
    assertEquals(201, created.statusCode())
    assertNotNull(header(created, "ETag"))
    assertNotNull(header(created, "Last-Modified"))
    val again = send("PUT", "/c?restype=container")
    assertEquals(409, again.statusCode())
    assertTrue(again.body().contains("<Code>ContainerAlreadyExists</Code>"))
  }

  /**
   * The ETag returned on create must equal the one reported by a later properties GET.
   */
  @Test def containerProperties(): Unit = {
    val etag = header(send("PUT", "/c?restype=container"), "ETag")
    val properties = send("GET", "/c?restype=container")
    assertEquals(200, properties.statusCode())
    assertEquals(etag, header(properties, "ETag"))
    assertNotNull(header(properties, "Last-Modified"))
  }

  /**
   * Deleting a container also removes its blobs: the blob GET answers 404.
   */
  @Test def deleteContainer(): Unit = {
    createBlob("b", "hello")
    assertEquals(202, send("DELETE", "/c?restype=container").statusCode())
    assertEquals(404, send("GET", "/c?restype=container").statusCode())
    assertEquals(404, send("GET", "/c/b").statusCode())
  }

  /**
   * The 5 bytes of "hello" give Content-Length 5. The metadata pair owner -> ann appears in the
   * list XML as the element <owner>ann</owner>.
   */
  @Test def listBlobsFiltersByPrefix(): Unit = {
    createBlob("a1", "hello", Map("owner" -> "ann"))
    createBlob("b1", "x")
    val all = send("GET", "/c?restype=container&comp=list")
    assertEquals(200, all.statusCode())
    assertTrue(all.body().contains("<Name>b1</Name>"))
    val filtered = send("GET", "/c?restype=container&comp=list&prefix=a").body()
    assertTrue(filtered.contains("<Name>a1</Name>"))
    assertTrue(filtered.contains("<Content-Length>5</Content-Length>"))
    assertTrue(filtered.contains("<BlobType>BlockBlob</BlobType>"))
    assertTrue(filtered.contains("<owner>ann</owner>"))
    assertFalse(filtered.contains("<Name>b1</Name>"))
  }

  /**
   * Content-MD5 is expected as the hex MD5 of the body. A second PUT with no x-ms-meta- headers
   * replaces the bytes ("bye") but keeps owner -> ann.
   */
  @Test def putBlobStoresBytesAndKeepsMetadataWhenNoneIsSent(): Unit = {
    send("PUT", "/c?restype=container")
    val put = send("PUT", "/c/b", "hello", Map("x-ms-meta-owner" -> "ann"))
    assertEquals(201, put.statusCode())
    assertNotNull(header(put, "ETag"))
    assertEquals(DigestUtils.md5Hex("hello"), header(put, "Content-MD5"))
    assertEquals(201, send("PUT", "/c/b", "bye").statusCode())
    val got = send("GET", "/c/b")
    assertEquals("bye", got.body())
    assertEquals("ann", header(got, "x-ms-meta-owner"))
  }

  @Test def getBlobReturnsBytesAndMetadata(): Unit = {
    createBlob("b", "hello", Map("owner" -> "ann"))
    val got = send("GET", "/c/b")
    assertEquals(200, got.statusCode())
    assertEquals("hello", got.body())
    assertEquals("ann", header(got, "x-ms-meta-owner"))
    // Names containing slashes are separate blobs, so the whole path after the container is the
    // blob name.
    createBlob("a/x", "one")
    createBlob("b/x", "two")
    assertEquals("one", send("GET", "/c/a/x").body())
  }

  /**
   * HEAD reports the stored length, "5", but returns no body.
   */
  @Test def blobPropertiesHaveNoBody(): Unit = {
    createBlob("b", "hello")
    val head = send("HEAD", "/c/b")
    assertEquals(200, head.statusCode())
    assertEquals("5", header(head, "Content-Length"))
    assertEquals("", head.body())
  }

  @Test def getBlobMetadata(): Unit = {
    createBlob("b", "hello", Map("owner" -> "ann"))
    val got = send("GET", "/c/b?comp=metadata")
    assertEquals(200, got.statusCode())
    assertEquals("ann", header(got, "x-ms-meta-owner"))
    assertEquals("", got.body())
  }

  /**
   * Setting metadata replaces the whole map: team disappears while the bytes stay "hello".
   */
  @Test def setBlobMetadataReplacesItAndKeepsTheBytes(): Unit = {
    createBlob("b", "hello", Map("owner" -> "ann", "team" -> "x"))
    assertEquals(200, send("PUT", "/c/b?comp=metadata", headers = Map("x-ms-meta-owner" -> "bob")).statusCode())
    val got = send("GET", "/c/b")
    assertEquals("hello", got.body())
    assertEquals("bob", header(got, "x-ms-meta-owner"))
    assertNull(header(got, "x-ms-meta-team"))
  }

  @Test def deleteBlob(): Unit = {
    createBlob("b", "hello")
    assertEquals(202, send("DELETE", "/c/b").statusCode())
    assertEquals(404, send("GET", "/c/b").statusCode())
  }

  /**
   * The container is checked before the blob, so even a plain PUT to /none/b fails with
   * ContainerNotFound.
   */
  @Test def unknownContainerOrBlobAnswers404(): Unit = {
    val noContainer = Seq("GET" -> "/none?restype=container", "DELETE" -> "/none?restype=container",
      "GET" -> "/none?restype=container&comp=list", "PUT" -> "/none/b", "GET" -> "/none/b",
      "GET" -> "/none/b?comp=metadata", "PUT" -> "/none/b?comp=metadata", "DELETE" -> "/none/b")
    noContainer.foreach { case (method, path) =>
      val response = send(method, path)
      assertEquals(404, response.statusCode(), s"$method $path")
      assertTrue(response.body().contains("<Code>ContainerNotFound</Code>"), s"$method $path")
    }
    send("PUT", "/c?restype=container")
    // Once c exists, each operation on a missing blob answers BlobNotFound; a plain PUT is left
    // out because it would create the blob.
    Seq("GET" -> "/c/none", "GET" -> "/c/none?comp=metadata", "PUT" -> "/c/none?comp=metadata", "DELETE" -> "/c/none")
      .foreach { case (method, path) =>
        val response = send(method, path)
        assertEquals(404, response.statusCode(), s"$method $path")
        assertTrue(response.body().contains("<Code>BlobNotFound</Code>"), s"$method $path")
      }
  }

  /**
   * Routes not matched by the mock, such as POST or a bare GET on the account root, answer 501.
   */
  @Test def anythingElseIsNotImplemented(): Unit = {
    assertEquals(501, send("POST", "/c").statusCode())
    assertEquals(501, send("GET", "").statusCode())
  }
}
