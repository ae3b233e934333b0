/*
 * Models one row of an item list: an article, a bookmark, a separator or a special-layout row,
 * each with its ItemType and a 64-bit id. Article rows get their id from setArticle, while the
 * other constructors derive it from a date or a layout id. Bookmark state is fetched from
 * TmgsManager when it is asked for.
 */
package com.obnomex.p4p.tmgs;

import android.net.Uri;

import java.io.File;
import java.util.Date;
import java.util.List;

import net.netzindianer.lr.R;

public class ListItem
{
	// Für den Typ des Listen-Eintrages
	public static enum ItemType
	{
		ARTICLE,
		ARTICLE_BOOKMARK,
		PAGE_BOOKMARK,
		PAGE_CUT_BOOKMARK,

		DATE_SEPARATOR,
		SECTION_SEPARATOR,

		SPEC_LAYOUT_LOAD_MORE,	// XXX Diese Typen erzeugen Items mit spezielem Layout
		SPEC_LAYOUT_OTHER_RESULTS,
		
		CUSTOM
	}


	/**
	 * Stays Long.MIN_VALUE until setArticle, a separator constructor or a layout constructor
	 * assigns it.
	 */
	protected long id = Long.MIN_VALUE;
	protected ItemType type;

	protected String title;
	protected String subtitle;

	protected String url;
	protected String category;

	protected TmgsContentItem article;
	protected TmgsBookmark bookmark;

	protected Date date;
	protected String sectionTitle;

	protected int idSeed;
	private List<String> tags;

	public ListItem(String title, String subtitle, String url, String category)
	{
		this.title = title;
		this.type = ItemType.ARTICLE;
		this.subtitle = subtitle;
		this.url = url;
		this.category = category;
	}

	public TmgsContentItem getArticle()
	{
		return this.article;
	}

	public TmgsBookmark getBookmark()
	{
		return this.bookmark;
	}

	/**
	 * Lookup order is the first tag, then a bookmark title naming an existing file, then the
	 * bookmark's page label, else null. If the file check throws, the title is returned unchecked.
	 */
	public String getImagePath()
	{
		// XXX Tags
		if (tags != null && !tags.isEmpty())
		{
			return tags.get(0);
		}

		if (bookmark != null)
		{
			if (bookmark.title != null)
			{
				try
				{
					Uri file = Uri.parse(bookmark.title);
					File imgFile = (file != null) ? new File(file.getPath()) : null;

					if (imgFile != null && imgFile.exists()) return bookmark.title;
					else if (bookmark.getPageLabel() != null) return bookmark.getPageLabel();
				}
				catch (Exception e)
				{
					return bookmark.title;
				}
			}
			else if (bookmark.getPageLabel() != null) return bookmark.getPageLabel();
		}

		return null;
	}

	public String getDisplayTitle()
	{
		if (sectionTitle != null) return sectionTitle;

		// Fallback order is the section title, then the bookmark item's section, then the
		// article's section when the article has an issue, else an empty string.
		if (bookmark != null && bookmark.item != null) return bookmark.item.sectionId;

		if (article != null && article.getIssue() != null) return article.sectionId;

		return "";
	}

	public ItemType getType()
	{
		return type;
	}

	public boolean isBookmarked()
	{
		boolean res = false;

		if (type == ItemType.ARTICLE)
		{
			// Refreshes the cached bookmark from TmgsManager on each call, so the answer follows
			// bookmarks changed elsewhere; rows of any type other than ARTICLE and
			// ARTICLE_BOOKMARK always return false.
			bookmark = TmgsManager.get().getBookmark(article);
			res = bookmark != null;
		}
		else if (type == ItemType.ARTICLE_BOOKMARK)
		{
			res = bookmark != null;
		}

		return res;
	}

	public void setArticle(TmgsContentItem article)
	{
		this.article = article;

		// Requires a non-null article and articleId. Set idSeed before this call, since it feeds
		// the upper half of the id.
		this.date = article.releaseDate;

		id = ((long)idSeed) << 32;
		id |= ((long)article.articleId.hashCode());

		// Keeps the low 56 bits and replaces the top byte with a fixed tag; the separator
		// constructors use a different tag.
		id &= 0x00ffffffffffffffL;
		id |= 0xa700000000000000L;  // XXX setzen der Marke für Article-Type (int)
	}

	public void setTags(List<String> tags)
	{
		this.tags = tags;
	}

	/**
	 * Returns true only when the row ends up bookmarked; if removal fails, the old bookmark stays
	 * and true is returned. An ARTICLE_BOOKMARK row always returns false.
	 */
	public boolean toggleBookmark()
	{
		boolean res = false;

		if (type == ItemType.ARTICLE)
		{
			bookmark = TmgsManager.get().getBookmark(article);

			if (bookmark == null)
			{
				res = (this.bookmark = TmgsManager.get().addBookmark(article)) != null;
			}
			else
			{
				if (TmgsManager.get().removeBookmark(bookmark))
				{
					bookmark = null;
				}
				else res = bookmark != null;
			}
		}
		else if (type == ItemType.ARTICLE_BOOKMARK)
		{
			if (bookmark != null)
			{
				if (TmgsManager.get().removeBookmark(bookmark)) bookmark = null;
			}

			res = false;
		}

		return res;
	}

	// Konstruktor für einen Datums-Trenner
	protected ListItem(Date date)
	{
		this.type = ItemType.DATE_SEPARATOR;
		this.date = date;

		long elemIdBase = date.getTime();

		this.id = elemIdBase & 0x00ffffffffffffffL;  // Platz in lower-byt
		this.id = this.id | 0xb700000000000000L; 	// XXX setzen der Marke für Date-Separator (int)
	}

	protected ListItem(Date date, String title)
	{
		this.type = ItemType.SECTION_SEPARATOR;
		this.date = date;
		this.sectionTitle = title;

		long elemIdBase = date.getTime();

		this.id = elemIdBase & 0x00ffffffffffffffL;  // Platz in lower-byt
		this.id = this.id | 0xb700000000000000L;		// XXX setzen der Marke für Date-Separator (int)
}


	/**
	 * Only the two special layouts set a type; any other layout id leaves type null and id at
	 * Long.MIN_VALUE.
	 */
	protected ListItem(long layoutId)
	{
		if (layoutId == R.layout.p4p_tmgs_item_load_more)
		{
			this.type = ItemType.SPEC_LAYOUT_LOAD_MORE;
			// The id follows the creation time in milliseconds.
			this.id = System.currentTimeMillis();
		}
		else if (layoutId == R.layout.p4p_tmgs_item_displaying_other_results)
		{
			this.type = ItemType.SPEC_LAYOUT_OTHER_RESULTS;
			this.id = layoutId;
		}
	}
}
