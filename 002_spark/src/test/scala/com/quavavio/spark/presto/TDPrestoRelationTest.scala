/*
 * Starts a PrestoServer and a local SparkSession once for the class and creates and fills the
 * items table in sales. The tests then cover statement execution in another database, a query read
 * as a DataFrame, an SQLException for a missing table, and Presto type-name parsing.
 */
package com.quavavio.spark.presto

import java.sql.SQLException

import com.quavavio.spark.TDSparkContext
import com.quavavio.stubs.PrestoServer
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

/**
 * PER_CLASS lets BeforeAll and AfterAll be instance methods that share these fields.
 */
@TestInstance(Lifecycle.PER_CLASS)
class TDPrestoRelationTest {
  var server: PrestoServer = _
  var spark: SparkSession  = _
  var td: TDSparkContext   = _

  @BeforeAll def start(): Unit = {
    server = new PrestoServer()
    spark = SparkSession.builder().master("local[1]").config("spark.ui.enabled", "false").config("spark.driver.host", "127.0.0.1").getOrCreate()
    td = new TDSparkContext(spark.sqlContext, PrestoJDBCConfig("test-key", server.getHost, server.getPort))
    // The setup client is built from overrideConfig, the same way the tests build theirs.
    val client = td.service.newPrestoJDBCClient(td.overrideConfig)
    client.execute("create table items (id bigint, name varchar, score double, ok boolean)", "sales")
    client.execute("insert into items values (1, 'apple', 1.5, true), (2, 'pear', 2.25, false), (3, null, null, null)", "sales")
  }

  @AfterAll def stop(): Unit = {
    spark.stop()
    server.close()
  }

  @Test def executesStatementsInADatabase(): Unit = {
    val client = td.service.newPrestoJDBCClient(td.overrideConfig)
    client.execute("create table fruits (name varchar)", "inventory")
    client.execute("insert into fruits values ('fig'), ('kiwi')", "inventory")
    // The connection is bound to inventory, so the unqualified name fruits resolves there.
    val conn = client.newConnectionFor("inventory")
    try {
      val rs = conn.createStatement().executeQuery("select count(*) from fruits")
      assertTrue(rs.next())
      assertEquals(2L, rs.getLong(1))
    } finally {
      conn.close()
    }
  }

  @Test def readsQueryAsDataFrame(): Unit = {
    // The window sum spans all rows, 1.5 + 2.25 = 3.75 with the null score skipped, and is
    // repeated on every row.
    val df = TDPrestoRelation.newRelation(td, "select *, sum(score) over () as total from items order by id", "sales").df
    assertEquals(
      StructType(
        Seq(StructField("id", LongType), StructField("name", StringType), StructField("score", DoubleType), StructField("ok", BooleanType),
          StructField("total", DoubleType))
      ),
      StructType(df.schema.map(_.copy(nullable = true, metadata = Metadata.empty)))
    )
    // The nulls in row 3 come through as Row nulls.
    assertEquals(Seq(Row(1L, "apple", 1.5, true, 3.75), Row(2L, "pear", 2.25, false, 3.75), Row(3L, null, null, null, 3.75)), df.collect().toSeq)
  }

  @Test def failsWithSQLException(): Unit = {
    // The failure is raised when newRelation is called, before any action runs on the DataFrame.
    assertThrows(classOf[SQLException], () => TDPrestoRelation.newRelation(td, "select * from missing_table", "sales"))
  }

  @Test def parsesPrestoTypeNames(): Unit = {
    val parsed = Seq("boolean", "tinyint", "smallint", "integer", "bigint", "real", "double", "varchar", "varchar(10)", "char(3)", "varbinary", "date",
      "timestamp(3)", "decimal(12, 4)", "array(array(bigint))", "map(varchar, array(double))", "row(x bigint)", "json", "decimal(1,2,3")
      .map(PrestoJDBCTypeParser.parseDataType)
    // row(x bigint), json and the unclosed decimal(1,2,3 each give None, and every other name maps
    // to the Spark type listed in the same position.
    assertEquals(
      Seq(BooleanType, ByteType, ShortType, IntegerType, LongType, FloatType, DoubleType, StringType, StringType, StringType, BinaryType, DateType,
        TimestampType, DecimalType(12, 4), ArrayType(ArrayType(LongType)), MapType(StringType, ArrayType(DoubleType))).map(Some(_)) ++ Seq(None, None, None),
      parsed
    )
  }
}
