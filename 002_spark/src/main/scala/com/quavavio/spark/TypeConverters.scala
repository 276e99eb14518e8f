/*
 * Converts a TD column type, together with its parameter types, into the columnar reader's
 * ColumnValueType. It also checks whether a converted type can be described in an UnsafeRow, which
 * holds only when no MAP appears at any depth.
 */
package com.quavavio.spark

import com.quavavio.client.model.TDColumnType
import com.quavavio.partition.mpc.reader.columnar.ColumnValueType
import org.msgpack.value.ValueType

import scala.collection.JavaConverters._

object TypeConverters {
  def toColumnValueType(columnType: TDColumnType): ColumnValueType = {
    // Parameters are converted first and recursively: array(map(string, long)) becomes ARRAY with
    // one MAP parameter, which in turn holds STRING and INTEGER.
    val parameterTypes = columnType.getParameters.asScala.map(toColumnValueType)
    // INT and LONG both become INTEGER, and FLOAT and DOUBLE both become FLOAT; a name outside the
    // six cases raises MatchError.
    val valueType = columnType.getName match {
      case TDColumnType.Name.INT | TDColumnType.Name.LONG    => ValueType.INTEGER
      case TDColumnType.Name.FLOAT | TDColumnType.Name.DOUBLE => ValueType.FLOAT
      case TDColumnType.Name.BOOLEAN                          => ValueType.BOOLEAN
      case TDColumnType.Name.STRING                           => ValueType.STRING
      case TDColumnType.Name.ARRAY                            => ValueType.ARRAY
      case TDColumnType.Name.MAP                              => ValueType.MAP
    }
    new ColumnValueType(valueType, parameterTypes: _*)
  }

  /**
    * UnsafeRowReader writes a map as null, so a type holding one can't be described in an UnsafeRow.
    */
  def canDescribeInUnsafeRow(columnType: ColumnValueType): Boolean = {
    // The recursive forall rejects a map at any depth, so an ARRAY whose element is a MAP gives
    // false.
    columnType.getValueType != ValueType.MAP && columnType.getParameterTypes.asScala.forall(canDescribeInUnsafeRow)
  }
}
