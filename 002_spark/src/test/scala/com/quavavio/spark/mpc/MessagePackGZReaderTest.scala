/*
 * Packs three Rows with RowCodec under the test schema plus an extra string column and gzips the
 * bytes. It then reads them back with MessagePackGZReader under the eight-column schema, checking
 * converted values, a short row and an all-null row.
 */
package com.quavavio.spark.mpc

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.sql.{Date, Timestamp}
import java.util.zip.GZIPOutputStream

import org.apache.spark.sql.Row
import org.apache.spark.sql.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import wvlet.airframe.msgpack.spi.MessagePack

class MessagePackGZReaderTest {
  @Test def packsRowsAndReadsThemBack(): Unit = {
    val schema = StructType(Seq(
      StructField("id", LongType), StructField("name", StringType), StructField("ok", BooleanType), StructField("score", FloatType),
      StructField("day", DateType), StructField("at", TimestampType), StructField("price", DecimalType(10, 2)), StructField("raw", BinaryType)
    ))
    val rows = Seq(
      Row(1L, "a", true, 1.5f, Date.valueOf("2020-01-02"), new Timestamp(1000L), new java.math.BigDecimal("12.30"), Array[Byte](1, 2), "extra"),
      Row(2L, "b"),
      Row(null, null, null, null, null, null, null, null, "extra")
    )
    val packer = MessagePack.newBufferPacker
    // The codec packs extra, but the reader's schema lacks it, so the reader must skip those
    // trailing values.
    val codec  = RowCodec.of(schema.add("extra", StringType))
    rows.foreach(codec.pack(packer, _))
    val gz = new ByteArrayOutputStream()
    val out = new GZIPOutputStream(gz)
    out.write(packer.toByteArray)
    out.close()

    val reader = new MessagePackGZReader(new ByteArrayInputStream(gz.toByteArray), schema)
    val first  = reader.next().copy()
    // 2020-01-02 reads as 18263 days, 1000 ms reads as 1000000 microseconds, and 12.30 keeps scale
    // 2.
    assertEquals(
      Seq(1L, "a", true, 1.5f, 18263, 1000000L, "12.30", Seq[Byte](1, 2)),
      Seq(first.getLong(0), first.getUTF8String(1).toString, first.getBoolean(2), first.getFloat(3), first.getInt(4), first.getLong(5),
        first.getDecimal(6, 10, 2).toString, first.getBinary(7).toSeq)
    )
    val short = reader.next()
    // The short Row supplies only id and name, so columns 2 through 7 read null.
    assertEquals((2L, "b", 2 until 8), (short.getLong(0), short.getUTF8String(1).toString, (2 until 8).filter(short.isNullAt)))
    val second = reader.next()
    // All eight schema columns are null even though the row carries a value for extra.
    assertEquals(Seq(), (0 until 8).filterNot(second.isNullAt))
    assertFalse(reader.hasNext)
    reader.close()
  }
}
