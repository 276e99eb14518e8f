/*
 * Builds Spark UnsafeRows from the same column readers, reusing one UnsafeRowWriter for all rows.
 * next resets that writer, clears its null bits, writes each column according to its colType, and
 * returns getRow. That row is backed by the shared writer buffer, which the following next call
 * resets. Strings are copied from the reader's msgpack buffer, and typed arrays go through
 * readArrayElement, which recurses for nested arrays. Maps, arrays without an element type and
 * unknown types are stored as null. hasNext and close behave as in RecordReader.
 */
package com.quavavio.spark.mpc

import java.util.concurrent.atomic.AtomicBoolean

import com.quavavio.partition.mpc.reader.columnar.{ColumnReader, ColumnValueType}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.UnsafeRow
import org.apache.spark.sql.catalyst.expressions.codegen.{UnsafeArrayWriter, UnsafeRowWriter}
import org.apache.spark.unsafe.types.UTF8String
import org.msgpack.value.ValueType
import wvlet.log.LogSupport

import scala.util.Try

/**
  * Using UnsafeRowWriter for building a row.
  */
class UnsafeRowReader(reader: Array[ColumnReader], colType: Array[ColumnValueType])
    extends ColumnSetReader
    with LogSupport {

  private val numColumns       = reader.length
  private val closed           = new AtomicBoolean(false)
  /**
   * 64 is the starting size in bytes of the variable-length region; the writer grows it for longer
   * strings and arrays.
   */
  private val unsafeRowWriter  = new UnsafeRowWriter(numColumns, 64)

  override def close(): Unit = {
    if (closed.compareAndSet(false, true)) {
      reader.foreach { r => Try(r.close()).getOrElse(warn(s"Failed to close a reader: ${r}")) }
    }
  }

  override def hasNext: Boolean = {
    !closed.get() && reader.forall(_.hasNext)
  }

  override def next(): InternalRow = {
    unsafeRowWriter.reset()
    // Without clearing the null bits, a column that was null in the previous row would still read
    // as null here.
    unsafeRowWriter.zeroOutNullBytes()

    var i = 0
    while (i < reader.length) {
      val r = reader(i)
      try {
        if (r.isNull) {
          unsafeRowWriter.setNullAt(i)
        } else {
          colType(i).getValueType match {
            case ValueType.INTEGER =>
              // LONG
              unsafeRowWriter.write(i, r.getLong)
            case ValueType.STRING =>
              // Use the backing byte array directly when available
              val ref = r.getMemoryReference
              // A heap-backed buffer is written straight from its array slice; otherwise
              // toByteArray makes an intermediate copy first.
              if (ref.hasArray) {
                unsafeRowWriter.write(i, ref.array(), ref.arrayOffset(), ref.size())
              } else {
                unsafeRowWriter.write(i, ref.toByteArray())
              }
            case ValueType.FLOAT =>
              // DOUBLE
              unsafeRowWriter.write(i, r.getDouble)
            case ValueType.BOOLEAN =>
              unsafeRowWriter.write(i, r.getBoolean)
            case ValueType.NIL =>
              unsafeRowWriter.setNullAt(i)
            case ValueType.ARRAY =>
              // The element type is the first parameter type. When none is given, the element kind
              // is unknown, so the whole cell is null.
              if (colType(i).getParameterTypes.isEmpty()) {
                // Arrays without an element type are written as null
                unsafeRowWriter.setNullAt(i)
              } else {
                import scala.collection.JavaConverters._
                val arr = readArrayElement(colType(i).getParameterTypes.get(0), r.getList.asScala)
                unsafeRowWriter.write(i, arr)
              }
            case ValueType.MAP =>
              // TODO: Write map type
              unsafeRowWriter.setNullAt(i)
            case _ =>
              unsafeRowWriter.setNullAt(i)
          }
        }
      } finally {
        // Advancing in finally moves this column past its cell whether the write succeeds or
        // throws.
        r.advance
      }

      i += 1
    }
    unsafeRowWriter.getRow
  }

  /**
   * Encodes data with an UnsafeArrayWriter inside a fresh one-field row writer and returns that
   * writer's row, which the caller writes into its own row or array slot. Nested lists recurse
   * with the next parameter type.
   */
  private def readArrayElement(elementType: ColumnValueType, data: Seq[_]): UnsafeRow = {

    // Starts with 8 bytes per element, for example 80 bytes for 10 elements, and uses 8-byte
    // slots, but 1-byte ones for booleans, which UnsafeArrayData reads one byte apart.
    val arrayElemWriter = new UnsafeRowWriter(1, 8 * data.size)
    val booleanElements = elementType.getValueType == ValueType.BOOLEAN
    val arrayWriter     = new UnsafeArrayWriter(arrayElemWriter, if (booleanElements) 1 else 8)
    arrayWriter.initialize(data.length)

    import scala.collection.JavaConverters._

    // The element writer is chosen once per array rather than once per element. The casts expect
    // the list to hold Long, String, Double, Boolean or java.util.List values matching the element
    // type; any other value throws ClassCastException.
    val writer: (Any, Int) => Unit = elementType.getValueType match {
      case ValueType.INTEGER =>
        (x, i) => arrayWriter.write(i, x.asInstanceOf[Long])
      case ValueType.STRING =>
        (x, i) => arrayWriter.write(i, UTF8String.fromString(x.asInstanceOf[String]))
      case ValueType.FLOAT =>
        (x, i) => arrayWriter.write(i, x.asInstanceOf[Double])
      case ValueType.BOOLEAN =>
        (x, i) => arrayWriter.write(i, x.asInstanceOf[Boolean])
      case ValueType.NIL =>
        (x, i) => arrayWriter.setNull(i)
      case ValueType.ARRAY =>
        (x, i) =>
          val aa = x.asInstanceOf[java.util.List[_]].asScala
          if (elementType.getParameterTypes.isEmpty()) {
            arrayWriter.setNull(i)
          } else {
            val nestedArray = readArrayElement(elementType.getParameterTypes.get(0), aa)
            arrayWriter.write(i, nestedArray)
          }
      case ValueType.MAP =>
        (x, i) =>
          // TODO: Write map type
          arrayWriter.setNull(i)
      case _ =>
        (x, i) => arrayWriter.setNull(i)
    }

    val len = data.size
    var i   = 0
    while (i < len) {
      val o = data(i)
      if (o == null) {
        // Nulls are handled here, before the closure. Boolean arrays use the 1-byte null variant
        // to match their 1-byte slots. For example, Seq(1L, null, 3L) of INTEGER writes slots 0
        // and 2 and marks slot 1 null.
        if (booleanElements) arrayWriter.setNull1Bytes(i) else arrayWriter.setNull(i)
      } else {
        writer(o, i)
      }
      i += 1
    }
    arrayElemWriter.getRow
  }
}
