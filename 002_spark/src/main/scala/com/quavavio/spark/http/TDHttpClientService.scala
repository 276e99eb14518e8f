package com.quavavio.spark.http

import java.io.{IOException, InputStream}
import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}

import wvlet.airframe._
import wvlet.log.LogSupport

trait TDHttpClientService {
  val httpClient: TDHttpClient = bind[TDHttpClient]
}

case class RangeGetResponse(getContent: Array[Byte])

/**
  * HTTP range GETs. A response with an error status raises an IOException.
  */
class TDHttpClient extends LogSupport {
  private val client = HttpClient.newHttpClient()

  /**
    * The JDK's client sizes its own buffers, so the hint is not needed.
    */
  def s3RangeGet(url: String, offset: Long, length: Long, bufferSizeHint: Int): RangeGetResponse = {
    val in = s3RangeGetStream(url, offset, length)
    try {
      RangeGetResponse(in.readAllBytes())
    } finally {
      in.close()
    }
  }

  def s3RangeGetStream(url: String, offset: Long, length: Long): InputStream = {
    val request = HttpRequest
      .newBuilder(URI.create(url))
      .header("Range", s"bytes=${offset}-${offset + length - 1}")
      .build()
    val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
    if (response.statusCode() >= 400) {
      response.body().close()
      throw new IOException(s"GET ${url} (bytes ${offset}+${length}) failed with status ${response.statusCode()}")
    }
    response.body()
  }
}
