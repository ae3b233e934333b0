package com.obnomex.p4p.core;

/**
 * The platform's naming rules for the store products of the app data.
 */
public class AppPolicy {
	public static class Defaults {
		/** Products sold through the publisher's SAP shop start with this. */
		public static final String sapSkuPrefix = "SAP.";
		/** Print subscriptions that grant e-paper access start with this. */
		public static final String printAboPrefix = "PrintAbo.";
	}
}
