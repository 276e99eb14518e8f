package com.quavavio.spark.mpc

import java.io.{ByteArrayInputStream, File, InputStream}
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.zip.GZIPInputStream

import com.quavavio.client.model.{TDColumn, TDColumnType}
import com.quavavio.partition.mpc.reader.columnar.{ColumnReader, ColumnValueType, MPCColumnReader}
import com.quavavio.spark.TypeConverters
import com.quavavio.spark.plazma.PlazmaUrl
import org.apache.spark.TaskContext
import org.msgpack.core.MessagePack
import org.msgpack.value.ValueType
import wvlet.log.LogSupport

object MPC1Reader extends Serializable {
  /**
    * A pair of column reader and its value type
    */
  case class ColumnBlockReader(reader: ColumnReader, valueType: ColumnValueType)

  private[mpc] def newColumnBlockReader(columnType: TDColumnType, nullable: Boolean, compressedColumnBlockStream: InputStream): ColumnBlockReader = {
    val unpacker      = MessagePack.newDefaultUnpacker(new GZIPInputStream(compressedColumnBlockStream))
    val ct            = TypeConverters.toColumnValueType(columnType)
    val columnReader  = MPCColumnReader.createColumnReader(unpacker, ct, nullable)
    MPC1Reader.ColumnBlockReader(columnReader, ct)
  }

  private[mpc] def newColumnBlockReader(columnType: TDColumnType, nullable: Boolean, compressedColumnBlock: Array[Byte], offset: Int, len: Int): ColumnBlockReader = {
    newColumnBlockReader(columnType, nullable, new ByteArrayInputStream(compressedColumnBlock, offset, len))
  }

  private[mpc] def newColumnBlockReader(columnType: TDColumnType, nullable: Boolean, buffer: LocalBuffer, offset: Int, len: Int): ColumnBlockReader = {
    newColumnBlockReader(columnType, nullable, buffer.openByteStream(offset, len))
  }
}

class MPC1Reader(
    httpStorage: HttpStorage,
    schema: Array[TDColumn]
) extends ReaderBase(httpStorage, schema) with LogSupport {

  import MPC1Reader._

  /**
   * Example for a file of 32KB or more: 10 of 40 schema columns (ratio 0.25) reads only an 8KB
   * header and streams the blocks. 20 or more columns, or a ratio of at least 0.75, reads the
   * whole file, to disk above 16MB.
   */
  def createColumnSetReader(input: PlazmaUrl, requiredColumns: Array[String], tmpDir: File): ColumnSetReader = {
    // If no column is specified (e.g., count(*)), we need to read only the record count of the page.
    // So just create a dummy reader that does nothing.
    if (requiredColumns.isEmpty) {
      return new EmptyRecordReader(input.recordCount)
    }

    val numColumns = requiredColumns.size
    // Read parameters
    val (initialReadLength, doDownload) = {
      // If the file is only a small size (< 32KB), download the entire file at once
      if (input.size < 32 * (1 << 10)) {
        (input.size.toInt, false)
      }
      else {
        // read only a header
        if (numColumns < 20 && (numColumns.toDouble / Math.max(schema.size, 1)) < 0.75) {
          (8 * (1 << 10), false)
        }
        else {
          (input.size.toInt, input.size > 16 * (1L << 20)) // For a file >16MB, it will be temporarily saved on disk
        }
      }
    }

    trace(s"Start reading column blocks of ${input.pathPrefix}")
    val readFragment : LocalBuffer =
      if (doDownload) {
        // Create a task completion listener, which deletes the temporary file once the task is completed
        val taskContext = Option(TaskContext.get())
        tmpDir.mkdirs()
        val f           = {
          // Use UUID to uniquely separate temporary file name of mpc1 files having the same name (e.g., data_0.mpc1)
          val uuid = UUID.nameUUIDFromBytes(input.path.getBytes(StandardCharsets.UTF_8))
          new File(tmpDir, s"download-${uuid}.mpc1")
        }
        trace(s"Downloading an MPC1 file to ${f}")
        httpStorage.readToFile(input, offset = 0, length = initialReadLength, file = f)
        // The file is only deleted when this runs inside a Spark task.
        taskContext.foreach(_.addTaskCompletionListener(_ => f.delete()))
        new FileBuffer(f, initialReadLength.toInt)
      }
      else {
        val mpc1Fragment = httpStorage.read(input, offset = 0, length = initialReadLength)
        new MemoryBuffer(mpc1Fragment)
      }

    // Use the returned buffer, not readFragment, because readHeader may have extended it to cover
    // a longer header.
    val (headerAndColumnInfo, mpc1Fragment) = readHeader(input, initialReadLength, readFragment)

    // Prepare the readers for MPC1 column data blocks.
    val readerAndTypeList = requiredColumns.par
      .map { colName: String =>
        findColumnInfo(colName, headerAndColumnInfo)
        match {
          case Some((tdColumn, columnInfo))
            // The whole block must lie inside the fragment. A block that only partly overlaps it
            // is streamed instead.
            if columnInfo.getOffset + columnInfo.getSize <= mpc1Fragment.length =>
              // If the fragment contains the required column block, create a reader
              newColumnBlockReader(tdColumn.getType, false, mpc1Fragment, columnInfo.getOffset.toInt, columnInfo.getSize.toInt)
          case Some((tdColumn, columnInfo)) =>
              // Otherwise, stream the column block from the storage
              val compressedColumnBlockStream = httpStorage.readStream(
                input,
                offset = columnInfo.getOffset,
                length = columnInfo.getSize
              )
              newColumnBlockReader(tdColumn.getType, false, compressedColumnBlockStream)
          // This covers columns missing from the schema as well as columns absent from the file.
          // They yield nulls for every record.
          case None =>
            // If no column information is found, allocate a null column reader.
            ColumnBlockReader(new NullColumnReader(input.recordCount), new ColumnValueType(ValueType.NIL))
        }
      }.toArray[ColumnBlockReader]

    // The parallel map keeps element order, so readers and columnTypes stay index-aligned with
    // requiredColumns.
    val readers     = readerAndTypeList.map(_.reader)
    val columnTypes = readerAndTypeList.map(_.valueType)
    // A single column type that UnsafeRow can't describe forces the general RecordReader for all
    // columns.
    if (columnTypes.forall(TypeConverters.canDescribeInUnsafeRow(_))) {
      new UnsafeRowReader(readers, columnTypes)
    }
    else {
      new RecordReader(readers, columnTypes)
    }
  }

}
