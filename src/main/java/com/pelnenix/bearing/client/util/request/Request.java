package com.pelnenix.bearing.client.util.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Subclasses should be model objects representing some sort of business logic operation that
 * can be nicely decoupled from the UX operation that triggered it. For example,
 * SessionSchedulingRequest represents a request to modify the scheduling rules for a given
 * session. It can be constructed by a number of UI elements, but is processed by the same
 * business logic, so having a decoupled model class for this is helpful.
 *
 */
public abstract class Request implements Parcelable{

    /**
     * Dialog state is kept with the request so it survives parceling, for example across activity
     * recreation.
     */
    private boolean dialogResponded = false;
    private int dialogResponse = 0;

    /**
     * Subclasses should call this method when the request succeeded.
     */
    public abstract void onRequestSucceeded();

    /**
     * Subclasses should call this method when the request failed.
     */
    public abstract void onRequestFailed();

    /**
     * Subclasses should call this method when the request was canceled by the user
     */
    public abstract void onRequestCancelled();

    public boolean hasDialogResponded() {
        return dialogResponded;
    }

    public int getDialogResponse() {
        return dialogResponse;
    }

    /**
     * Resets to the same state as a newly constructed request.
     */
    public void clearDialogResponse(){
        dialogResponded = false;
        dialogResponse = 0;
    }

    /**
     * Setting any response, including 0, marks the dialog as answered.
     */
    public void setDialogResponse(int buttonPressed) {
        dialogResponse = buttonPressed;
        dialogResponded = true;
    }

    /**
     * Reads must follow the order writeToParcel uses: byte flag first, then the int response.
     */
    protected void readFromParcel(Parcel in) {
        dialogResponded = in.readByte() != 0;
        dialogResponse = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (dialogResponded ? 1 : 0));
        dest.writeInt(dialogResponse);
    }
}
