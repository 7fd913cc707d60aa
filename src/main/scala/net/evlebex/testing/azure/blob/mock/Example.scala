package net.evlebex.testing.azure.blob.mock

/**
 * Starts a mock on the port and account given on the command line (10000 and devstoreaccount1
 * when none are given) and serves until the process is stopped.
 */
object Example {

  def main(args: Array[String]): Unit = {
    val port = args.headOption.map(_.toInt).getOrElse(10000)
    val account = args.lift(1).getOrElse("devstoreaccount1")
    AzureBlobMock(port, account).start
    println(s"Azure Blob Storage mock serving at http://localhost:$port/$account")
    Thread.currentThread().join()
  }

}
