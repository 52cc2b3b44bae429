/*
 * Contract for a push backend: register delivers a token to the callback, and listening can be
 * started or stopped.
 */
package com.pelnenix.bearing.client.notifications.push;

import androidx.annotation.NonNull;

public interface PushProvider {

    public void register(@NonNull PushTokenCallback tokenCallback);

    public void startListening();

    public void stopListening();

    public boolean isRegistered();

    public boolean isPushEnabled();
}
