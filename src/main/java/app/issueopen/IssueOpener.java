/*
 * Opens issues in a reader. openIssueWithPage records the issue as a user issue, then builds and
 * starts a PdfReader.Builder for PDFs; html, epub and other types throw. buildPdfReader picks a
 * local file or an online directory as the source and copies group settings into the builder. It
 * then chooses the start page from cloud bookmarks, saved preferences or the caller, applies
 * preview limits and adds identifying intent extras.
 */
package app.issueopen;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.policies.bookmarks.cloud.BookmarkCloudManager;
import com.obnomex.pdf.PdfReader;

import app.download.Download;
import app.download.StorageProvider;
import app.groups.AboProduct;
import app.groups.AvTemplateDocument;
import app.groups.Group;
import app.groups.Issue;

import java.io.File;

public abstract class IssueOpener {
	
	/**
	 * Adds the issue to the user issues with the flag true, then returns whatever starting its
	 * download reports.
	 */
	public boolean downloadIssue(Issue issue, Object extra) {
		App.get().getUserIssuesManager().addUserIssues(true, issue);
		return issue.getDownload().startDownload();
	}
	
	public boolean openIssue(P4PBaseActivity activity, Issue issue, int rawPage, boolean preview, Object extra1, Object extra2) {
		// pdfPage -1 means there is no explicit PDF page, so the start page chosen by the builder
		// applies.
		return openIssueWithPage(activity, issue, rawPage, preview, extra1, extra2, -1);
	}
	
	public boolean openIssueWithPage(
			P4PBaseActivity activity, 
			Issue issue, 
			int rawPage, 
			boolean preview, 
			Object extra1, 
			Object extra2,
			int pdfPage) {
		App.get().getUserIssuesManager().addUserIssues(false, issue);
		
		if (issue.getType().equals("pdf")) {
			PdfReader.Builder pdfReader = buildPdfReader(activity, issue, rawPage, false, preview);
			
			// Null when a preview is requested for a group with no preview pages, or when no
			// usable local file was found.
			if (pdfReader == null) {
				return false;
			}

			// An explicit pdfPage overrides the builder's start page; for example, pdfPage 5 calls
			// startAtPage(activity, 5).
			if (pdfPage != -1) {
				return pdfReader.startAtPage(activity, pdfPage);
				}

			return pdfReader.start();
		} else if (issue.getType().equals("html")) {
			Group group = issue.getGroup();
			
			// Entered unless this is a preview in a group with zero preview pages. Both branches
			// throw: IllegalStateException here, NullPointerException below.
			if (!preview || group.getGroupProperties().getPreviewPageCount() != 0) {
				StorageProvider sp = App.get().getStorageProvider();
				
				Download dl = preview ? sp.createPreviewDownload(issue) : sp.createDownload(issue);
				dl.getDirectory();

				// there is no html reader to open the issue with
				throw new IllegalStateException("HtmlReader not initialized!");
			}
			
			// preview without demo pages: no reader to open
			throw new NullPointerException();
		} else if (issue.getType().equals("epub")) {
			throw new IllegalArgumentException("You should handle epub opening on the app side! Use P4PEpubLib.");
		} else {
			throw new IllegalArgumentException("Type: " + issue.getType() + " not supported yet");
		}
	}
	
	public final boolean openCurrentIssue(Issue issue, Object extra) {
		// Returns false when there is no current activity. Passing rawPage -1 makes buildPdfReader
		// restore the last read page.
		if (App.get().getCurrentActivity() == null) {
			return false;
		}
		
		return openIssue(App.get().getCurrentActivity(), issue, -1, false, extra, null);
	}
	
	public abstract boolean openAbo(P4PBaseActivity activity, Issue issue, AboProduct product, Object extra1, Object extra2);
	
	public PdfReader.Builder createPdfReader(P4PBaseActivity activity, Issue issue, int rawPage, boolean preview) {
		// contextProvided is false, so a rawPage argument is applied as a plain start page rather
		// than a raw page index.
		return buildPdfReader(activity, issue, rawPage, false, preview);
	}
	
