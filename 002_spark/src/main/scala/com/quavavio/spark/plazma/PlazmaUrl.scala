package com.quavavio.spark.plazma

/**
  * A stored file: its path, the prefix that logs name it by, the URL it is read from, its size in
  * bytes and its record count.
  */
case class PlazmaUrl(path: String, pathPrefix: String, objectUrl: String, size: Long, private val numRecords: Long) {
  def recordCount(): Long = numRecords
}
