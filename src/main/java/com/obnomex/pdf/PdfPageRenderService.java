/*
 * Renders one page of a PDF into an image file in a background service. onHandleIntent accepts
 * only the RENDER_PAGE action, passes the extras to renderPage, and broadcasts RENDER_SUCCESS or
 * RENDER_FAILED with the cover file name. renderPage opens the PDF with PDFCore, or reuses the
 * document held in the document field when the path matches. It then sizes the page view to the
 * requested width and height, draws it into a bitmap and compresses that into the cover file.
 * onDestroy puts the held document back into double page mode and then ends the process.
 */
package com.obnomex.pdf;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;

import com.obnomex.events.EventPoster;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PageSource;
import com.obnomex.pdf.engine.PageView;

import java.io.File;
import java.io.FileOutputStream;

public class PdfPageRenderService  extends IntentService
{
	public PdfPageRenderService() {
		super("PageRenderService");
	}
	
	/**
	 * Document kept from the previous render. IntentService handles intents one at a time on one
	 * worker thread, so back-to-back requests for the same path reuse it without reopening.
	 */
	protected PageSource  document=null;
	/**
	 * Format and quality passed to Bitmap.compress, where quality runs from 0 to 100.
	 */
	protected Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
	protected int compressQuality = 80;
 

	/**
	 * Returns true only when the cover file was written. Any missing or invalid extra, a document
	 * that cannot be opened, or a page number out of range gives false.
	 */
	private boolean renderPage(Bundle b)
	{
		File pdfFile = null;
		File coverFile = null;

		final String dirPath=b.getString("dirPath", ""); // get the path to PDF file
		final String coverFn=b.getString("coverFile", ""); // cover file name
		if  (!dirPath.isEmpty())
			pdfFile=new File(dirPath);
		if  (!coverFn.isEmpty())
			coverFile=new File(coverFn);
		
		if ( (pdfFile!=null)&&(coverFile!=null) )
			if  (pdfFile.exists())
			{
            	int rawPageNo = b.getInt("rawPageIndex", -1);
            	if  (rawPageNo<0) return(false);

            	int reqWidth = b.getInt("imageWidth", -1);
            	int reqHeight = b.getInt("imageHeight", -1);
            	// Only the case where both sizes are negative is rejected. A size of 0 passes here
            	// but matches no fit branch below, so the page view keeps its current size.
            	if( (reqWidth<0) && (reqHeight<0) ) return(false);
            	
            	boolean docOpened=false;
            	if  (pdfFile.exists())
            	{
            		boolean sameDoc=false;
            		if  (document!=null)
            			if  (document.getPath().equals(pdfFile.getAbsolutePath()))
            			    sameDoc=true;
            		if  (!sameDoc)
            		{
            			if  (document!=null)
            			{
            				document.getPath();
            				try {document.setDoublePageMode(false);} catch (Throwable e) {};
            			}
            			try
            			{
            				PDFCore core=new PDFCore(pdfFile.getAbsolutePath(), 64);
							docOpened=core.isReady();
            				document=docOpened ? core : null;
            			} catch (Throwable e1) {docOpened=false;}
            				
            		}
            		else
            			docOpened=true;
            	}
            	if  (!docOpened) return(false);
            	
            	if  (rawPageNo>=document.getPageCount()) return(false); // non-existing page number
            	
          		final PageView pageView = document.getPageView(rawPageNo);
          		
          		Rect renderRect = new Rect();
          		if ((reqWidth < 0) && (reqHeight > 0))
          			pageView.fitToHeight(reqHeight);
          		else if ((reqWidth > 0) && (reqHeight < 0))
          			pageView.fitToWidth(reqWidth);
          		else if ((reqWidth > 0) && (reqHeight > 0))
          		{
          			// Example: for a 600 by 800 box, the view is fitted to height 800 and its
          			// width is then checked. If that width came out as 700, fitting to width 600
          			// replaces it, so neither limit is exceeded.
          			pageView.fitToHeight(reqHeight);
          			if  (pageView.getWidth()>reqWidth) pageView.fitToWidth(reqWidth);
          		}
          		
          		renderRect.set(0, 0, pageView.getWidth(), pageView.getHeight());
          		Bitmap bm = Bitmap.createBitmap(renderRect.width(), renderRect.height(), Bitmap.Config.ARGB_8888);
          		if  (bm==null) return(false);
          		
          		boolean result=false;
          		FileOutputStream outf=null;
          		try
          		{
          			document.renderTile(
      					rawPageNo,
      					bm,
      					renderRect.width(),
      					renderRect.height(),
      					renderRect.left,
      					renderRect.top,
      					renderRect.width(),
      					renderRect.height());
          			  
          			  outf=new FileOutputStream(coverFile);
				      result=bm.compress(compressFormat, compressQuality, outf);
          		}
          		catch (Throwable e1) {}
          		// Closed whether compress succeeded, failed or threw.
          		if  (outf!=null) try {outf.close();} catch (Throwable e) {};
          		
          		return(result);
			} else return(false);
    	return(false);
	}

	@Override public void onDestroy()
	{
	    super.onDestroy();
    	if  (document!=null)
    	{
    	    try {document.setDoublePageMode(true);} catch (Throwable e) {};
    	}
	    System.exit(0);
	}
	
    @Override protected void onHandleIntent(Intent workIntent)
    {
    	final Bundle extras = workIntent.getExtras();
    	final String action = workIntent.getAction();
    	if  (action.equals("com.obnomex.pdfPageRenderService.RENDER_PAGE"))
    	 if  (extras!=null)
    	 {
    		 final String coverFileName = extras.getString("coverFile", "");
    		 
    		 boolean success=false;
    		 try
    		 { // any failure while rendering is reported as a failed render
    			 success=renderPage(extras);
    		 } catch (Throwable e1) {success=false;}
    		 
    		 if  (success)
    		 {
    			 EventPoster.sendBroadcastEvent("com.obnomex.pdfPageRenderService.RENDER_SUCCESS", coverFileName);
    			 return;
    		 }
    		 EventPoster.sendBroadcastEvent("com.obnomex.pdfPageRenderService.RENDER_FAILED", coverFileName);
    	 }
    }    
}
