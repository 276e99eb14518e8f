/*
 * Pairs, for each Spark atomic type, an airframe MessageCodec with a function that writes the
 * decoded value into an UnsafeRowWriter column. codecOf picks the pair from the DataType. pack
 * reads a Row value, adapts it through an optional converter and packs it. unpack decodes into a
 * MessageContext, which the write function then reads back.
 */
package com.quavavio.spark.mpc

import org.apache.spark.sql.Row
import org.apache.spark.sql.catalyst.expressions.codegen.UnsafeRowWriter
import org.apache.spark.sql.catalyst.util.DateTimeUtils
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String
import wvlet.airframe.codec.PrimitiveCodec._
import wvlet.airframe.codec.{MessageCodec, MessageContext}
import wvlet.airframe.msgpack.spi.{Packer, Unpacker}

object DataFrameCodec {

  /**
    * The codec of a Spark atomic type. Dates pack as days, timestamps as microseconds, decimals as
    * text.
    */
  def codecOf(dataType: DataType): DataFrameCodec[_] = dataType match {
    case BooleanType => new DataFrameCodec(BooleanCodec)((w, i, v) => w.write(i, v.getBoolean))
    case ByteType    => new DataFrameCodec(ByteCodec)((w, i, v) => w.write(i, v.getByte))
    case ShortType   => new DataFrameCodec(ShortCodec)((w, i, v) => w.write(i, v.getShort))
    case IntegerType => new DataFrameCodec(IntCodec)((w, i, v) => w.write(i, v.getInt))
    case LongType    => new DataFrameCodec(LongCodec)((w, i, v) => w.write(i, v.getLong))
    case FloatType   => new DataFrameCodec(FloatCodec)((w, i, v) => w.write(i, v.getFloat))
    case DoubleType  => new DataFrameCodec(DoubleCodec)((w, i, v) => w.write(i, v.getDouble))
    case StringType  => new DataFrameCodec(StringCodec)((w, i, v) => w.write(i, UTF8String.fromString(v.getString)))
    case BinaryType =>
      // Binary has no typed getter on the context here, so its last value is cast to a byte array.
      new DataFrameCodec(ByteArrayCodec)((w, i, v) => w.write(i, v.getLastValue.asInstanceOf[Array[Byte]]))
    case DateType =>
      // fromJavaDate counts days since the epoch, so dates pack and write as Int; 2020-01-02
      // becomes 18263.
      new DataFrameCodec(IntCodec, (x: Any) => DateTimeUtils.fromJavaDate(x.asInstanceOf[java.sql.Date]))((w, i, v) => w.write(i, v.getInt))
    case TimestampType =>
      // fromJavaTimestamp counts microseconds, so a Timestamp of 1000 ms packs as 1000000.
      new DataFrameCodec(LongCodec, (x: Any) => DateTimeUtils.fromJavaTimestamp(x.asInstanceOf[java.sql.Timestamp]))(
        (w, i, v) => w.write(i, v.getLong)
      )
    case d: DecimalType =>
      // The value packs as its toString text, so 12.30 travels as "12.30". It is parsed back into
      // a Decimal with the column's precision and scale.
      new DataFrameCodec(StringCodec, (x: Any) => x.toString)(
        (w, i, v) => w.write(i, Decimal(BigDecimal(v.getString)), d.precision, d.scale)
      )
    // Arrays, maps, structs and any other non-atomic types end here and raise.
    case other =>
      throw new UnsupportedOperationException(s"No codec for ${other}")
  }
}

/**
  * Packs column i of a Row, and unpacks a value into column i of an UnsafeRowWriter; nil is null.
  */
class DataFrameCodec[A](codec: MessageCodec[A], toPacked: Any => A = (x: Any) => x.asInstanceOf[A])(
    write: (UnsafeRowWriter, Int, MessageContext) => Unit
) extends Serializable {
  def pack(p: Packer, row: Row, i: Int): Unit = {
    if (row.isNullAt(i)) {
      p.packNil
    } else {
      // Unless codecOf supplied a converter, toPacked is a plain cast of the Row's value.
      codec.pack(p, toPacked(row.get(i)))
    }
  }

  def unpack(u: Unpacker, v: MessageContext, writer: UnsafeRowWriter, i: Int): Unit = {
    // Some codecs read nil as an empty value, so nil is taken first.
    if (u.tryUnpackNil) {
      writer.setNullAt(i)
    } else {
      codec.unpack(u, v)
      // The codec can still leave the context null, and that case writes a null column, not a
      // default value.
      if (v.isNull) {
        writer.setNullAt(i)
      } else {
        write(writer, i, v)
      }
    }
  }
}
