/*
 * Reads an MPC1 columnar file over HTTP into Spark ColumnarBatch objects of up to batchRowSize
 * rows each. initBatch must run first. It allocates on- or off-heap vectors for the result schema,
 * reads the file header, and opens one gzip stream per requested column at that column's offset
 * and size. Requested columns missing from the header become constant all-null vectors. nextBatch
 * then fills the vectors until the URL's record count is reached, and close releases the batch and
 * the readers.
 */
package com.quavavio.spark.mpc

import java.util.zip.GZIPInputStream

import com.quavavio.client.model.TDColumn
import com.quavavio.spark.plazma.PlazmaUrl
import org.apache.spark.sql.execution.vectorized.{OffHeapColumnVector, OnHeapColumnVector, WritableColumnVector}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.vectorized.ColumnarBatch

import scala.util.Try

case class MPC1BatchReaderConfig(url: PlazmaUrl,
                                 tdSchema: Array[TDColumn],
                                 resultSchema: StructType,
                                 useOffHeap: Boolean = false,
                                 batchRowSize: Int = 4 * 1024,
                                 copyToSpark: Boolean = true) {
  val requiredFields = resultSchema.fields
}

class MPC1BatchReader(httpStorage: HttpStorage, config: MPC1BatchReaderConfig)
  extends ReaderBase(httpStorage, config.tdSchema) with AutoCloseable {

  /**
   * Slots line up with requiredFields by index; a slot stays null for a missing column, and
   * nextBatch skips it.
   */
  private[this] val columnReaders = Array.ofDim[VectorizedColumnReader](config.requiredFields.size)
  private[this] var rowsReturned: Long = 0L
  private[this] var columnarBatch: ColumnarBatch = _
  private[this] var columnVectors: Array[WritableColumnVector] = _

  def getCurrentBatch = columnarBatch

  override def close(): Unit = {
    Option(columnarBatch).foreach(x => Try(x.close))
    // Each close is wrapped in Try, so one failing reader does not stop the rest from closing.
    columnReaders.foreach(r => Option(r).foreach(x => Try(x.close())))
  }

  def initBatch:Unit = {
    if (config.copyToSpark) {
      if (config.useOffHeap) {
        columnVectors = OffHeapColumnVector.allocateColumns(config.batchRowSize, config.resultSchema).toArray[WritableColumnVector]
      }
      else {
        columnVectors = OnHeapColumnVector.allocateColumns(config.batchRowSize, config.resultSchema).toArray[WritableColumnVector]
      }
      columnarBatch = new ColumnarBatch(columnVectors.toArray)

      // init column readers
      val headerAndColumnInfo = readHeader(config.url, 8192, new MemoryBuffer(Array.empty[Byte]))._1

      for ((field, i) <- config.requiredFields.zipWithIndex) {
        findColumnInfo(field.name, headerAndColumnInfo) match {
          case Some((tdColumn, columnInfo)) =>
            columnReaders(i) = new VectorizedColumnReader(
              tdColumn.getType,
              new GZIPInputStream(httpStorage.readStream(config.url, columnInfo.getOffset, columnInfo.getSize))
            )
          case None =>
            columnVectors(i).putNulls(0, config.batchRowSize)
            // Marking the vector constant makes Spark's reset leave it alone, so these nulls
            // survive every nextBatch.
            columnVectors(i).setIsConstant
        }
      }
    }
    else {
      throw new UnsupportedOperationException("Not supported yet")
    }
  }

  def nextBatch: Boolean = {
    // Reset the previous results
    for (column <- columnVectors) {
      column.reset
    }
    // Zeroing the row count first means an exhausted reader leaves an empty batch behind.
    columnarBatch.setNumRows(0)
    if (rowsReturned >= config.url.recordCount()) return false
    // With 10000 records and a batch size of 4096, this yields 4096, 4096, then 1808 rows, and the
    // next call returns false.
    val num = Math.min(config.batchRowSize, (config.url.recordCount() - rowsReturned).toInt)
    for ((reader, i) <- columnReaders.zipWithIndex) {
      if (reader != null) {
        reader.readBatch(num, columnVectors(i))
      }
    }
    rowsReturned += num
    columnarBatch.setNumRows(num)
    true
  }
}
