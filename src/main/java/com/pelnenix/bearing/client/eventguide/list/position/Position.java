/*
 * Carries an int value and an int type through a Parcel, writing and reading them in the order
 * value, type, then a nested Parcelable.
 */
package com.pelnenix.bearing.client.eventguide.list.position;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder of a list position value and its type.
 */
public class Position implements Parcelable {
    public static final Creator<Position> CREATOR = new Creator<Position>() {
        @Override
        public Position createFromParcel(Parcel in) {
            return new Position(in);
        }

        @Override
        public Position[] newArray(int size) {
            return new Position[size];
        }
    };
    int val;
    int type;
    /**
     * Set only by the Parcel constructor; the int constructor leaves it null, and writeParcelable
     * then writes a null entry.
     */
    private Parcelable parcelable;

    public Position(int val, int type){
        this.val = val;
        this.type = type;
    }

    public Position(Parcel in) {
        val = in.readInt();
        type = in.readInt();
        // Must stay in step with writeToParcel's order, or each field would read another field's
        // bytes.
        parcelable = in.readParcelable(Position.class.getClassLoader());
    }

    public int get() {
        return val;
    }

    public int getType() {
        return type;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(val);
        dest.writeInt(type);
        dest.writeParcelable(parcelable, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
