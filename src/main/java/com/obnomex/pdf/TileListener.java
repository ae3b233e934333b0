package com.obnomex.pdf;

import java.io.File;

/**
 * Told when a page has been rendered: to a file (outFile) or into the tile cache (outFile null).
 */
public interface TileListener {
	void onPageRendered(File outFile, int errors, int sizeEstimate);
}
