/*
 * Presents a column of `size` rows that are all nil: isNull is always true and getValue yields a
 * msgpack nil, so RecordReader and UnsafeRowReader, which check isNull first, record null without
 * calling a typed getter. Every typed getter and getMemoryReference throws the type error built
 * for NIL. Only the cursor changes, through advance or skip.
 */
package com.quavavio.spark.mpc

import com.quavavio.partition.mpc.reader.columnar.{AbstractColumnReader, ColumnReader}
import com.google.common.collect.ImmutableList
import org.msgpack.core.buffer.MessageBuffer
import org.msgpack.value.ValueType

/**
  * A column reader that returns null for every row
  */
class NullColumnReader(size: Long)
    extends ColumnReader {
  /**
   * Counts rows consumed; with size 3, hasNext turns false after the third advance.
   */
  private var cursor: Long = 0

  private def typeError = AbstractColumnReader.typeError(ValueType.NIL)

  override def advance(): Unit = {
    cursor += 1
  }

  override def getByteArray(): Array[Byte] = {
    throw typeError
  }

  override def getList(): java.util.List[_] = {
    throw typeError
  }

  override def getDouble(): Double = {
    throw typeError
  }

  override def skip(): Unit = {
    advance()
  }

  override def getLong(): Long = {
    throw typeError
  }

  override def getMap(): java.util.Map[_, _] = {
    throw typeError
  }

  override def hasNext(): Boolean = {
    cursor < size
  }

  override def getBoolean(): Boolean = {
    throw typeError
  }

  override def isNull(): Boolean = true

  override def elementSize(): Int = 1

  override def getChildren(): java.util.List[ColumnReader] = ImmutableList.of()

  override def getMemoryReference(): MessageBuffer = throw typeError

  override def close(): Unit = {}

  override def getTotalReadBytes(): Long = 0

  override def getValue(): org.msgpack.value.Value = org.msgpack.value.ValueFactory.newNil()
}
