/*
 * Holds the parts of a session detail screen in a ViewModel, so they outlive configuration changes
 * such as rotation. Each part is a plain field with a getter and setter and no logic, validation
 * or loading of its own. Callers decide when to store and reuse parts. An empty list is a stored
 * result distinct from null. Lists and objects are kept by reference, not copied, so later changes
 * to them by the caller are seen here too.
 */
package com.pelnenix.bearing.client.eventguide.detail.viewmodel;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModel;

import com.pelnenix.bearing.client.model.DetailPhotosModel;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.model.Presenter;
import com.pelnenix.bearing.client.model.SessionDetailMainSection;
import com.pelnenix.bearing.client.model.SessionRow;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.Tag;

import java.util.List;

/**
 * Keeps the sections of a session detail across configuration changes, so a rotated screen
 * rebuilds its list without querying them again. A null section means "not built yet".
 */
public class SessionViewModel extends ViewModel {

    @Nullable
    private SessionDetailMainSection relatedMainData;

    @Nullable
    private ExpandableText descriptionData;

    @Nullable
    private List<Presenter> relatedPresenters;

    @Nullable
    private List<Tag> relatedTags;

    /**
     * Polls and surveys share the Survey type but are stored separately, so each must go to its
     * own setter.
     */
    @Nullable
    private List<Survey> relatedPolls;

    @Nullable
    private List<Survey> relatedSurveys;

    /**
     * Subsessions and related sessions are both SessionRow lists, kept in separate fields that
     * must not be mixed.
     */
    @Nullable
    private List<SessionRow> relatedSubsessions;

    @Nullable
    private List<SessionRow> relatedSessions;

    /**
     * Photos of the session, kept as one model object rather than a list.
     */
    @Nullable
    private DetailPhotosModel relatedPhotos;

    @Nullable
    public SessionDetailMainSection getRelatedMainData() {
        return relatedMainData;
    }

    /**
     * Stores the reference as given. Passing null marks the part as not stored again, and every
     * setter below follows the same rule.
     */
    public void setRelatedMainData(@Nullable SessionDetailMainSection relatedMainData) {
        this.relatedMainData = relatedMainData;
    }

    @Nullable
    public ExpandableText getDescriptionData() {
        return descriptionData;
    }

    public void setDescriptionData(@Nullable ExpandableText descriptionData) {
        this.descriptionData = descriptionData;
    }

    @Nullable
    public List<Presenter> getRelatedPresenters() {
        return relatedPresenters;
    }

    public void setRelatedPresenters(@Nullable List<Presenter> relatedPresenters) {
        this.relatedPresenters = relatedPresenters;
    }

    @Nullable
    public List<Tag> getRelatedTags() {
        return relatedTags;
    }

    public void setRelatedTags(@Nullable List<Tag> relatedTags) {
        this.relatedTags = relatedTags;
    }

    @Nullable
    public List<Survey> getRelatedPolls() {
        return relatedPolls;
    }

    public void setRelatedPolls(@Nullable List<Survey> relatedPolls) {
        this.relatedPolls = relatedPolls;
    }

    @Nullable
    public List<Survey> getRelatedSurveys() {
        return relatedSurveys;
    }

    public void setRelatedSurveys(@Nullable List<Survey> relatedSurveys) {
        this.relatedSurveys = relatedSurveys;
    }

    @Nullable
    public List<SessionRow> getRelatedSubsessions() {
        return relatedSubsessions;
    }

    public void setRelatedSubsessions(@Nullable List<SessionRow> relatedSubsessions) {
        this.relatedSubsessions = relatedSubsessions;
    }

    @Nullable
    public List<SessionRow> getRelatedSessions() {
        return relatedSessions;
    }

    public void setRelatedSessions(@Nullable List<SessionRow> relatedSessions) {
        this.relatedSessions = relatedSessions;
    }

    @Nullable
    public DetailPhotosModel getRelatedPhotos() {
        return relatedPhotos;
    }

    public void setRelatedPhotos(@Nullable DetailPhotosModel relatedPhotos) {
        this.relatedPhotos = relatedPhotos;
    }
}
