/*
 * A demonstration main that writes five MPC1 records into a temporary folder served by
 * StorageServer and reads two columns back over HTTP through MPC1Reader. It then splits the file
 * into two time-indexed parts with SplitMPCFileColumnsPacker. Finally it creates, fills and
 * queries a Presto table as a DataFrame on local Spark. Spark is stopped in an inner finally
 * block, and both servers are closed in the outer one.
 */
package com.quavavio.spark

import java.io.File
import java.nio.file.Files
import java.util.function.Supplier

import com.quavavio.client.model.{TDColumn, TDColumnType}
import com.quavavio.partition.mpc.merge.{MPCFileSplitter, SplitMPCFileColumnsPacker, TimeIndexMPCFileWriter}
import com.quavavio.partition.mpc.writer.TempFileAllocator
import com.quavavio.spark.mpc.{HttpStorage, MPC1Reader, MPC1ReaderTest}
import com.quavavio.spark.presto.{PrestoJDBCConfig, TDPrestoRelation}
import com.quavavio.stubs.{PrestoServer, StorageServer}
import org.apache.spark.sql.SparkSession
import org.msgpack.value.{Value, ValueFactory => V}
import wvlet.airframe._

/**
  * Runs the library end to end against the stand-ins in stubs/: writes an MPC1 file, reads it over
  * HTTP, splits it, and runs a Presto query as a DataFrame.
  */
object Example {
  def main(args: Array[String]): Unit = {
    val dir     = Files.createTempDirectory("example").toFile
    val storage = new StorageServer(dir)
    val presto  = new PrestoServer()
    try {
      // Record i has time 1000 + 60i, giving 1000 to 1240, and price 1.25i, giving 0 to 5.0.
      val records = (0 until 5).map { i =>
        Map[String, Value]("time" -> V.newInteger(1000 + i * 60), "name" -> V.newString(s"item-${i}"), "price" -> V.newFloat(i * 1.25))
      }
      val file = MPC1ReaderTest.writeMPC(dir, "example.mpc1", records)
      println(s"Wrote ${file.getName}: ${records.size} records, ${file.length()} bytes")

      // Each column's key is the UTF-8 bytes of its name, so the reader can find time, name and
      // price in the records.
      val schema = Array("time" -> TDColumnType.LONG, "name" -> TDColumnType.STRING, "price" -> TDColumnType.DOUBLE).map {
        case (name, t) => new TDColumn(name, t, name.getBytes("UTF-8"))
      }
      val reader = new MPC1Reader(newDesign.newSession.build[HttpStorage], schema)
      // The record count of 5 goes into the PlazmaUrl, and only time and name are requested, in
      // that order.
      val rows   = reader.createColumnSetReader(MPC1ReaderTest.url(storage, file, records.size), Array("time", "name"), new File(dir, "tmp"))
      println("Read over HTTP (time, name):")
      rows.foreach(r => println(s"  ${r.getLong(0)}, ${r.getUTF8String(1)}"))
      rows.close()

      val allocator = new TempFileAllocator(dir)
      val packer    = new SplitMPCFileColumnsPacker(allocator)
      val supplier: Supplier[TimeIndexMPCFileWriter] = () => new TimeIndexMPCFileWriter(java.util.Arrays.asList[Value](V.newString("time")), allocator)
      // Record positions 0 and 1 form one part and positions 2 to 4 another. Each part comes from
      // a fresh writer that indexes on the time key.
      packer.extract(supplier, file, Array(new MPCFileSplitter.SplitPositions(0, 1), new MPCFileSplitter.SplitPositions(2, 3, 4)))
      packer.finish().forEach { part =>
        println(s"Split part: ${part.getRecordCount} records, time ${part.getFirstIndexKey} to ${part.getLastIndexKey}")
      }
      packer.close()

      // The UI is disabled and the driver host is pinned to loopback, so the local run opens no UI
      // and binds to 127.0.0.1.
      val spark = SparkSession.builder().master("local[1]").config("spark.ui.enabled", "false").config("spark.driver.host", "127.0.0.1").getOrCreate()
      try {
        val td     = new TDSparkContext(spark.sqlContext, PrestoJDBCConfig("example-key", presto.getHost, presto.getPort))
        // TDSparkService builds a new airframe session bound to this config for each client it
        // makes.
        val client = td.service.newPrestoJDBCClient(td.overrideConfig)
        client.execute("create table sales (item varchar, amount bigint)", "shop")
        client.execute("insert into sales values ('apple', 3), ('pear', 5), ('apple', 4)", "shop")
        println("Presto query result:")
        // The two apple rows sum to 7 and pear gives 5, ordered by item: apple then pear.
        TDPrestoRelation.newRelation(td, "select item, sum(amount) as total from sales group by item order by item", "shop").df.show()
      } finally {
        spark.stop()
      }
    } finally {
      storage.close()
      presto.close()
    }
    // System.exit ends the JVM whether or not other threads are still running.
    System.exit(0)
  }
}
