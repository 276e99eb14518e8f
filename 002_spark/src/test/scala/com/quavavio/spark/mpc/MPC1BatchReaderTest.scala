/*
 * Reads a three-record MPC1 file through MPC1BatchReader with batchRowSize 2, so the rows arrive
 * as a batch of two and then a batch of one. Each column is read as the type given in the
 * requested Spark schema.
 */
package com.quavavio.spark.mpc

import java.io.File

import com.quavavio.stubs.StorageServer
import org.apache.spark.sql.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import wvlet.airframe._

class MPC1BatchReaderTest {
  import MPC1ReaderTest._

  @TempDir var dir: File = _

  @Test def readsBatchesUpToRecordCount(): Unit = {
    val server = new StorageServer(dir)
    try {
      val file   = writeMPC(dir, "batch.mpc1", records)
      val schema = StructType(Seq(StructField("time", LongType), StructField("name", StringType), StructField("score", DoubleType), StructField("absent", LongType)))
      // The record count of 3 in the PlazmaUrl bounds the total rows.
      val reader = new MPC1BatchReader(newDesign.newSession.build[HttpStorage], MPC1BatchReaderConfig(url(server, file, 3), MPC1ReaderTest.schema, schema, batchRowSize = 2))
      try {
        reader.initBatch
        // nextBatch is called until it returns false, and the current batch's values are turned
        // into tuples right after each successful call.
        val batches = Iterator.continually(reader.nextBatch).takeWhile(identity).map { _ =>
          val b = reader.getCurrentBatch
          (0 until b.numRows()).map { i =>
            (b.column(0).getLong(i), b.column(1).getUTF8String(i).toString, if (b.column(2).isNullAt(i)) None else Some(b.column(2).getDouble(i)), b.column(3).isNullAt(i))
          }
        }.toList
        // Record 2 has no score, so it reads None. Absent is in no record, so it is null in every
        // row.
        assertEquals(List(Seq((100L, "n0", Some(0.5), true), (101L, "n1", Some(1.5), true)), Seq((102L, "n2", None, true))), batches)
      } finally {
        reader.close()
      }
    } finally {
      server.close()
    }
  }
}
