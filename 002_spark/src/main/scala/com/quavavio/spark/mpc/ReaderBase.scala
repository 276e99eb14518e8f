/*
 * Column lookup and header parsing shared by the MPC readers. The header is parsed from a local
 * buffer. When parsing hits the end of the buffer, readHeader fetches more bytes from HTTP storage
 * with a doubled length and tries again. It returns the buffer it used, so callers can take column
 * blocks from it without another fetch.
 */
package com.quavavio.spark.mpc

import java.io.{Closeable, EOFException}
import java.nio.channels.Channels

import com.quavavio.client.model.TDColumn
import com.quavavio.partition.mpc.MPCFile
import com.quavavio.partition.mpc.MPCFile.HeaderAndColumnInfo
import com.quavavio.spark.plazma.PlazmaUrl
import com.google.common.io.ByteStreams

import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

abstract class ReaderBase(httpStorage: HttpStorage, schema: Array[TDColumn]) {

  /**
   * toMap keeps the last column when two schema columns share a name.
   */
  private val schemaMap: Map[String, TDColumn] = schema.map { col => col.getName -> col }.toMap

  /**
    * Find the column in the file that matches the given column name
    *
    * @return the schema column and its column info in the file
    */
  protected def findColumnInfo(name: String, info: HeaderAndColumnInfo): Option[(TDColumn, MPCFile.ColumnInfo)] = {
    // Gives None when the name is not in the schema, or when no file column's name bytes equal the
    // schema column's key.
    schemaMap.get(name)
      .map(tdColumn => (tdColumn, tdColumn.getKey))
      .flatMap {
        case (tdColumn, key) =>
          info
            .getColumnList
            .asScala
            .find { x => java.util.Arrays.equals(x.getName, key) }
            .map(columnInfo => (tdColumn, columnInfo))
      }
  }

  protected def readHeader(input: PlazmaUrl, expectedHeaderLength: Int, headerFragment: LocalBuffer): (HeaderAndColumnInfo, LocalBuffer) = {
    // The header can't be longer than the file
    val readLength = math.min(expectedHeaderLength, input.size.toInt)

    // When the buffered fragment doesn't cover the header, read the rest into memory
    val buffer =
      if (readLength <= headerFragment.length) {
        headerFragment
      }
      else {
        // Copies the bytes already buffered, then fetches only the missing tail. Example: a
        // fragment of 8192 bytes with readLength 16384 fetches 8192 bytes at offset 8192.
        val offset = headerFragment.length
        val len = readLength - offset
        val buf = new Array[Byte](readLength)
        withResource(headerFragment.openByteStream()) {
          in =>
            ByteStreams.readFully(in, buf, 0, headerFragment.length)
            httpStorage.readToBuffer(input, offset, len, buf, headerFragment.length)
            new MemoryBuffer(buf)
        }
      }

    withResource(Channels.newChannel(buffer.openByteStream())) { in =>
      Try(MPCFile.readHeaderAndColumnInfo(in, input.size)) match {
        case Success(hc) => (hc, buffer)
        // An EOFException means the header runs past the buffer, so the read length doubles, for
        // example from 8192 to 16384.
        case Failure(e: EOFException) =>
          readHeader(input, readLength * 2, buffer)
        case Failure(e) =>
          throw e
      }
    }
  }

  private def withResource[U, In <: Closeable](in: In)(f: In => U): U = {
    try {
      f(in)
    }
    finally {
      if (in != null) {
        in.close()
      }
    }
  }

}
