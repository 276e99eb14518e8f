/*
 * Shared fixtures and tests for MPC1Reader.createColumnSetReader. writeMPC writes records with
 * MPCFileWriter using GZIP, and url describes a file as served by StorageServer. The tests check
 * which reader is chosen for the requested columns and that unknown or absent columns read as
 * null. They also cover an empty column list giving one row per record, a header longer than the
 * first read, and a large file downloaded whole into the temporary folder.
 */
package com.quavavio.spark.mpc

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import com.quavavio.client.model.{TDColumn, TDColumnType}
import com.quavavio.partition.mpc.{Column, CompressionType}
import com.quavavio.partition.mpc.writer.{MPCFileWriter, TempFileAllocator}
import com.quavavio.spark.plazma.PlazmaUrl
import com.quavavio.stubs.StorageServer
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types.StringType
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.api.{AfterEach, Test}
import org.msgpack.value.{Value, ValueFactory => V}
import wvlet.airframe._

import scala.collection.JavaConverters._

object MPC1ReaderTest {
  def column(name: String, columnType: TDColumnType, key: String = null): TDColumn =
    // The key defaults to the column name; column("t", LONG, "time") reads the stored key time
    // under the name t.
    new TDColumn(name, columnType, Option(key).getOrElse(name).getBytes(UTF_8))

  /**
    * Writes the records with 001_mpc's writer into the folder, under the given name.
    */
  def writeMPC(dir: File, name: String, records: Seq[Map[String, Value]]): File = {
    // Temporary files are allocated in dir, and finish runs before the move so the moved file is
    // complete.
    val writer = new MPCFileWriter(CompressionType.GZIP, new TempFileAllocator(dir), new Column.FileSizeComparator())
    try {
      records.foreach(r => writer.add(V.newMap(r.map { case (k, v) => (V.newString(k): Value) -> v }.asJava)))
      writer.finish()
      // The move gives the file a fixed name, and close runs afterwards in the finally block
      // whether or not the move succeeded.
      Files.move(writer.getFile.toPath, new File(dir, name).toPath).toFile
    } finally {
      writer.close()
    }
  }

  def url(server: StorageServer, file: File, recordCount: Long): PlazmaUrl =
    PlazmaUrl(file.getName, file.getName, server.url(file.getName), file.length(), recordCount)

  /**
   * Record i has time 100 + i and name n{i}, and only records 0 and 1 carry a score, of 0.5 and
   * 1.5.
   */
  val records: Seq[Map[String, Value]] = (0 until 3).map { i =>
    Map[String, Value](
      "time"  -> V.newInteger(100 + i),
      "name"  -> V.newString(s"n${i}"),
      "tags"  -> V.newArray(V.newString(s"t${i}"), V.newString("x")),
      "flags" -> V.newArray(V.newBoolean(i == 1), V.newBoolean(true)),
      "attrs" -> V.newMap(V.newString("k"), V.newInteger(i))
    ) ++ (if (i == 2) Map.empty else Map("score" -> V.newFloat(i + 0.5)))
  }

  /**
   * No record holds absent, and attrs is the only map column, which matters for the reader choice.
   */
  val schema = Array(
    column("time", TDColumnType.LONG),
    column("name", TDColumnType.STRING),
    column("tags", TDColumnType.newArrayType(TDColumnType.STRING)),
    column("flags", TDColumnType.newArrayType(TDColumnType.BOOLEAN)),
    column("attrs", TDColumnType.newMapType(TDColumnType.STRING, TDColumnType.LONG)),
    column("score", TDColumnType.DOUBLE),
    column("absent", TDColumnType.LONG)
  )
}

class MPC1ReaderTest {
  import MPC1ReaderTest._

  @TempDir var dir: File = _
  /**
   * Both values are lazy so they are built after JUnit has set dir.
   */
  lazy val server                   = new StorageServer(dir)
  lazy val httpStorage: HttpStorage = newDesign.newSession.build[HttpStorage]

  @AfterEach def stop(): Unit = server.close()

  /**
   * The reader is closed even when mapping a row throws.
   */
  private def readAll(reader: ColumnSetReader)(f: InternalRow => Any): Seq[Any] =
    try reader.map(f).toList
    finally reader.close()

