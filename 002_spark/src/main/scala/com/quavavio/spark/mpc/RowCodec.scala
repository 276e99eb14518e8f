/*
 * Packs each Spark Row as a MessagePack array with one element per column, using column codecs
 * built in schema order.
 */
package com.quavavio.spark.mpc

import org.apache.spark.sql.Row
import org.apache.spark.sql.types.StructType
import wvlet.airframe.codec.{MessageCodec, MessageContext}
import wvlet.airframe.msgpack.spi.{Packer, Unpacker}
import wvlet.log.LogSupport

object RowCodec extends Serializable {
  def of(schema: StructType): RowCodec = {
    new RowCodec(schema.map(x => DataFrameCodec.codecOf(x.dataType)).toIndexedSeq)
  }
}

class RowCodec(columnCodec: IndexedSeq[DataFrameCodec[_]]) extends MessageCodec[Row] with LogSupport {
  override def pack(p: Packer, v: Row): Unit = {
    // The array header uses the row's own size rather than the number of codecs.
    val cols = v.size
    p.packArrayHeader(cols)
    for (i <- 0 until cols) {
      try {
        columnCodec(i).pack(p, v, i)
      } catch {
        // Logs the failing column index, value and codec, then rethrows the same error.
        case e: Throwable =>
          val x = v.get(i)
          error(s"Failed to pack row(${i}) = ${x} (class:${x.getClass}) in ${v}: (codec:${columnCodec(i)}) ${e.getMessage}", e)
          throw e
      }
    }
  }

  override def unpack(u: Unpacker, v: MessageContext): Unit = {
    ???
  }
}
