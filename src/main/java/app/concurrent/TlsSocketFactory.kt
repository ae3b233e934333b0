/*
 * Wraps the socket factory of a TLS SSLContext set up with the default key managers, trust
 * managers and random source, and passes every call on to it. Each socket it creates that is an
 * SSLSocket gets its enabled protocols set to the non-null entries of protocols before being
 * returned. Cipher suites are reported unchanged.
 */
package app.concurrent

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * The platform's default SSL socket factory, with only the given protocols enabled on each socket.
 */
class TlsSocketFactory(private val protocols: Array<String?>) : SSLSocketFactory() {

	private val delegate: SSLSocketFactory = SSLContext.getInstance("TLS").apply { init(null, null, null) }.socketFactory

	private fun enable(socket: Socket): Socket {
		// Null entries are dropped, so an array of "TLSv1.2" and null enables TLSv1.2 alone; a
		// socket that is not an SSLSocket is returned untouched.
		if (socket is SSLSocket) socket.enabledProtocols = protocols.filterNotNull().toTypedArray()
		return socket
	}

	override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

	override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

	override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket = enable(delegate.createSocket(s, host, port, autoClose))

	override fun createSocket(host: String, port: Int): Socket = enable(delegate.createSocket(host, port))

	override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket = enable(delegate.createSocket(host, port, localHost, localPort))

	override fun createSocket(host: InetAddress, port: Int): Socket = enable(delegate.createSocket(host, port))

	override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket = enable(delegate.createSocket(address, port, localAddress, localPort))
}
