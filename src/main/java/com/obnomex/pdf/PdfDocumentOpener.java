/*
 * Builds a DocumentPages for the given file and returns it, or returns null if construction throws
 * anything.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.DocumentPages;

import java.io.File;

public class PdfDocumentOpener 
{

	public PdfDocumentOpener()
	{
		
	}
	
	public DocumentPages openDocument(File pdfDir)
	{
		try
		{
			return(new DocumentPages(pdfDir));
		}
		catch (Throwable e) {}
		
		return(null);
	}
	
}
