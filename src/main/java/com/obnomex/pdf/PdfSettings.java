package com.obnomex.pdf;

/**
 * The activities the PDF reader opens, set once when the app starts (SimplePDF.Builder).
 */
public class PdfSettings {

	public static PdfSettings instance;

	public final Class<?> readerActivity;
	public Class<?> articleActivity;

	public PdfSettings(Class<?> readerActivity) {
		this.readerActivity = readerActivity;
	}
}
