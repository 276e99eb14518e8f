/*
 * Pairs a Spark partition index with the SQL text that partition runs.
 */
package com.quavavio.spark.presto

import org.apache.spark.Partition

case class TDPrestoJDBCPartition(index: Int, sql: String) extends Partition