  @Test def readsSmallFileWhole(): Unit = {
    val file   = writeMPC(dir, "small.mpc1", records)
    val reader = new MPC1Reader(httpStorage, schema)
    // No map column is requested, so the rows fit an UnsafeRow. nope is not in the schema and
    // reads null like absent.
    val rows   = reader.createColumnSetReader(url(server, file, 3), Array("time", "name", "tags", "flags", "score", "absent", "nope"), dir)
    assertTrue(rows.isInstanceOf[UnsafeRowReader])
    // drop(2) keeps only record 2, whose score, absent and nope columns are all null.
    assertEquals(
      Seq((102L, "n2", Seq("t2", "x"), Seq(false, true), true, true, true)),
      readAll(rows) { r =>
        (r.getLong(0), r.getUTF8String(1).toString, r.getArray(2).toSeq[AnyRef](StringType).map(_.toString),
          r.getArray(3).toBooleanArray.toSeq, r.isNullAt(4), r.isNullAt(5), r.isNullAt(6))
      }.drop(2)
    )

    // attrs is a map, which UnsafeRow cannot hold, so a RecordReader is chosen. The map comes back
    // as a Java map with Long values.
    val withMap = reader.createColumnSetReader(url(server, file, 3), Array("attrs", "time", "name"), dir)
    assertTrue(withMap.isInstanceOf[RecordReader])
    assertEquals((Map("k" -> 0L).asJava, 100L, "n0"), readAll(withMap)(r => (r.get(0, null), r.getLong(1), r.getUTF8String(2).toString)).head)

    // With no columns requested, the reader still yields one row per record, three here.
    assertEquals(3, readAll(reader.createColumnSetReader(url(server, file, 3), Array.empty, dir))(_.numFields).size)
  }

  @Test def readsLongHeaderAndStreamsBlocksOfLargerFile(): Unit = {
    val random = new scala.util.Random(1)
    // Three columns with 3000-byte names make the header longer than the first 8KB read.
    val padded = (0 until 3).map(i => s"${"p" * 3000}${i}")
    val file = writeMPC(dir, "large.mpc1", (0 until 20).map { i =>
      Map[String, Value]("time" -> V.newInteger(i), "payload" -> V.newString(random.alphanumeric.take(3000).mkString)) ++
        padded.map(_ -> V.newNil())
    })
    // The file must exceed 32KB, so its blocks are more than a single small read.
    assertTrue(file.length() > 32 * 1024)
    // x is declared but not requested, and t reads the stored key time.
    val reader = new MPC1Reader(httpStorage, Array(column("t", TDColumnType.LONG, "time"), column("payload", TDColumnType.STRING), column("x", TDColumnType.LONG)))
    val rows   = reader.createColumnSetReader(url(server, file, 20), Array("t", "payload"), dir)
    // Every payload keeps all of its 3000 bytes, and times run 0 to 19.
    assertEquals((0 until 20).map(i => (i.toLong, 3000)), readAll(rows)(r => (r.getLong(0), r.getUTF8String(1).numBytes())))
  }

  @Test def downloadsFileOver16MB(): Unit = {
    val random = new scala.util.Random(1)
    // 17 × 1024 records carry 1024 random bytes each, so the payload alone exceeds 16MB before
    // compression.
    val file = writeMPC(dir, "huge.mpc1", (0 until 17 * 1024).map(_ => Map[String, Value]("payload" -> V.newBinary(Array.fill(1024)(random.nextInt.toByte)))))
    val tmpDir = new File(dir, "tmp")
    val rows = new MPC1Reader(httpStorage, Array(column("payload", TDColumnType.STRING)))
      .createColumnSetReader(url(server, file, 17 * 1024), Array("payload"), tmpDir)
    // The payload column is declared STRING but read with getBinary, and all 17408 values are 1024
    // bytes long.
    assertEquals(17 * 1024, readAll(rows)(_.getBinary(0).length).count(_ == 1024))
    // The single file left in tmpDir has the source file's length, so the whole file was
    // downloaded there.
    assertEquals(file.length(), tmpDir.listFiles().head.length())
  }
}
