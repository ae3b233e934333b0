package app.concurrent

/**
 * TLS protocol versions; toString() gives the protocol name SSLSocket takes, e.g. "TLSv1.2".
 */
enum class TLSVersion(private val protocol: String) {
	TLSv1("TLSv1"),
	TLSv1_1("TLSv1.1"),
	TLSv1_2("TLSv1.2"),
	TLSv1_3("TLSv1.3");

	override fun toString(): String = protocol
}
