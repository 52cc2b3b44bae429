/*
 * Process-wide holder for the survey and poll session of one event: its oid, plus the respondent
 * id and access token looked up for it from SurveyRespondentAccessToken. initializePollingSDK
 * reloads the session only when the event changes or no token is held, while
 * forceInitializePollingSDK always reloads it. stopPollingSDK clears all three values. Every
 * method is synchronized on the single instance, so readers never see the event of one call mixed
 * with the token of another.
 */
package com.pelnenix.pollingsdk.client;

import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.util.CCLogger;

/**
 * Holds the polling SDK's session: the event whose surveys and polls can be answered and the
 * respondent (id and survey token) answering them. The token comes from
 * {@link SurveyRespondentAccessToken}; without one, surveys cannot be launched.
 */
public final class SurveyPollingInitializer {
    private static final String TAG = "SurveyPollingInitializer";
    private static final SurveyPollingInitializer INSTANCE = new SurveyPollingInitializer();

    private String eventOid;
    private String respondentId;
    private String surveyToken;

    private SurveyPollingInitializer() {
    }

    public static SurveyPollingInitializer getInstance() {
        return INSTANCE;
    }

    /**
     * (Re)starts the SDK for the event with the respondent stored for it, even if it was already
     * running for that event (the token may have changed).
     */
    public synchronized void forceInitializePollingSDK(String eventOid) {
        // A null event oid resets the token and respondent to null as well, which works like
        // stopPollingSDK without the log line.
        this.eventOid = eventOid;
        this.surveyToken = eventOid == null ? null : SurveyRespondentAccessToken.getRespondentAccessTokenForEvent(eventOid);
        this.respondentId = eventOid == null ? null : SurveyRespondentAccessToken.getRespondentIdForEvent(eventOid);
        CCLogger.log(TAG, "forceInitializePollingSDK", "event=" + eventOid + " respondent=" + respondentId);
    }

    /** Initializes for the event unless already running for it. */
    public synchronized void initializePollingSDK(String eventOid) {
        // The session is reloaded when the event is null, when a different event is requested, or
        // when the previous lookup found no token, so a token stored later is still picked up. A
        // repeat call for the same event that already has a token is skipped.
        if (eventOid == null || !eventOid.equals(this.eventOid) || surveyToken == null) {
            forceInitializePollingSDK(eventOid);
        }
    }

    public synchronized void stopPollingSDK() {
        CCLogger.log(TAG, "stopPollingSDK", "event=" + eventOid);
        eventOid = null;
        respondentId = null;
        surveyToken = null;
    }

    public synchronized boolean isInitialized() {
        // This is stricter than the check in initializePollingSDK: an empty token counts as not
        // initialized here.
        return eventOid != null && surveyToken != null && !surveyToken.isEmpty();
    }

    public synchronized String getEventOid() {
        return eventOid;
    }

    public synchronized String getRespondentId() {
        return respondentId;
    }

    public synchronized String getSurveyToken() {
        return surveyToken;
    }
}
