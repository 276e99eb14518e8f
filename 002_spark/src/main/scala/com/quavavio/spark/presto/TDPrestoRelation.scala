/*
 * Exposes a Presto query as a Spark relation. newRelation first learns the result schema by
 * running the query wrapped so that it returns no rows. It then builds a relation whose scan runs
 * the full query as a single partition. The dialect maps Presto type names to Spark types while
 * that schema is read.
 */
package com.quavavio.spark.presto

import java.sql.SQLException

import com.quavavio.spark.TDSparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.execution.datasources.jdbc.JdbcUtils
import org.apache.spark.sql.jdbc.JdbcDialect
import org.apache.spark.sql.sources.{BaseRelation, TableScan}
import org.apache.spark.sql.types.{DataType, MetadataBuilder, StructType}
import org.apache.spark.sql.{DataFrame, Row, SQLContext}
import wvlet.airframe.control.Control
import wvlet.log.LogSupport

/**
  * Create a relation for running Presto queries
  */
class TDPrestoRelation(private val td: TDSparkContext,
                       database: String,
                       sql: String,
                       val schema: StructType)(@transient val sqlContext: SQLContext)
  extends BaseRelation with TableScan with LogSupport {

  override def needConversion: Boolean = true

  def df : DataFrame = td.sqlContext.baseRelationToDataFrame(this)

  /**
   * The whole query runs in partition 0, so reading is never split across tasks.
   */
  override def buildScan(): RDD[Row] = {
    new TDPrestoJDBCRDD(
      td = td,
      database = database,
      schema = schema,
      parts = Array(TDPrestoJDBCPartition(0, sql))
    )
  }
}

object TDPrestoRelation extends LogSupport {

  object TDPrestoDialect extends JdbcDialect with LogSupport {
    /**
     * Claims only URLs starting with jdbc:presto.
     */
    override def canHandle(url: String): Boolean = url.startsWith("jdbc:presto")
    /**
     * Ignores the JDBC type code and size, so the type name alone decides; None falls back to
     * Spark's default mapping.
     */
    override def getCatalystType(sqlType: Int, typeName: String, size: Int, md: MetadataBuilder): Option[DataType] = {
      PrestoJDBCTypeParser.parseDataType(typeName)
    }
  }

  def newRelation(td: TDSparkContext, sql: String, database: String): TDPrestoRelation = {
    // For example, sql "select a from x" becomes select * from (select a from x) t where 1=0,
    // which gives column metadata but no rows.
    val sqlForFetchingResultSchema = {
      s"""-- td-spark schema check query
         |select * from (${sql}) t where 1=0""".stripMargin
    }

    try {
      // Nested withResource closes the result set, statement and connection in reverse order, even
      // when reading the schema fails.
      val schema = Control.withResource(td.service.newPrestoJDBCClient(td.overrideConfig).newConnectionFor(database)) { conn =>
        Control.withResource(conn.createStatement()) { stmt =>
          Control.withResource(stmt.executeQuery(sqlForFetchingResultSchema)) { rs =>
            JdbcUtils.getSchema(rs, TDPrestoDialect)
          }
        }
      }
      new TDPrestoRelation(
        td = td,
        database = database,
        sql = sql,
        schema = schema
      )(td.sqlContext)
    }
    catch {
      // Only SQL errors are logged before being rethrown; other failures pass through unlogged.
      case e: SQLException =>
        error(e.getMessage)
        throw e
    }
  }
}
