package com.quavavio.spark.mpc

import org.apache.spark.sql.catalyst.InternalRow

/**
  * Returns recordCount empty rows, for a query that reads no column.
  */
class EmptyRecordReader(recordCount: Long) extends ColumnSetReader {
  private var returned = 0L

  override def hasNext: Boolean = returned < recordCount

  override def next(): InternalRow = {
    returned += 1
    InternalRow.empty
  }

  override def close(): Unit = {}
}