	public PdfReader.Builder buildPdfReader(P4PBaseActivity activity, Issue issue, int rawPage, boolean contextProvided, boolean preview) {
		Group group = issue.getGroup();
		
		AvTemplateDocument tpl = group.getRoot().getTemplate();
		
		// An outdated template only queues a background download; the reader is still built right
		// away.
		if (tpl != null && !tpl.isUpToDate()) {
			tpl.createDownloadTask().enqueue();
		}

		// Checked after the template update, so the refresh is queued even when no preview is
		// possible.
		if (preview && group.getGroupProperties().getPreviewPageCount() == 0) {
			// no demo here
			return null;
		}
		
		StorageProvider sp = App.get().getStorageProvider();
		
		Download dl = preview ? sp.createPreviewDownload(issue) : sp.createDownload(issue);
		
		//support secure download
		boolean isSecureDownload = App.get().getDownloadPolicy().isSecureDownload();
		
		PdfReader.Builder reader = null;
		
		// A local source is used for previews, for issues or groups without online reading, or
		// when offline. Otherwise the reader gets the download directory plus URL templates so
		// pages can be fetched online.
		if (preview || !issue.isOnlineReadable() || !issue.getGroup().getGroupProperties().isOnlineReadingEnabled() || !App.get().getNetworkPolicy().isConnected()) {
			// The first matching file decides. <issueId>.pdf (for example 42.pdf for id 42) opens
			// that single PDF. PagesMap.json opens the whole directory with the online extras. If
			// neither file exists, reader stays null.
			for (File importedFile : dl.getFiles()) {
				if (importedFile.getName().equals(Integer.toString(issue.getId()) + ".pdf")) {
					reader = PdfReader.newBuilder(activity, importedFile);
					break;
				} else if (importedFile.getName().equals("PagesMap.json")) {
					reader = PdfReader.newBuilder(activity, dl.getDirectory());
					reader.getIntent().putExtra("ppdUrlTemplate", issue.getUrlTemplate());
					if (issue.hasAkamaiUrlTemplate()) {
						reader.getIntent().putExtra("ppdAkamaiUrlTemplate", issue.getAkamaiUrlTemplate());
					}
					reader.getIntent().putExtra("ppdSecureDownload", isSecureDownload);
					break;
				}
			}
		} else {
			reader = PdfReader.newBuilder(activity, dl.getDirectory());
			reader.getIntent().putExtra("ppdUrlTemplate", issue.getUrlTemplate());
			if (issue.hasAkamaiUrlTemplate()) {
				reader.getIntent().putExtra("ppdAkamaiUrlTemplate", issue.getAkamaiUrlTemplate());
			}
			reader.getIntent().putExtra("ppdSecureDownload", isSecureDownload);
		}
		
		if (reader == null) {
			return null;
		}
				
		reader.setBookmarksEnabled(issue.getGroup().getGroupProperties().isBookmarksEnabled());
		reader.setSearchEnabled(issue.getGroup().getGroupProperties().isSearchEnabled());
		reader.setTitle(issue.getTitle());
		reader.setSharingEnabled(issue.getGroup().getGroupProperties().isSharingEnabled());
		
		// Open on specific page
		if (rawPage == -1) {
			// rawPage -1 restores the last read position; values below -1 leave the start page
			// unset. Cloud bookmarks supply a raw page index, where a negative value means none.
			if (BookmarkCloudManager.get() != null) {
				// load from cloud bookmarks
				int lastReadPage = BookmarkCloudManager.get().getLastReadRawPageIdx(issue.getId());
				if (lastReadPage >= 0) {
					reader.setStartRawPage(lastReadPage);
				}
			} else {
				// load from local preferences
				int lastReadPage = App.get().getSharedPreferences("pdfReaderLastReadPagePrefs", 4).getInt(Integer.toString(issue.getId()), 0);
				if (lastReadPage >= 0) {
					reader.setStartPage(lastReadPage);
				}
			}
		} else if (rawPage >= 0) {
			// contextProvided decides whether rawPage is treated as a raw page index or as a plain
			// page.
			if (contextProvided) {
				reader.setStartRawPage(rawPage);
			} else {
				reader.setStartPage(rawPage);
			}
		}
		
		if (preview) {
			int previewPages = group.getGroupProperties().getPreviewPageCount();
			
			// Zero already returned null above, so here a positive count limits the preview and a
			// negative count means a preview without limit.
			if (previewPages > 0) {
				reader.setPreviewPageCount(previewPages);
			} else {
				reader.setPreviewWithoutLimit();
			}
		}
		
		// Set shared data
		String groupname = group.getName();
		reader.setGroupName(groupname);
		reader.getIntent().putExtra("PDF_GROUP_ID", issue.getGroupId());
		reader.getIntent().putExtra("PDF_RELEASE_DATE", issue.getReleaseDate().getTime());
		reader.getIntent().putExtra("PDF_ISSUE_ID", issue.getId());
		
		// The template path is added only when a template file exists.
		if (tpl != null && tpl.getFile() != null) {
			reader.getIntent().putExtra("pdfAVCustomTemplatePath", tpl.getFile().getAbsolutePath());
		}
		
		return reader;
	}
}
