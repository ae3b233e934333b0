package app.concurrent

import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.util.EnumSet
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Configuration for TLS socket settings.
 * Creates the default trust manager and an SSL socket factory for the given TLS versions.
 */
class TlsSocketConfig(private val tlsVersions: EnumSet<TLSVersion>) {

	/**
	 * Default X.509 trust manager of the platform.
	 */
	lateinit var trustManager: X509TrustManager

	/**
	 * SSL socket factory configured with the enabled TLS protocols.
	 */
	lateinit var socketFactory: SSLSocketFactory

	init {
		try {
			val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
			// A null key store makes the factory use the platform's default trusted certificates.
			trustManagerFactory.init(null as KeyStore?)
			val trustManagers = trustManagerFactory.trustManagers
			// Exactly one X.509 manager is required. Anything else throws, and none of the catches
			// below handle it.
			if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
				throw IllegalStateException("Unexpected default trust managers:${trustManagers.contentToString()}")
			}

			trustManager = trustManagers[0] as X509TrustManager
			socketFactory = TlsSocketFactory(getEnabledProtocols())
		} catch (e: KeyStoreException) {
			// After these errors construction still completes, but the lateinit fields stay unset
			// and reading them throws.
			e.printStackTrace()
		} catch (e: NoSuchAlgorithmException) {
			e.printStackTrace()
		} catch (e: KeyManagementException) {
			e.printStackTrace()
		}
	}

	/**
	 * Returns the TLS protocols to be enabled based on the configured versions.
	 */
	fun getEnabledProtocols(): Array<String?> {
		val toReturn = arrayOfNulls<String>(tlsVersions.size)
		val iterator: Iterator<TLSVersion> = tlsVersions.iterator()

		var i = 0
		while (iterator.hasNext()) {
			// Names come from TLSVersion.toString() in enum order. A one-version set gives a
			// one-element array.
			toReturn[i] = iterator.next().toString()
			i++
		}
		return toReturn
	}
}
