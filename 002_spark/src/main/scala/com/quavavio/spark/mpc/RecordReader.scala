/*
 * Builds generic Spark rows. Each call to next reads one value from every column reader, picks the
 * getter from the matching colType entry, and then advances that reader so all columns move
 * together. hasNext needs every reader to have a value left, so the shortest column ends
 * iteration. close shuts each reader at most once and logs, rather than throws, a failed close.
 */
package com.quavavio.spark.mpc

import java.util.concurrent.atomic.AtomicBoolean

import com.quavavio.partition.mpc.reader.columnar.{ColumnReader, ColumnValueType}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.unsafe.types.UTF8String
import org.msgpack.value.ValueType
import wvlet.log.LogSupport

import scala.util.Try

class RecordReader(reader: Array[ColumnReader], colType: Array[ColumnValueType]) extends ColumnSetReader with LogSupport {
  private val closed = new AtomicBoolean(false)

  override def close(): Unit = {
    if (closed.compareAndSet(false, true)) {
      reader
        .foreach { r =>
          Try(r.close())
            .getOrElse(warn(s"Failed to close a reader: ${r}"))
        }
    }
  }

  override def hasNext: Boolean = {
    !closed.get() && reader.forall(_.hasNext)
  }

  override def next(): InternalRow = {
    val b = Seq.newBuilder[Any]
    b.sizeHint(reader.length)
    var i = 0
    while (i < reader.length) {
      val r = reader(i)
      // The null check runs before the type switch, so a nil cell never reaches a typed getter.
      // Types outside the listed cases also become null.
      val v = if (r.isNull) {
        null
      } else {
        colType(i).getValueType match {
          case ValueType.INTEGER =>
            r.getLong
          case ValueType.STRING =>
            UTF8String.fromBytes(r.getByteArray)
          case ValueType.FLOAT =>
            r.getDouble
          case ValueType.BOOLEAN =>
            r.getBoolean
          case ValueType.NIL =>
            null
          case ValueType.ARRAY =>
            r.getList
          case ValueType.MAP =>
            r.getMap
          case _ =>
            null
        }
      }
      b += v
      // The reader is advanced for null cells too, so cell i of the next row comes from the same
      // position in every column.
      r.advance
      i += 1
    }
    InternalRow.fromSeq(b.result())
  }
}
