/*
 * Holds the start and end time, in milliseconds, of an ID3 chapter frame. Chapters sort by start
 * time, and limitEnd can shorten a chapter's end to a known duration.
 */
package com.obnomex.audio.media;

import com.google.android.exoplayer2.metadata.id3.ChapterFrame;
import com.google.android.exoplayer2.metadata.id3.Id3Frame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;

public class Chapter implements Comparable {
	private long startTime;
	private long endTime;

	public Chapter(ChapterFrame chapterFrame) {
		startTime = chapterFrame.startTimeMs;
		endTime = chapterFrame.endTimeMs;

		for (int i = 0; i < chapterFrame.getSubFrameCount(); i++) {
			Id3Frame frame = chapterFrame.getSubFrame(i);
			if (frame instanceof TextInformationFrame) {
				TextInformationFrame textInformationFrame = (TextInformationFrame) frame;
				if(textInformationFrame.id.equals("TIT2")) {

				}
			}
		}
	}

	public long getStart() {
		return startTime;
	}

	/**
	 * Orders by the difference of start times, so an earlier chapter compares as negative; o must
	 * be a Chapter.
	 */
	@Override
	public int compareTo(Object o) {
		Chapter chapter = (Chapter) o;
		return (int) (startTime - chapter.startTime);
	}

	/**
	 * Only ever shortens the end. For example, an end of 90000 with maxDuration 60000 becomes
	 * 60000, while a maxDuration of 120000 leaves it unchanged.
	 */
	public void limitEnd(long maxDuration) {
		if (maxDuration < endTime) {
			endTime = maxDuration;
		}
	}
}
