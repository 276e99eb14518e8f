/*
 * Serves a 10000-byte file whose byte n is n.toByte and checks that each HttpStorage read form,
 * plus a request submitted to IOManager, returns exactly the requested range. A missing object
 * must raise IOException.
 */
package com.quavavio.spark.mpc

import java.io.{File, IOException}
import java.nio.file.Files
import java.util.concurrent.TimeUnit

import com.quavavio.stubs.StorageServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import wvlet.airframe._

import scala.concurrent.Await
import scala.concurrent.duration.Duration

class HttpStorageTest {
  import MPC1ReaderTest.url

  @TempDir var dir: File = _

  @Test def readsExactRanges(): Unit = {
    val bytes  = Array.tabulate[Byte](10000)(_.toByte)
    val file   = Files.write(new File(dir, "data").toPath, bytes).toFile
    val server = new StorageServer(dir)
    try {
      val location = url(server, file, 0)
      newDesign.withSession { session =>
        val io      = session.build[IOManager]
        val storage = io.httpStorage
        // Offset 100 with length 50 covers bytes 100 to 149.
        assertArrayEquals(bytes.slice(100, 150), storage.read(location, 100, 50))
        // This range is the final ten bytes, ending exactly at the end of the file.
        assertArrayEquals(bytes.slice(9990, 10000), storage.readStream(location, 9990, 10).readAllBytes())
        val copy = new File(dir, "copy")
        // readToFile reports the number of bytes it wrote, which is 300 here.
        assertEquals(300L, storage.readToFile(location, 1000, 300, copy))
        assertArrayEquals(bytes.slice(1000, 1300), Files.readAllBytes(copy.toPath))
        val buf = new Array[Byte](20)
        storage.readToBuffer(location, 5000, 10, buf, 5)
        // With buffer offset 5, the first five bytes stay zero, the next ten hold the range and
        // the last five stay zero.
        assertArrayEquals(Array.fill[Byte](5)(0) ++ bytes.slice(5000, 5010) ++ Array.fill[Byte](5)(0), buf)
        assertArrayEquals(bytes.slice(7, 17), Await.result(io.submit(IORequest(location, 7, 10)), Duration(10, TimeUnit.SECONDS)))
        // Only objectUrl changes in the copied PlazmaUrl, so the failure comes from the missing
        // object alone.
        assertThrows(classOf[IOException], () => storage.read(location.copy(objectUrl = server.url("missing")), 0, 10))
      }
    } finally {
      server.close()
    }
  }
}
