package com.obnomex.paylib;

/**
 * Settings of the store purchase check: the algorithms of the signature the store puts on each
 * purchase, and the names under which BillingHelper's second check looks the verifier up.
 */
public class PayConfig
{
	public final Crypto CRYPTO = new Crypto();

	public static class Crypto
	  {
		public final String keyAlgorithm = "RSA";
		public final String signatureAlgorithm = "SHA1withRSA";
		public final String signatureClassName = "java.security.Signature";
		public final String keyClassName = "java.security.PublicKey";
		public final String getInstanceMethodName = "getInstance";
		public final String initVerifyMethodName = "initVerify";
		public final String updateMethodName = "update";
		public final String verifyMethodName = "verify";
		public final String byteArrayClassName = "[B";
	  }
}
