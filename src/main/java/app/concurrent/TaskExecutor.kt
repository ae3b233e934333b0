package app.concurrent

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * A utility object for managing a thread pool and executing concurrent tasks.
 *
 *
 * All tasks are submitted to one shared, lazily created executor service.
 */
object TaskExecutor {
	/**
	 * The underlying `ExecutorService`, created on first use by [getExecutor].
	 */
	private var executor: ExecutorService? = null

	/**
	 * The size of the thread pool used when the executor is created.
	 *
	 *
	 * Defaults to the value in TlsConfig.
	 */
	private var threadPoolSize: Int = TlsConfig.keepAliveSeconds

	/**
	 * Executes a given task on the executor.
	 *
	 *
	 * Exceptions thrown while handing the task to the executor are passed to the error handler.
	 *
	 *
	 * @param debug Flag passed to the error handler.
	 * @param loggerTag An optional tag for logging purposes.
	 * @param task The task to execute.
	 */
	fun execute(debug: Boolean, loggerTag: String?, task: Runnable?) {
		// A null tag still gives the handler a label, so error logs always name a source.
		val safeId = loggerTag ?: "Source not provided"
		val errorHandler = LogErrorHandler(debug, safeId)
		synchronized(this) {
			val service = getExecutor()
			try {
				// Exceptions thrown by execute itself, such as a rejection, land in the catch below.
				service.execute(SafeRunnable(task, errorHandler))
			} catch (e: Exception) {
				errorHandler.handleError(e)
			}
		}
	}

	/**
	 * Submits a callable task for execution.
	 *
	 *
	 * This method returns a `Future` representing the pending result of the task.
	 *
	 *
	 * @param callable The task to execute.
	 * @return A `Future` representing the result of the computation.
	 */
	fun submit(callable: Callable<*>): Future<*> {
		// Unlike execute, nothing here catches. A rejection reaches the caller, and task errors
		// surface through the Future.
		return synchronized(this) { getExecutor().submit(callable) }
	}

	/**
	 * Creates the executor if it hasn't been created yet.
	 *
	 *
	 * @return The initialized `ExecutorService`.
	 */
	@Synchronized
	private fun getExecutor(): ExecutorService {
		// Synchronized, so concurrent first calls share one pool instead of each creating their
		// own.
		if (executor == null) {
			// The size is read only here, so setThreadPoolSize affects only a pool not yet
			// created.
			executor = Executors.newScheduledThreadPool(threadPoolSize)
		}
		return executor!!
	}

	/**
	 * Sets the size of the thread pool; values below 2 are ignored.
	 *
	 *
	 * @param size The desired number of threads in the pool.
	 */
	fun setThreadPoolSize(size: Int) {
		// A size of 0 or 1 is dropped silently, and the previous value stays.
		if (size >= 2) {
			threadPoolSize = size
		}
	}

	/**
	 * Shuts down the executor and returns the previous instance.
	 *
	 *
	 * A later task submission creates a new executor.
	 *
	 *
	 * @return The shutdown `ExecutorService`, or null if none was initialized.
	 */
	@Synchronized
	fun shutdown(): ExecutorService? {
		var instance: ExecutorService? = null
		if (executor != null) {
			// Queued tasks still run after shutdown. The next getExecutor call builds a fresh
			// pool.
			executor!!.shutdown()
			instance = executor
			executor = null
		}
		return instance
	}

	/**
	 * Marker interface without members.
	 */
	interface TaskListener
}
