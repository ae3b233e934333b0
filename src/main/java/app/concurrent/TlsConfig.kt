package app.concurrent

import app.common.threading.ThreadGroupSize
import java.util.EnumSet
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days

/**
 * Configuration object holding TLS settings and related parameters,
 * such as thread pool sizes, timeouts and retry values.
 */
object TlsConfig {

	/**
	 * The set of TLS versions to be enabled.
	 *
	 *
	 * Defaults to TLS 1.2.
	 *
	 *
	 * @return EnumSet of TLS versions.
	 */
	var tlsVersions: EnumSet<TLSVersion> = EnumSet.of(TLSVersion.TLSv1_2)
		/**
		 * The set itself stays mutable, so holders of this reference can still change its contents
		 * despite the private setter.
		 */
		private set

	/**
	 * The size of the thread pool.
	 *
	 *
	 * Defaults to the large group size defined in [ThreadGroupSize].
	 *
	 *
	 * @return Size of the thread pool.
	 */
	var threadPoolSize: Int = ThreadGroupSize.LargeGroup.size
		/**
		 * Writable only inside this object, so outside callers only read it.
		 */
		private set

	/**
	 * Maximum number of retry attempts.
	 *
	 *
	 * Defaults to 5 attempts.
	 *
	 *
	 * @return Maximum retry attempts.
	 */
	var maxRetries: Int = 5
		/**
		 * This is kept separate from maxAttempts. Both default to 5 and can differ only through
		 * writes inside this object.
		 */
		private set

	/**
	 * Maximum number of attempts.
	 *
	 *
	 * Defaults to 5 attempts.
	 *
	 *
	 * @return Maximum attempts.
	 */
	var maxAttempts: Int = 5
		/**
		 * Only code inside this object can change it. Callers read it.
		 */
		private set

	/**
	 * The timeout for establishing a connection, in milliseconds.
	 *
	 *
	 * Defaults to 40,000 milliseconds (40 seconds).
	 *
	 *
	 * @return Connect timeout in milliseconds.
	 */
	val connectTimeout: Long = 40000

	/**
	 * The timeout for reading a response, in milliseconds.
	 *
	 *
	 * Defaults to 40,000 milliseconds (40 seconds).
	 *
	 *
	 * @return Read timeout in milliseconds.
	 */
	val readTimeout: Long = 40000

	/**
	 * The maximum number of idle connections.
	 *
	 *
	 * Defaults to 30 idle connections.
	 *
	 *
	 * @return Maximum idle connections.
	 */
	val maxIdleConnections: Int = 30

	/**
	 * Defaults to 15; also used as the default thread pool size of [TaskExecutor].
	 */
	val keepAliveSeconds: Int = 15

	/**
	 * Determines if TLS configuration is enabled.
	 *
	 *
	 * Defaults to `true`.
	 *
	 *
	 * @return `true` if TLS is enabled, `false` otherwise.
	 */
	var isEnabled: Boolean = true
		/**
		 * Only code inside this object can turn TLS off. Outside, the flag is read-only.
		 */
		private set

	/**
	 * Time unit for durations in this configuration.
	 *
	 *
	 * Defaults to [TimeUnit.SECONDS].
	 *
	 *
	 * @return Time unit used for durations.
	 */
	val timeUnit: TimeUnit = TimeUnit.SECONDS

	/**
	 * The cache expiration duration.
	 *
	 *
	 * Defaults to 30 days.
	 *
	 *
	 * @return Cache duration.
	 */
	val cacheDuration: Duration = 30.days

	/**
	 * The delay between retry attempts.
	 *
	 *
	 * Defaults to 1000 milliseconds (1 second).
	 *
	 *
	 * @return Delay between retries in milliseconds.
	 */
	val retryDelay: Long = 1000
}
