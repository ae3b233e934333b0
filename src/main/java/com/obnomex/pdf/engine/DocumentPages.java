/*
 * Loads the page list of one document folder from its PagesMap.json and keeps one PdfPage per
 * entry, each tied to a per-page PDF and PNG in that folder. PdfPage is an inner class that reads
 * the outer directory, cacheDir and cachedFlags, so the outer constructor must set them before it
 * builds pages. saveThumbnail writes its outcome into the shared cachedFlags array at the page's
 * index. buildPagesMap writes entries with the fields the PdfPage constructor reads.
 */
package com.obnomex.pdf.engine;

import android.graphics.Rect;

import com.obnomex.util.StringUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentPages {
	protected PdfPage[] pages;
	protected int pageCount = 0;
	protected File directory;
	protected File cacheDir;
	protected boolean[] cachedFlags;

    /**
     * Scans by each page's PageNumber, not by array position, and returns null when no page
     * carries that number.
     */
    public PdfPage findPageByNumber(int pageNumber) {
        for (int i = 0; i < pages.length; i++) {
            if (pages[i].getPageNo() == pageNumber) {
                return pages[i];
            }
        }
        
        return null;
    }
	
	public class PdfPage{
		protected File pngFile;
		protected File pdfFile;
		protected int pageNumber;
		protected int index;
		protected String docName;
		protected int []realPageNumbers;
		protected boolean thumbSaved = false;
		protected boolean doublePage;
		protected Rect bounds;
		
		protected PdfPage(int idx, int number) {
			this.index = idx;
			this.pageNumber = number;
		}
		
		public int getPageNo() {

			return pageNumber;
		}


		public PdfPage(int idx, String docName, JSONObject pageJson) throws JSONException {
			this.docName = docName;
			index = idx;
			pageNumber = pageJson.getInt("PageNumber");
			pdfFile = new File(directory, String.format("%1$s.%2$s.pdf", this.docName, pageNumber));	
			pngFile = new File(directory, String.format("Page_%1$s.png", pageNumber));
			
			// This local shadows the field, so the field keeps PageNumber and only realPageNumbers
			// gets the real number; a double page spans two, e.g. RealPageNumber 6 gives {6, 7}.
			int pageNumber = pageJson.getInt("RealPageNumber");
			if(pageJson.getBoolean("DoublePage")){
				doublePage = true;
				realPageNumbers = new int[2];
				realPageNumbers[0] = pageNumber;
				realPageNumbers[1] = pageNumber+1;
			} else{
				doublePage = false;
				realPageNumbers = new int[1];
				realPageNumbers[0] = pageNumber;
			}
			
			String boxString = pageJson.getString("Box");
			// Strips spaces and braces, then splits on commas, so "{{0, 0}, {595,842}}" becomes
			// 0,0,595,842, taken as left, top, right, bottom.
			String[] boxSplit = boxString.replace(" ", "").replace("{", "").replace("}", "").split(",");
			bounds = new Rect(Integer.parseInt(boxSplit[0]), Integer.parseInt(boxSplit[1]), Integer.parseInt(boxSplit[2]), Integer.parseInt(boxSplit[3]));
		}
		
		public int getPageNumber(){
			return pageNumber;
		}
		
		public boolean isThumbSaved(){
			return thumbSaved;
		}
		/**
		 * With the PDF present, an existing PNG is renamed to "<pageNumber-1>.thumb" in the cache
		 * folder and the rename's result is kept, while a missing PNG counts as saved; with the
		 * PDF absent the previous flag stays.
		 */
		public boolean saveThumbnail(){
			if(pdfFile.exists()){
				if(pngFile.exists()){
					thumbSaved = pngFile.renameTo( new File(cacheDir, String.format("%1$s.thumb", pageNumber-1)));
				} else{
					thumbSaved = true;
				}
			}
			cachedFlags[index] = thumbSaved;
			return thumbSaved;
		}
	}
	
	protected DocumentPages() {

	}
	
	
	public PdfPage pageAt(int pos){
		return pages[pos];
	}
	
	
	public int getPageCount(){
		return pageCount;
	}
	
	public boolean[] getCachedFlags() {

		return cachedFlags;
	}
	
	
	/**
	 * Keys must run from "1" to N, where N is the object's key count; a missing key makes
	 * getJSONObject throw. mkdir creates only the last folder level.
	 */
	public DocumentPages(File pdfDirectory) throws JSONException{
		directory = pdfDirectory;
		cacheDir = new File(pdfDirectory, "cache/");
		if(!cacheDir.exists()) cacheDir.mkdir();
		
		String docName = pdfDirectory.getName();
		
		String pagesMapString = StringUtils.readFile(new File(directory, "PagesMap.json"));
		JSONObject pagesMapJson = new JSONObject(pagesMapString);
		pageCount = pagesMapJson.length();
		cachedFlags = new boolean[pageCount];
		
		pages = new PdfPage[pageCount];
		for(int i=0; i<pageCount; i++){
			JSONObject pageJson = pagesMapJson.getJSONObject(Integer.toString(i+1));
			pages[i] = new PdfPage(i, docName, pageJson);
		}
	}
	
/**
 * PageNumber counts views from 1, while RealPageNumber advances by two after a wider-than-tall
 * view, which also gets SecondPageNumber: portrait, landscape, portrait give real numbers 1, 2, 4
 * and SecondPageNumber 3. Any failure is printed and null is returned.
 */
public static JSONObject buildPagesMap(PageView[] pages) {
	
	try {
		JSONObject json = new JSONObject();
		
		int pageIndex = 0;
		int pageNumber = 1;
		for(PageView page : pages) {
			
			boolean doublePage = (page.pageWidth > page.pageHeight);
	
			JSONObject pageJson = new JSONObject();
			pageJson.put("PageNumber", ++pageIndex);
			
			pageJson.put("RealPageNumber", pageNumber ++);
			pageJson.put("DoublePage", doublePage);
			int pageWidth = page.pageWidth;
			int pageHeight = page.pageHeight;
			pageJson.put("Box", "{{0, 0}, {" + pageWidth + "," + pageHeight +"}}");
			
			if(doublePage) pageJson.put("SecondPageNumber", pageNumber ++);
			
			json.put(Integer.toString(pageIndex), pageJson);
			
		}
		
		return json;
			
	} catch (Throwable e) {
		e.printStackTrace();
	}
	
	return null;
}

}
