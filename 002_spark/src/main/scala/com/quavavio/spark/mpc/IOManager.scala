/*
 * Runs blocking storage reads asynchronously: submit wraps each HttpStorage.read call in a Future
 * executed on a fixed pool of 200 threads. That pool lives in a ThreadManager bound through
 * airframe, whose onShutdown hook calls ThreadManager.shutdown to drain it when the session ends.
 */
package com.quavavio.spark.mpc

import java.util.concurrent.{ExecutorService, Executors, TimeUnit}

import com.quavavio.spark.plazma.PlazmaUrl
import wvlet.airframe._
import wvlet.log.LogSupport

case class IORequest(uri: PlazmaUrl, offset: Long, size: Long)

object TDSparkExecutorService {
  /**
   * Both aliases name the same type and differ only in role.
   */
  type TaskThreadPool = ThreadManager
  type IOThreadPool   = ThreadManager
}

class ThreadManager(val name: String, val executor: ExecutorService) extends LogSupport {
  debug(s"Starting ExecutorService: ${name}")

  def shutdown: Unit = {
    debug(s"Shutting down ExecutorService: ${name}")
    executor.shutdown()
    val start         = System.currentTimeMillis()
    val maxWaitMillis = TimeUnit.SECONDS.toMillis(10)
    // Wait for termination, forcing shutdown once the max wait time has passed
    while (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
      // Once more than 10000 ms have passed (say 11000), every further one-second poll calls
      // shutdownNow until termination is reported.
      if (System.currentTimeMillis() - start > maxWaitMillis) {
        warn(s"[${name}] Exceeded max wait time for executor shutdown")
        executor.shutdownNow()
      }
    }
  }
}

/**
  * An object to read the storage data
  */
trait IOManager {
  import TDSparkExecutorService._
  import scala.concurrent._

  // An internal thread pool for processing storage read requests
  private val ioExecutor: ExecutionContextExecutor = {
    // This strict val reads the lazy pool, so the pool is created when the trait initializes.
    ExecutionContext.fromExecutor(ioThreadPool.executor)
  }

  private lazy val ioThreadPool: IOThreadPool =
    bind[ThreadManager](new ThreadManager("IOThreadManager", Executors.newFixedThreadPool(200)))
      .onShutdown { e =>
        e.shutdown
      }

  val httpStorage: HttpStorage = bind[HttpStorage]

  /**
   * Returns at once; an exception from read fails the Future.
   */
  def submit(request: IORequest): Future[Array[Byte]] = {
    Future {
      httpStorage.read(request.uri, request.offset, request.size)
    }(ioExecutor)
  }
}
