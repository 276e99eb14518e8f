package com.quavavio.spark

import com.quavavio.spark.presto.{PrestoJDBCClient, PrestoJDBCConfig}
import org.apache.spark.sql.SQLContext
import wvlet.airframe._

/**
  * What the Presto relation needs: the SQLContext on the driver, and the service that makes Presto
  * clients, anew wherever a task runs.
  */
class TDSparkContext(@transient val sqlContext: SQLContext, val overrideConfig: PrestoJDBCConfig) extends Serializable {
  @transient lazy val service: TDSparkService = new TDSparkService
}

class TDSparkService {
  def newPrestoJDBCClient(config: PrestoJDBCConfig): PrestoJDBCClient = {
    val design: Design = newDesign.bind[PrestoJDBCConfig].toInstance(config)
    design.newSessionBuilder.noShutdownHook.build.build[PrestoJDBCClient]
  }
}
