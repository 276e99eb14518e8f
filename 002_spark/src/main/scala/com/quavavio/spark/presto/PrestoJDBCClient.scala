/*
 * Opens Presto JDBC connections: a session-bound provider registers and shares one PrestoDriver
 * and closes it on shutdown, and the client combines it with the config to connect per database,
 * with execute wrapping each SQL string in its own connection and statement.
 */
package com.quavavio.spark.presto

import java.sql.DriverManager
import java.util.Properties

import io.prestosql.jdbc.{PrestoConnection, PrestoDriver}
import wvlet.airframe._
import wvlet.log.LogSupport

case class PrestoJDBCConfig(apikey: String, host: String = "api-presto.quavavio.com", port: Int = 443) {
  /**
   * The database name is appended after td-presto by newConnectionFor.
   */
  def jdbcBaseAddress = s"jdbc:presto://${host}:${port}/td-presto"
}

// Provides the PrestoDriver from the session and closes it when the session shuts down
trait PrestoDriverProvider extends LogSupport {
  private[presto] val driver: PrestoDriver = bind[PrestoDriver] {
    Class.forName("io.prestosql.jdbc.PrestoDriver")
    DriverManager.getDriver("jdbc:presto://").asInstanceOf[PrestoDriver]
  }.onShutdown { d =>
    debug("Closing PrestoDriver")
    d.close()
  }
}

trait PrestoJDBCClient extends LogSupport {

  private val config       = bind[PrestoJDBCConfig]
  /**
   * Lazy, so the provider binding is resolved only at the first connection.
   */
  private lazy val driver  = bind[PrestoDriverProvider].driver

  def newConnection: PrestoConnection = {
    newConnectionFor("information_schema")
  }

  def newConnectionFor(database: String): PrestoConnection = {
    val connectionProperties = new Properties()
    // The API key is sent as the JDBC user.
    connectionProperties.setProperty("user", config.apikey)
    val connectAddress = s"${config.jdbcBaseAddress}/${database}"
    debug(s"Create a new PrestoConnection: ${connectAddress}")
    driver.connect(connectAddress, connectionProperties).asInstanceOf[PrestoConnection]
  }

  def execute(sql: String, database: String = "information_schema"): Unit = {
    import wvlet.airframe.control.Control._
    // withResource closes the statement, then the connection, even when execute throws.
    withResource(newConnectionFor(database)) { conn =>
      withResource(conn.createStatement()) { stmt =>
        stmt.execute(sql)
      }
    }
  }

}
