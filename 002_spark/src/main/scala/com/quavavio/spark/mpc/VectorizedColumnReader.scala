/*
 * Wraps the column block in a MessagePack unpacker and an MPCColumnReader built for the column's
 * converted type. readBatch then copies values into a WritableColumnVector, choosing the put
 * method from the vector's Spark type. The cursor persists across calls, so each batch continues
 * where the previous one stopped.
 */
package com.quavavio.spark.mpc

import java.io.InputStream

import com.quavavio.client.model.TDColumnType
import com.quavavio.partition.mpc.reader.columnar.MPCColumnReader
import com.quavavio.spark.TypeConverters
import org.apache.spark.sql.execution.vectorized.WritableColumnVector
import org.apache.spark.sql.types._
import org.msgpack.core.MessagePack

/**
  * Reads the MessagePack values of a column block (already uncompressed) into column vectors, each
  * value converted to the vector's type; a value that can't be is null.
  */
class VectorizedColumnReader(columnType: TDColumnType, columnBlock: InputStream) extends AutoCloseable {
  private val reader =
    MPCColumnReader.createColumnReader(MessagePack.newDefaultUnpacker(columnBlock), TypeConverters.toColumnValueType(columnType), true)

  def readBatch(num: Int, vector: WritableColumnVector): Unit = {
    var i = 0
    // The loop stops after num values or when the block runs out, and slots past the last value
    // read are left untouched.
    while (i < num && reader.hasNext) {
      if (reader.isNull) {
        vector.putNull(i)
      } else {
        vector.dataType match {
          case LongType                => vector.putLong(i, reader.getLong)
          // The long is narrowed with toInt, so values outside the Int range wrap around.
          case IntegerType             => vector.putInt(i, reader.getLong.toInt)
          case DoubleType              => vector.putDouble(i, reader.getDouble)
          case FloatType               => vector.putFloat(i, reader.getDouble.toFloat)
          case BooleanType             => vector.putBoolean(i, reader.getBoolean)
          case StringType | BinaryType => vector.putByteArray(i, reader.getByteArray)
          // A vector type with no case here, such as a date or decimal, gets null even for a
          // present value.
          case _                       => vector.putNull(i)
        }
      }
      // The cursor also advances past null values, which keeps it in step with the slot index.
      reader.advance()
      i += 1
    }
  }

  override def close(): Unit = reader.close()
}
