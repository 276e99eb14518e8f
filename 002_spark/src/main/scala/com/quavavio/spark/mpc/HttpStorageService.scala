/*
 * Fetches byte ranges of a remote object through the inherited httpClient, returning them as an
 * array or a stream, or writing them into a file or a caller's array. readToFile and readToBuffer
 * call readStream again inside a retry with backoff, so each attempt reopens the range from its
 * start and closes the stream afterwards.
 */
package com.quavavio.spark.mpc

import java.io.{File, InputStream}
import java.nio.file.{Files, StandardCopyOption}

import com.quavavio.spark.http.TDHttpClientService
import com.quavavio.spark.plazma.PlazmaUrl
import com.google.common.io.ByteStreams
import wvlet.airframe.control.Retry
import wvlet.airframe.metrics.DataSize
import wvlet.log.LogSupport
import wvlet.log.io.IOUtil

trait HttpStorage extends TDHttpClientService with LogSupport {

  def read(url: PlazmaUrl, offset: Long, length: Long): Array[Byte] = {
    try {
      debug(s"Downloading ${url.pathPrefix} offset:${offset}, size:${DataSize.succinct(length)}")
      // Use at least 64MB as the buffer size
      val defaultBufferSize = 64 * 1024 * 1024
      // The hint is the larger of length and 64MB: 10MB gives 64MB, while 100MB gives 100MB.
      val bufferSize        = if (length > defaultBufferSize) length else defaultBufferSize
      // Fails before any request, since the hint is passed as an Int.
      if (bufferSize > Int.MaxValue) {
        throw new IllegalStateException(f"Cannot read data longer than 2GB: ${bufferSize}%,d")
      }
      httpClient.s3RangeGet(url.objectUrl, offset, length, bufferSizeHint = bufferSize.toInt).getContent
    } catch {
      // Logs, then rethrows the same exception unchanged.
      case e: Throwable =>
        warn(s"Failed to read ${url}: ${e.getMessage}")
        throw e
    }
  }

  def readStream(url: PlazmaUrl, offset: Long, length: Long): InputStream = {
    try {
      debug(s"Downloading ${url.pathPrefix} offset:${offset}, size:${DataSize.succinct(length)}")
      httpClient.s3RangeGetStream(url.objectUrl, offset, length)
    } catch {
      case e: Throwable =>
        warn(s"Failed to read ${url}: ${e.getMessage}")
        throw e
    }
  }

  def readToFile(url: PlazmaUrl, offset: Long, length: Long, file: File): Long = {
    Retry.withBackOff(10).run {
      IOUtil.withResource(readStream(url, offset, length)) { in =>
        // Replacing the file lets a retry overwrite a partial copy; returns the bytes copied.
        Files.copy(in, file.toPath, StandardCopyOption.REPLACE_EXISTING)
      }
    }
  }

  def readToBuffer(url: PlazmaUrl, offset: Long, length: Long, buf: Array[Byte], bufferOffset: Int): Unit = {
    // buf needs room for length bytes from bufferOffset.
    require(length.isValidInt, s"cannot read ${DataSize.succinct(length)} data. Limit is 2GB")
    Retry.withBackOff(10).run {
      IOUtil.withResource(readStream(url, offset, length)) { in =>
        ByteStreams.readFully(in, buf, bufferOffset, length.toInt)
      }
    }
  }
}
