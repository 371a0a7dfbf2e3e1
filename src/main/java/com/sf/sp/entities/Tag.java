/*
 * Describes one tag as an id, a name, a selection flag and a custom flag, and lets it pass between
 * Android components as a Parcelable. The first constructor sets presentation equal to the name.
 */
package com.sf.sp.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data modal for tag entry.
 */
public class Tag implements Parcelable {

    public int id;

    public boolean isCustom = false;

    public boolean multiSelection = false;

    /**
     * Name to be displayed in GUI.
     */
    public String presentation;

    /**
     * Short nick name for tag.
     */
    public String name;

    public boolean selected;

    public Tag(int id, String name, boolean selected, boolean userCreated) {
        this.id = id;
        this.name = name;
        this.selected = selected;
        this.presentation = name;
        this.isCustom = userCreated;
    }

    public Tag(Parcel parcel) {
        this.readFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Two tags are equal when both id and custom flag match, so a built-in and a custom tag
        // with the same id differ.
        return (o instanceof Tag) ? (((Tag) o).id == this.id && ((Tag) o).isCustom == this.isCustom) : false;
    }

    @Override
    public String toString() {
        return "id:" + id + " name:" + name + " sel:" + selected + " custom:" + isCustom;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only id, custom flag and name are written, and readFromParcel must read them back in
        // this same order.
        dest.writeInt(id);
        dest.writeByte((byte) (isCustom ? 1 : 0));
        dest.writeString(name);
    }

    public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel source) {
            return new Tag(source);
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };

    private void readFromParcel(final Parcel in) {
        id = in.readInt();
        isCustom = in.readByte() == 1 ? true : false;
        name = in.readString();
        // A tag rebuilt from a parcel always comes back selected, whatever its flag was when it
        // was written.
        selected = true;
    }
}
