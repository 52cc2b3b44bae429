package com.pelnenix.bearing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

import java.util.List;
import java.util.Set;

/**
 * A BroadcastReceiver that handles 'cc://%s/%s/%s/%s' URIs
 */
public class GlobalNavigationReceiver extends BroadcastReceiver {

    private static final String TAG = GlobalNavigationReceiver.class.getSimpleName();


    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        String scheme = intent.getScheme();

        if (Intent.ACTION_VIEW.equals(action) && "cc".equals(scheme)) {
            CCLogger.log(TAG, "onReceive", "opening nx url " + intent.getDataString());

            Uri ccUrl = Uri.parse(intent.getDataString());

            List<String> ccUrlSegments = ccUrl.getPathSegments();

            String appOid = ccUrlSegments.get(0);

            if (!context.getString(R.string.cc_application_oid).equals(appOid)) {
                // URLs addressed to another application are dropped without logging.
                return;
            }

            String eventOid = ccUrlSegments.get(1);
            // Null when the URI has only the application and event segments; that null is still
            // put in the extras below.
            String nx = globalUrlToNxUrl(ccUrl);

            Event event = SyncObject.findFirstByOid(Event.class, eventOid);

            // Events that are not stored locally or not yet downloaded only produce a warning.
            if (event != null && event.isDownloaded()) {
                // Makes this the selected event, which other code such as SyncCounter reads back
                // by its oid.
                Event.setSelectedEvent(event);
                Bundle info = new Bundle();
                info.putParcelable("com.pelnenix.activeEvent", event);
                Intent openNxUrlInEventGuide = new Intent(Intent.ACTION_MAIN);
                openNxUrlInEventGuide.setClass(
                        ApplicationDelegate.getContext(),
                        EventGuideController.class
                );
                openNxUrlInEventGuide.setData(ccUrl);
                // Required because the activity is started from the application context rather
                // than from an Activity.
                openNxUrlInEventGuide.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The bundle's keys are merged into the extras here, and the same bundle is also
                // added whole under the extraData key below; the later activeEvent extra replaces
                // the merged one with the same event.
                openNxUrlInEventGuide.putExtras(info);

                openNxUrlInEventGuide.putExtra(
                        "nx_url_to_open_next",
                        nx
                );
                openNxUrlInEventGuide.putExtra(
                        "eventOid", eventOid
                );
                openNxUrlInEventGuide.putExtra(
                        "com.pelnenix.activeEvent", event
                );
                openNxUrlInEventGuide.putExtra(
                        "com.pelnenix.extraData",
                        info
                );

                ApplicationDelegate.getContext()
                        .startActivity(openNxUrlInEventGuide);
            } else {
                CCLogger.warn(TAG, "openEventUrl", "event is not downloaded. Ignoring navigation.");
            }
        }
    }


    /**
     * Convert a fully qualified cc URL (cc://<host>/<applicationOid>/<eventOid>/<feature>) into
     * an nx url (nx://<feature>)
     *
     * @param ccUri cc:// uri
     *
     * @return a String representing the nx url
     */
    private String globalUrlToNxUrl(final Uri ccUri) {
        // You must have at least one path segment besides the <applicationOid> and <eventOid>
        if (ccUri.getPathSegments().size() < 3) {
            return null;
        }

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("nx");
        builder.authority(ccUri.getLastPathSegment());

        // copy the query parameters.
        Set<String> queryParameterNames = ccUri.getQueryParameterNames();

        for (String param : queryParameterNames) {
            // getQueryParameter returns the first value for a name, so a repeated parameter keeps
            // only its first value.
            builder.appendQueryParameter(param, ccUri.getQueryParameter(param));
        }

        return builder.build().toString();
    }


    /**
     * @param nxUri The nx uri to embed, may be null
     * @param eventOid the event oid of the event where you want to navigate
     *
     * @return a combined uri
     */
    public static Uri generateGlobalNavigationUri(@Nullable Uri nxUri, @NonNull String eventOid) {
        // cc://<host>/<applicationOid>/<eventOid>/<nx authority>

        Uri.Builder builder = new Uri.Builder();

        builder.scheme("cc")
                .authority(ApplicationDelegate.getContext().getString(R.string.cc_online_event_guide))
                .appendPath(ApplicationDelegate.getContext().getString(R.string.cc_application_oid))
                .appendPath(eventOid);


        if (nxUri != null) {
            builder.appendPath(nxUri.getAuthority());

            // copy the query parameters.
            Set<String> queryParameterNames = nxUri.getQueryParameterNames();

            for (String param : queryParameterNames) {
                builder.appendQueryParameter(param, nxUri.getQueryParameter(param));
            }
        }

        return builder.build();
    }
}
