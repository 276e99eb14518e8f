package com.quavavio.spark.mpc
import org.apache.spark.sql.catalyst.InternalRow

/**
  * An iterator to return Spark's InternalRow, fetching values from multiple column readers
  */
trait ColumnSetReader extends Iterator[InternalRow] with AutoCloseable
