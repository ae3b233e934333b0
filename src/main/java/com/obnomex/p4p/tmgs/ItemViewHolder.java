/*
 * Holds the child views of one results row and fills them from a ListItem. The constructor looks
 * up views according to the layout resource id: a date separator, a section separator or a full
 * item row. bind stores the item, reads its delete mark from adapter.fragment, and fills text, the
 * buy mark, the image, the delete controls and the swipe lock, asking TmgsManager's app callback
 * about group names, access and image loading. A tap on the row toggles the delete mark or opens
 * the article or bookmark. The bookmark button toggles the bookmark, and a tap on the delete view
 * or a swipe posts "EV_TMGS_ITEM" for bookmarks. Clicks and swipes read item, so bind must have
 * run first.
 */
package com.obnomex.p4p.tmgs;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventPoster;
import com.obnomex.uilib.SwipeLayout;
import com.obnomex.util.LocalizedDateFormat;

import app.groups.Group;
import app.groups.Issue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.netzindianer.lr.R;

public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, SwipeLayout.SwipeListener {

    /**
     * Set by bind and read by onClick and onSwiped.
     */
    protected ListItem item;
    /**
     * Copied from the fragment in bind; onClick asks the fragment for the opposite of this value.
     */
    protected boolean deleteMarked = false;
    protected TmgsResultsAdapter adapter;
    protected View rootView;
    /**
     * Chosen by layout type in the constructor; stays null for section separators, which never
     * format dates.
     */
    protected SimpleDateFormat dateFormat;
    protected TextView dateText;
    protected TextView subtitleText;
    protected TextView titleText;
    protected TextView groupNameText;
    protected TextView bodyText;
    protected View buyMark;
    protected View bookmarkButton;
    protected View imageContainer;
    protected ImageView image;
    protected View deleteMarkSpacing;
    protected View deleteMark;
    protected SwipeLayout swipeLayout;
    protected View mainView, deleteView;

    /**
     * type is a layout resource id. A view missing from the inflated layout leaves its field null,
     * which is why bind checks each one before use.
     */
    public ItemViewHolder(TmgsResultsAdapter ad, View v, int type) {
        super(v);

        adapter = ad;
        rootView = v;
        // The root view always gets this listener, separators included; onClick filters by item
        // type before acting.
        v.setOnClickListener(this);
        // A date separator needs only the date view, with its own format string.
        if (type == R.layout.p4p_tmgs_item_date_sep) {
            dateFormat = new LocalizedDateFormat(v.getContext().getString(R.string.p4p_tmgs_separator_date_format), Locale.getDefault());
            dateText = (TextView) v.findViewById(R.id.tmgs_item_date_text);
        } else if (type == R.layout.p4p_tmgs_item_section_sep) {
            // nothing to do
        } else {
            // Any layout other than the two separators is treated as a full item row, and every
            // optional child view is looked up.
            dateFormat = new LocalizedDateFormat(v.getContext().getString(R.string.p4p_tmgs_item_date_format), Locale.getDefault());
            dateText = (TextView) v.findViewById(R.id.tmgs_item_date_text);
            subtitleText = (TextView) v.findViewById(R.id.tmgs_item_subtitle_text);
            titleText = (TextView) v.findViewById(R.id.tmgs_item_title_text);
            groupNameText = (TextView) v.findViewById(R.id.tmgs_item_groupname_text);
            bodyText = (TextView) v.findViewById(R.id.tmgs_item_text);
            buyMark = v.findViewById(R.id.tmgs_item_buy_mark);
            bookmarkButton = v.findViewById(R.id.tmgs_item_bookmark_btn);
            if (bookmarkButton != null)
                bookmarkButton.setOnClickListener(this);

            imageContainer = v.findViewById(R.id.p4p_tmgs_item_image_container);
            image = (ImageView) v.findViewById(R.id.p4p_tmgs_item_image);
            deleteMarkSpacing = v.findViewById(R.id.p4p_tmgs_delete_mark_spacing);
            deleteMark = v.findViewById(R.id.p4p_tmgs_delete_mark);
            swipeLayout = (SwipeLayout) v.findViewById(R.id.p4p_tmgs_swipe_layout);
            if (swipeLayout != null)
                swipeLayout.setSwipeListener(this);
            mainView = v.findViewById(R.id.p4p_tmgs_main_view);
            if (mainView != null)
                mainView.setOnClickListener(this);
            deleteView = v.findViewById(R.id.p4p_tmgs_delete_view);
            if (deleteView != null)
                deleteView.setOnClickListener(this);
        }
    }

    /**
     * Posts a delete event for bookmark items that were swiped.
     *
     * @param direction Direction of the swipe
     **/
    @Override
    public void onSwiped(int direction) {
        // The posted payload is the item itself, the same event a tap on the delete view sends.
        // Items without a bookmark ignore the swipe.
        if (item.bookmark != null)
            EventPoster.post("EV_TMGS_ITEM", item);
    }

    /**
     * The formatted date marks bold text with asterisks: "**" closes and "*" opens. The "**"
     * replacement has to run first, or each half of it would become an opening tag. For example,
     * "*12** Mar" becomes "<b>12</b> Mar", and then prefix is appended.
     */
    protected void setDateText(TextView view, Date date, String prefix) {
        String str = dateFormat.format(date);
        str = str.replace("**", "</b>");
        str = str.replace("*", "<b>");
        view.setText(Html.fromHtml(str + prefix), TextView.BufferType.SPANNABLE);
    }

    @Override
    public void onClick(View v) {
        // check item type first
        int ordinal = item.type.ordinal();
        // Items whose type ordinal is 4 through 8 react to no click at all.
        if (ordinal >= 4 && ordinal <= 8)
            return;

        // A tap on the row body works in two modes. In delete mode it toggles the row's mark in
        // the fragment; otherwise it opens the bookmark if the item has one, or else the article.
        if (v == rootView || v == mainView) {
            if (adapter.fragment.isDeleteModeActive()) {
                // The fragment is told the inverse of the mark read at bind time, and the mark
                // view is redrawn to match.
                boolean marked = !deleteMarked;
                adapter.fragment.setItemMarkedForDelete(item, marked);
                if (deleteMark != null) {
                    deleteMark.setActivated(marked);
                    deleteMark.postInvalidate();
                }
            } else {
                if (item.bookmark == null)
                    adapter.fragment.onArticleClicked(item.article);
                else
                    adapter.fragment.onBookmarkClicked(item.bookmark);
            }
        } else if (v == bookmarkButton)
            bookmarkButton.setActivated(item.toggleBookmark());
        else if (v == deleteView && item.bookmark != null)
            EventPoster.post("EV_TMGS_ITEM", item);
    }

    /**
     * The first switch handles only DATE_SEPARATOR, whose date gets no prefix. The second fills
     * the four content types; other types, such as section separators, fill nothing.
     */
    public void bind(ListItem it) {
        item = it;
        // Read before any views are filled, so the delete mark shown below matches the fragment.
        deleteMarked = adapter.fragment.itemMarkedForDelete(item);
        switch (item.type) {
            case DATE_SEPARATOR:
                setDateText(dateText, item.date, "");
                break;
        }

        switch (item.type) {
            case ARTICLE_BOOKMARK:
            case PAGE_BOOKMARK:
            case PAGE_CUT_BOOKMARK:
            case ARTICLE:
                if (dateText != null)
                    setDateText(dateText, item.date, ", ");
                // The issue comes from the article, falling back to the bookmark's issue. Any
                // error while reading it counts as no issue, so the name falls back below.
                if (groupNameText != null) {
                    String str = "";
                    Issue issue = null;
                    try {
                        if (item.article != null)
                            issue = item.article.getIssue();
                        if (issue == null && item.bookmark != null)
                            issue = item.bookmark.issue;
                    } catch (Throwable err) {
                        issue = null;
                    }
                    // The extended name is "group issue" only when it is enabled and the group
                    // name is not empty. The group name must also differ from the issue name,
                    // ignoring case. For example, group "Daily" with issue "Monday" gives "Daily
                    // Monday", while group "Daily" with issue "daily" leaves str empty.
                    if (TmgsManager.get().getAppCallback().showExtendedGroupName() && issue != null) {
                        Group grp = issue.getGroup();
                        String s = grp != null && grp.getName() != null ? grp.getName() : "";
                        if (!s.isEmpty() && !s.equalsIgnoreCase(issue.getName()))
                            str = s + " " + issue.getName();
                    }
                    // The fallback order for a bookmark is its issue, then its item's issue, then
                    // the article's issue. Without a bookmark only the article's issue is tried;
                    // if nothing matches, the text is empty.
                    if (str.isEmpty()) {
                        if (item.bookmark != null) {
                            if (item.bookmark.issue != null)
                                str = item.bookmark.issue.getName();
                            else if (item.bookmark.item != null && item.bookmark.item.getIssue() != null)
                                str = item.bookmark.item.getIssue().getName();
                            else if (item.article != null && item.article.getIssue() != null)
                                str = item.article.getIssue().getName();
                        } else if (item.article != null && item.article.getIssue() != null)
                            str = item.article.getIssue().getName();
                    }
                    groupNameText.setText(str);
                }
                // The title view shows item.subtitle, the subtitle view shows item.url and the
                // body view shows item.category, each parsed as HTML.
                if (titleText != null)
                    titleText.setText(Html.fromHtml(item.subtitle));
                if (subtitleText != null) {
                    // A null or empty url hides the subtitle view with GONE, so it takes no space.
                    if (item.url != null && !item.url.isEmpty()) {
                        subtitleText.setVisibility(View.VISIBLE);
                        subtitleText.setText(Html.fromHtml(item.url));
                    } else
                        subtitleText.setVisibility(View.GONE);
                }
                if (bodyText != null)
                    bodyText.setText(Html.fromHtml(item.category));
                // The document id comes from the bookmark first, then the article; -1 is passed
                // when there is neither. INVISIBLE keeps the buy mark's space, so the layout does
                // not shift between rows.
                if (buyMark != null) {
                    TmgsBaseManager cb = TmgsManager.get().getAppCallback();
                    int id = -1;
                    if (item.bookmark != null)
                        id = item.bookmark.getDocumentId();
                    else if (item.article != null)
                        id = item.article.documentId;
                    if (cb.isIssueAccessible(id))
                        buyMark.setVisibility(View.INVISIBLE);
                    else
                        buyMark.setVisibility(View.VISIBLE);
                }

                if (bookmarkButton != null)
                    bookmarkButton.setActivated(item.isBookmarked());
                if (imageContainer != null && image != null) {
                    // Without an image path the bitmap is cleared as well, so a reused holder does
                    // not keep showing the previous row's image.
                    if (item.getImagePath() == null) {
                        imageContainer.setVisibility(View.GONE);
                        image.setImageBitmap(null);
                    } else {
                        imageContainer.setVisibility(View.VISIBLE);
                        TmgsBaseManager cb = TmgsManager.get().getAppCallback();

                        // The path given to loadImage is the article's issue path if there is one,
                        // else the bookmark's subtitle for bookmark types. ARTICLE items without
                        // an issue pass an empty string.
                        String path = "";
                        if (item.article != null && item.article.getIssue() != null)
                            path = item.article.getIssue().getPath();
                        else {
                            switch (item.type) {
                                case ARTICLE_BOOKMARK:
                                case PAGE_BOOKMARK:
                                case PAGE_CUT_BOOKMARK:
                                    path = item.bookmark.subtitle;
                                    break;
                                case ARTICLE:
                                    if (item.article != null && item.article.getIssue() != null)
                                        path = item.article.getIssue().getPath();
                                    break;
                            }
                        }
                        cb.loadImage(adapter.fragment, item.getImagePath(), path, image);
                    }
                }
                // Delete mode shows the spacing and the mark with the bound state, and hides the
                // bookmark button entirely.
                if (adapter.fragment.isDeleteModeActive()) {
                    if (deleteMarkSpacing != null)
                        deleteMarkSpacing.setVisibility(View.VISIBLE);
                    if (deleteMark != null) {
                        deleteMark.setVisibility(View.VISIBLE);
                        deleteMark.setActivated(deleteMarked);
                    }
                    if (bookmarkButton != null)
                        bookmarkButton.setVisibility(View.GONE);
                } else {
                    if (deleteMarkSpacing != null)
                        deleteMarkSpacing.setVisibility(View.GONE);
                    if (deleteMark != null) {
                        deleteMark.setVisibility(View.GONE);
                    }
                    // Outside delete mode only ARTICLE rows show the bookmark button. Bookmark
                    // rows get INVISIBLE unless the button is already GONE, so a button hidden by
                    // delete mode stays GONE.
                    if (bookmarkButton != null) {
                        if (item.type == ListItem.ItemType.ARTICLE)
                            bookmarkButton.setVisibility(View.VISIBLE);
                        else if (bookmarkButton.getVisibility() != View.GONE)
                            bookmarkButton.setVisibility(View.INVISIBLE);
                    }
                }

                // For bookmark rows, swipe is locked whenever adapter.hasLoaded is true. ARTICLE
                // rows are always locked.
                if (item.type == ListItem.ItemType.ARTICLE_BOOKMARK
                        || item.type == ListItem.ItemType.PAGE_BOOKMARK
                        || item.type == ListItem.ItemType.PAGE_CUT_BOOKMARK) {
                    if (swipeLayout != null)
                        swipeLayout.setSwipeLocked(adapter.hasLoaded);
                } else if (swipeLayout != null)
                    swipeLayout.setSwipeLocked(true);

                break;
        }
    }

}
