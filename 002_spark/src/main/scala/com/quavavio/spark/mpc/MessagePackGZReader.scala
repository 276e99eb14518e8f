/*
 * Decompresses a gzip stream of MessagePack records and turns each record into a Spark
 * InternalRow, using one column codec per schema field. All rows are written through one reused
 * UnsafeRowWriter and one MessageContext. Each record must be a MessagePack array, matched to
 * columns by position.
 */
package com.quavavio.spark.mpc

import java.io.InputStream
import java.util.zip.GZIPInputStream

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.codegen.UnsafeRowWriter
import org.apache.spark.sql.types.StructType
import wvlet.airframe.codec.MessageContext
import wvlet.airframe.msgpack.spi.{MessagePack, ValueType}
import wvlet.log.LogSupport

class MessagePackGZReader(msgpackGzStream: InputStream, schema: StructType)
    extends Iterator[InternalRow]
    with AutoCloseable
    with LogSupport {
  private val columnCodec = schema.map(f => DataFrameCodec.codecOf(f.dataType)).toIndexedSeq

  private val unpacker = MessagePack.newUnpacker(new GZIPInputStream(msgpackGzStream))
  /**
   * Sized to the schema's column count, with a 64-byte initial buffer for variable-length values.
   */
  private val unsafeRowWriter = new UnsafeRowWriter(schema.size, 64)
  private val holder = new MessageContext()

  override def close(): Unit = {
    // Releases the input reader
    unpacker.close()
  }

  override def hasNext: Boolean = {
    unpacker.hasNext
  }

  override def next(): InternalRow = {
    // The writer is shared across calls, so the previous row's data and null bits must be cleared
    // first.
    unsafeRowWriter.reset()
    unsafeRowWriter.zeroOutNullBytes()
    var i = 0
    unpacker.getNextFormat.getValueType match {
      case ValueType.ARRAY =>
        val cols = unpacker.unpackArrayHeader
        while (i < schema.length) {
          // Cleared per column so a codec never sees the value left by the previous column.
          holder.setNull
          // A record shorter than the schema leaves its remaining columns null.
          if (i < cols) columnCodec(i).unpack(unpacker, holder, unsafeRowWriter, i) else unsafeRowWriter.setNullAt(i)
          i += 1
        }
        // Skip values beyond the schema columns
        while (i < cols) {
          val v = unpacker.unpackValue
          warn(s"unknown column value: ${v}")
          i += 1
        }

        unsafeRowWriter.getRow
      case other =>
        // Unpacking the value consumes it, so the message shows what was found instead of an
        // array.
        throw new IllegalStateException(s"unexpected value is read :${unpacker.unpackValue}")
    }
  }
}
