/*
 * Builds and opens the web address where the selected event's survey is answered. buildSurveyUrl
 * first makes the SurveyPollingInitializer singleton current for the event, then adds its
 * respondent id and token to the URL. launchSurvey calls buildSurveyUrl, logs the survey action to
 * analytics, and hands the URL to whichever app can view it.
 */
package com.pelnenix.pollingsdk.client;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

/**
 * Opens a survey or poll for the selected event, as the respondent the polling SDK holds:
 * "&lt;survey respondent url&gt;/&lt;event&gt;/surveys/&lt;survey oid&gt;?respondent_id=..&survey_token=..",
 * optionally for the entity it belongs to (a session). The open is logged as a survey action.
 */
public class SurveyHelper {
    private static final String TAG = "SurveyHelper";

    private final Survey survey;
    private final SyncObject rootEntity;
    private final Context context;

    public SurveyHelper(Survey survey, SyncObject rootEntity, Context context) {
        this.survey = survey;
        this.rootEntity = rootEntity;
        this.context = context;
    }

    /** The URL the survey is answered at, or null without a survey or selected event. */
    public String buildSurveyUrl() {
        String eventOid = Event.getSelectedEventOid();
        // Without a survey oid or a selected event there is no path to build, so callers get null.
        // launchSurvey treats null as nothing to launch.
        if (survey == null || survey.getOid() == null || eventOid == null) {
            return null;
        }
        SurveyPollingInitializer sdk = SurveyPollingInitializer.getInstance();
        // This must run before the respondent id and token are read below, because it switches the
        // shared session to this event. When the session already holds a token for the event, the
        // call changes nothing.
        sdk.initializePollingSDK(eventOid);
        Uri.Builder builder = Uri.parse(CompassUriBuilder.getSurveyRespondentUrl(eventOid)).buildUpon()
                .appendPath("surveys")
                .appendPath(survey.getOid());
        // Empty or missing credentials are left out rather than sent as blank parameters. The page
        // then opens with no respondent named.
        if (sdk.getRespondentId() != null && !sdk.getRespondentId().isEmpty()) {
            builder.appendQueryParameter("respondent_id", sdk.getRespondentId());
        }
        if (sdk.getSurveyToken() != null && !sdk.getSurveyToken().isEmpty()) {
            builder.appendQueryParameter("survey_token", sdk.getSurveyToken());
        }
        // The entity parameters are added only for a root entity that has an oid, and always as a
        // pair: table name and record oid together.
        if (rootEntity != null && rootEntity.getOid() != null) {
            builder.appendQueryParameter("entity_table_name", rootEntity.getTableName());
            builder.appendQueryParameter("entity_record_oid", rootEntity.getOid());
        }
        return builder.build().toString();
    }

    /**
     * Logs the open and shows the survey; false when there is nothing to show or nothing can
     * show it.
     */
    public boolean launchSurvey() {
        String url = buildSurveyUrl();
        if (url == null || context == null) {
            CCLogger.warn(TAG, "launchSurvey", "no survey to launch: " + survey);
            return false;
        }
        // The analytics call has its own catch so that a logging failure never stops the survey
        // from opening.
        try {
            AnalyticsEngine.logEventSurveyAction(Event.getSelectedEvent(), survey,
                    rootEntity != null ? rootEntity.getOid() : null,
                    rootEntity != null ? rootEntity.getTableName() : null);
        } catch (RuntimeException e) {
            CCLogger.warn(TAG, "launchSurvey", "could not log survey action: " + e.getMessage());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context, such as the application context. Without it, startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.survey_cannot_open, Toast.LENGTH_SHORT).show();
            return false;
        }
    }
}
