/*
 * Runs each partition's SQL over a new Presto JDBC connection inside a Spark task, and streams the
 * result set as rows decoded against the given schema. The connection, statement and result set
 * stay open while rows are read. A task completion listener closes them once. If the query itself
 * fails, they are closed at once instead.
 */
package com.quavavio.spark.presto

import com.quavavio.spark.TDSparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.execution.datasources.jdbc.JdbcUtils
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.Row
import org.apache.spark.{Partition, TaskContext}
import wvlet.log.LogSupport

import scala.util.control.NonFatal

private[spark] class TDPrestoJDBCRDD(td: TDSparkContext,
                                     database: String,
                                     schema: StructType,
                                     parts: Array[Partition]) extends RDD[Row](td.sqlContext.sparkContext, Nil)
  with LogSupport {

  private def closeQuietly(c: AutoCloseable): Unit =
    if (c != null) {
      try {
        c.close()
      }
      catch {
        case NonFatal(e) =>
          warn(e)
      }
    }

  override def compute(split: Partition, context: TaskContext): Iterator[Row] = {
    // Makes close() do nothing on a second call.
    var closed = false
    val conn = td.service.newPrestoJDBCClient(td.overrideConfig).newConnectionFor(database)
    val stmt = conn.createStatement()
    // Only TDPrestoJDBCPartition splits are expected; any other kind fails this cast.
    val sql = split.asInstanceOf[TDPrestoJDBCPartition].sql
    info(s"Submit Presto query:\n${sql}")
    val rs = try stmt.executeQuery(sql) catch {
      // A failed query registers no listener, so the statement and connection are closed here.
      case NonFatal(e) =>
        closeQuietly(stmt)
        closeQuietly(conn)
        throw e
    }

    def close() {
      if (closed) return
      closeQuietly(rs)
      closeQuietly(stmt)
      closeQuietly(conn)
      closed = true
    }

    // Rows are read lazily from rs, so closing must wait until the task ends rather than happen
    // before returning.
    context.addTaskCompletionListener[Unit](_ => close())
    JdbcUtils.resultSetToRows(rs, schema)
  }

  /**
   * Partitions are fixed at construction; TDPrestoRelation passes exactly one.
   */
  override protected def getPartitions: Array[Partition] = parts
}
