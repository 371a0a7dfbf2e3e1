/*
 * Carries the list's filter and sort choice across a parcel round trip. writeToParcel writes, and
 * the private constructor reads back in the same order, a presence byte with the tag list, then
 * the sort enum's name or null, then a byte for the untried flag.
 */
package com.sf.sp.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * What the position list asks for: the selected tags, the order and whether only untried
 * positions show. Parcelable, so the list keeps it over a restart.
 */
public class QueryOptions implements Parcelable {

    public List<Tag> tags;

    public SortBy sorting;

    public boolean showOnlyUntried = false;

    public QueryOptions() {
    }

    private QueryOptions(Parcel in) {
        // A 0 byte means tags was null, so null comes back as null rather than as an empty list.
        if (in.readByte() == 1) {
            tags = new ArrayList<Tag>();
            in.readTypedList(tags, Tag.CREATOR);
        }
        String sortName = in.readString();
        // The enum travels by name, so valueOf throws on a name that SortBy lacks.
        sorting = (sortName != null) ? SortBy.valueOf(sortName) : null;
        showOnlyUntried = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (tags != null ? 1 : 0));
        if (tags != null) {
            dest.writeTypedList(tags);
        }
        dest.writeString(sorting != null ? sorting.name() : null);
        dest.writeByte((byte) (showOnlyUntried ? 1 : 0));
    }

    @Override
    public String toString() {
        return "tags:" + tags + " sorting:" + sorting + " untried:" + showOnlyUntried;
    }

    public static final Parcelable.Creator<QueryOptions> CREATOR = new Parcelable.Creator<QueryOptions>() {
        @Override
        public QueryOptions createFromParcel(Parcel source) {
            return new QueryOptions(source);
        }

        @Override
        public QueryOptions[] newArray(int size) {
            return new QueryOptions[size];
        }
    };
}
