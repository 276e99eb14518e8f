/*
 * Byte sources of known length, backed by a file or an in-memory array, that open streams over a
 * sub-range; the no-argument form covers offset 0 to length.
 */
package com.quavavio.spark.mpc

import java.io.{ByteArrayInputStream, File, InputStream}

import com.google.common.io.Files

trait LocalBuffer {
  def length: Int
  def openByteStream(): InputStream = openByteStream(offset = 0, length)
  def openByteStream(offset: Int, length: Int): InputStream
}

/**
 * length is supplied by the caller, not read from the file.
 */
class FileBuffer(val path: File, val length: Int) extends LocalBuffer {
  override def openByteStream(offset: Int, length: Int): InputStream = {
    Files.asByteSource(path).slice(offset, length).openBufferedStream()
  }
}

class MemoryBuffer(array: Array[Byte]) extends LocalBuffer {
  override def length: Int = array.length
  override def openByteStream(offset: Int, length: Int): InputStream = {
    new ByteArrayInputStream(array, offset, length)
  }
}
