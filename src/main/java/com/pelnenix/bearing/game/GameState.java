/*
 * Parcelable holder for one flag that says whether a player action should still be registered; it
 * starts as true. The flag is written and read back as a single byte.
 */
package com.pelnenix.bearing.game;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Per-screen game bookkeeping kept across re-creation: whether viewing the screen should still be
 * counted as a player action (it is counted once, not again after a rotation).
 */
public class GameState implements Parcelable {
    /**
     * True until a caller clears it with setRegisterPlayerAction(false).
     */
    private boolean registerPlayerAction = true;

    public GameState() {
    }

    protected GameState(Parcel in) {
        // Reads the byte written by writeToParcel; any nonzero value counts as true.
        registerPlayerAction = in.readByte() != 0;
    }

    public boolean shouldRegisterPlayerAction() {
        return registerPlayerAction;
    }

    public void setRegisterPlayerAction(boolean registerPlayerAction) {
        this.registerPlayerAction = registerPlayerAction;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as 1 or 0; writeToParcel and the Parcel constructor must keep the same order of
        // fields.
        dest.writeByte((byte) (registerPlayerAction ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by Android to rebuild a GameState from a Parcel.
     */
    public static final Creator<GameState> CREATOR = new Creator<GameState>() {
        @Override
        public GameState createFromParcel(Parcel in) {
            return new GameState(in);
        }

        @Override
        public GameState[] newArray(int size) {
            return new GameState[size];
        }
    };
}
