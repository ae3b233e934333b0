/*
 * Holds the settings that narrow a search: an ownership option, a content type, a date range with
 * the range it began with, and the ids of the selected groups. The no-argument constructor takes
 * its defaults from TmgsManager's app callback. When no manager exists it uses the App's truncated
 * date for both ends and empty or false values elsewhere. Builder edits a copy and hands it out
 * from build(). Equality covers only the option, content type, current dates and groups, and the
 * filter is passed between Android components as a Parcelable.
 */
package com.obnomex.p4p.tmgs;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import app.attrs.DateUtils;
import app.groups.Group;
import com.obnomex.p4p.core.App;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TMGSFilter implements Parcelable {

    // option: 1 all issues, 2 only bought, 3 only downloaded; contentType: 1 all, 2 pdf, 3 html
    protected int option;
    protected int contentType;
    /**
     * The initial dates keep the range the filter was created with, so isModified can compare
     * against it; copies and parcels carry them along.
     */
    protected Date startDate, endDate, initialStartDate, initialEndDate;
    protected SparseBooleanArray groupFilter; // a group id is either present (true) or absent
    protected boolean includeAll;
    /**
     * Read from the app callback at construction, false without a manager; it is only copied and
     * parcelled here.
     */
    protected boolean contentTypeEnabled;
    /**
     * Ids of the groups the app callback reports as searchable, captured once at construction.
     */
    protected ArrayList<Integer> searchableGroupIds;

    protected TMGSFilter() {

        option = 1;
        contentType = 1;
        // Without a manager both dates come from the same truncated date, so the default range
        // covers a single instant.
        startDate = TmgsManager.get() == null ? App.getInstance().getTruncatedDate() : TmgsManager.get().getAppCallback().getMinSearchDate();
        endDate = TmgsManager.get() == null ? App.getInstance().getTruncatedDate() : TmgsManager.get().getAppCallback().getMaxSearchDate();
        // Initial and current dates start as the same objects; the Builder setters assign new Date
        // objects rather than mutating them, and isModified compares by value.
        initialStartDate = startDate;
        initialEndDate = endDate;
        groupFilter = new SparseBooleanArray();
        includeAll = false;
        contentTypeEnabled = TmgsManager.get() == null ? false : TmgsManager.get().getAppCallback().contentTypeFilterEnabled();

        searchableGroupIds = TmgsManager.get() == null ? new ArrayList<>() : Group.toIds(TmgsManager.get().getAppCallback().getSearchableGroups(null));
    }

    /**
     * Creates new Date, SparseBooleanArray and list objects, so a Builder can edit the copy
     * without changing the source filter. Every date in the source must be non-null.
     */
    protected TMGSFilter(TMGSFilter other) {
        option = other.option;
        contentType = other.contentType;
        startDate = new Date(other.startDate.getTime());
        initialStartDate = new Date(other.initialStartDate.getTime());
        endDate = new Date(other.endDate.getTime());
        initialEndDate = new Date(other.initialEndDate.getTime());
        groupFilter = other.groupFilter.clone();
        includeAll = other.includeAll;
        contentTypeEnabled = other.contentTypeEnabled;
        searchableGroupIds = new ArrayList<>(other.searchableGroupIds);
    }

    /**
     * Edits a working filter while original keeps the starting point; the two flags reach the
     * filter's option only when build() runs.
     */
    public static class Builder {

        protected Calendar calendar;

        protected TMGSFilter filter, original;

        protected boolean onlyAccessible, onlyDownloaded;

        public Builder() {
            // Each of the two filters reads its defaults from the app callback separately.
            original = new TMGSFilter();
            filter = new TMGSFilter();
            calendar = DateUtils.createCalendar();
            DateUtils.prepareCalendar(calendar);
        }

        public Builder(TMGSFilter original) {
            // Only the copy is edited, so the passed filter stays unchanged until build() hands
            // out the copy.
            this.original = original;
            this.filter = new TMGSFilter(original);
            calendar = DateUtils.createCalendar();
            DateUtils.prepareCalendar(calendar);
        }


        /**
         * Sets onlyAccessible, which build() turns into option 2 unless onlyDownloaded is also
         * set.
         */
        public Builder setHeadersOnly(boolean headersOnly) {
            this.onlyAccessible = headersOnly;
            return this;
        }

        public Builder setEndDate(Date endDate) {
            this.filter.endDate = DateUtils.normalizeDate(endDate);
            return this;
        }

        /**
         * Selected ids are stored as true and deselected ones are deleted, so the array never
         * holds false; selecting an id twice just overwrites it.
         */
        public Builder setGroupSelected(int id, boolean selected) {
            if (selected) {
                filter.groupFilter.put(id, selected);
            } else {
                filter.groupFilter.delete(id);
            }
            return this;
        }

        /**
         * Same as the id overload, keyed by the group's id.
         */
        public Builder setGroupSelected(Group group, boolean selected) {
            if (selected) {
                filter.groupFilter.put(group.getId(), selected);
            } else {
                filter.groupFilter.delete(group.getId());
            }
            return this;
        }


        public Builder setContentType(int contentType) {
            this.filter.contentType = contentType;
            return this;
        }


        public Builder setStartDate(Date startDate) {
            this.filter.startDate = DateUtils.normalizeDate(startDate);
            return this;
        }


        public Builder clearGroups() {
            filter.groupFilter.clear();
            return this;
        }

        /**
         * Returns the builder's own filter, not a copy, so later setter calls change it too. The
         * option is set from the flags only while it is still 1 (all), and onlyDownloaded wins over
         * onlyAccessible.
         */
        public TMGSFilter build() {
            // For example, if both flags are set and option is 1, option becomes 3; a filter
            // copied with option 2 keeps 2 whatever the flags say.
            if (filter.option == 1) {
                if (onlyDownloaded) {
                    filter.option = 3;
                } else if (onlyAccessible) {
                    filter.option = 2;
                }
            }

            return filter;
        }
    }

    /**
     * Only the dates count here: a filter with changed groups, option or content type still
     * reports unmodified. Date equality compares millisecond times.
     */
    public boolean isModified() {
        return !startDate.equals(initialStartDate) || !endDate.equals(initialEndDate);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TMGSFilter filter = (TMGSFilter) o;

        if (option != filter.option) return false;
        if (contentType != filter.contentType) return false;
        if (!startDate.equals(filter.startDate)) return false;
        if (!endDate.equals(filter.endDate)) return false;
        return groupFilter.equals(filter.groupFilter);
    }

    @Override
    public int hashCode() {
        // XOR of the same five fields that equals compares, so equal filters always hash alike.
        int result = option;
        result ^= contentType;
        result ^= startDate.hashCode();
        result ^= endDate.hashCode();
        result ^= groupFilter.hashCode();
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(option);
        dest.writeInt(contentType);
        dest.writeLong(startDate.getTime());
        dest.writeLong(initialStartDate.getTime());
        dest.writeLong(endDate.getTime());
        dest.writeLong(initialEndDate.getTime());
        dest.writeSparseBooleanArray(groupFilter);
        // The booleans are written boxed with writeValue, and the Parcel constructor reads them
        // back with readValue before unboxing them.
        dest.writeValue(includeAll);
        dest.writeValue(contentTypeEnabled);
        dest.writeSerializable(searchableGroupIds);
    }

    protected TMGSFilter(Parcel in) {
        option = in.readInt();
        contentType = in.readInt();
        startDate = new Date(in.readLong());
        initialStartDate = new Date(in.readLong());
        endDate = new Date(in.readLong());
        initialEndDate = new Date(in.readLong());
        groupFilter = in.readSparseBooleanArray(); // value always true
        includeAll = (boolean) in.readValue(getClass().getClassLoader());
        contentTypeEnabled = (boolean) in.readValue(getClass().getClassLoader());
        // An unchecked cast back to the ArrayList that writeToParcel serialized.
        searchableGroupIds = (ArrayList<Integer>) in.readSerializable();
    }

    public static final Parcelable.Creator<TMGSFilter> CREATOR = new Parcelable.Creator<TMGSFilter>() {
        @Override
        public TMGSFilter createFromParcel(Parcel in) {
            return new TMGSFilter(in);
        }

        @Override
        public TMGSFilter[] newArray(int size) {
            return new TMGSFilter[size];
        }
    };
}
