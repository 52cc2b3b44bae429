/*
 * Keeps two independently loaded photo lists and the callback for a session page. A null list
 * means "not loaded yet", which is kept apart from an empty list. getAllSortedPhotos joins the two
 * lists for display, planner photos first, each sorted by creation date. The setters store copies,
 * so later changes to the caller's list have no effect here.
 */
package com.pelnenix.bearing.client.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionDetailMainCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The photos of a session's detail page: the planner's (from the event database) and the
 * attendees' (fetched from the hub), each kept once loaded.
 */
public class DetailPhotosModel {

    /**
     * null means not loaded; an empty list means loaded with no photos. The isLoaded methods rely
     * on this.
     */
    @Nullable private List<Asset> plannerCreatedPhotos;
    @Nullable private List<Asset> userCreatedPhotos;
    @Nullable private SessionDetailMainCallback sessionDetailMainCallback;

    public DetailPhotosModel() {
    }

    public boolean isPlannerPhotosLoaded() {
        return plannerCreatedPhotos != null;
    }

    public boolean isUserPhotosLoaded() {
        return userCreatedPhotos != null;
    }

    public int plannerPhotosCount() {
        return (plannerCreatedPhotos != null) ? plannerCreatedPhotos.size() : 0;
    }

    public void setPlannerCreatedPhotos(@Nullable List<Asset> photos) {
        // Stores a copy of the given list; passing null marks the photos as not loaded again.
        this.plannerCreatedPhotos = (photos != null) ? new ArrayList<>(photos) : null;
    }

    public void setUserCreatedPhotos(@Nullable List<Asset> photos) {
        this.userCreatedPhotos = (photos != null) ? new ArrayList<>(photos) : null;
    }

    /**
     * Resets to "not loaded", so isUserPhotosLoaded returns false until new photos are set.
     */
    public void clearUserCreatedPhotos() {
        this.userCreatedPhotos = null;
    }

    @Nullable
    public SessionDetailMainCallback getSessionDetailMainCallback() {
        return sessionDetailMainCallback;
    }

    public void setSessionDetailMainCallback(@Nullable SessionDetailMainCallback callback) {
        this.sessionDetailMainCallback = callback;
    }

    /**
     * The planner's photos, then the attendees', each from oldest to newest.
     */
    @NonNull
    public List<Asset> getAllSortedPhotos() {
        // Always returns a new list, empty when neither list is loaded, so callers can change it
        // freely.
        List<Asset> all = new ArrayList<>();
        all.addAll(sorted(plannerCreatedPhotos));
        all.addAll(sorted(userCreatedPhotos));
        return all;
    }

    private static List<Asset> sorted(@Nullable List<Asset> photos) {
        if (photos == null) {
            // A list that is not loaded adds nothing, the same as an empty one.
            return Collections.emptyList();
        }
        // Sorts a copy, so the stored lists keep their original order.
        List<Asset> copy = new ArrayList<>(photos);
        Collections.sort(copy, new Comparator<Asset>() {
            @Override
            public int compare(Asset a, Asset b) {
                Date da = a.getCreatedAt();
                Date db = b.getCreatedAt();
                // Photos without a date sort before dated ones: comparing null with a date gives
                // -1, a date with null gives 1, and two nulls compare equal.
                if (da == null || db == null) {
                    return (da == null) ? ((db == null) ? 0 : -1) : 1;
                }
                // Dated photos go oldest first. Collections.sort is stable, so photos with equal
                // dates keep their loaded order.
                return da.compareTo(db);
            }
        });
        return copy;
    }
}
