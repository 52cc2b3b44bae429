/*
 * Builds the schedule criteria for the my-schedule list and names schedule_items as its table. The
 * criteria cover the selected event and the selected date, are limited to the logged in user, and
 * leave out invitations in the DECLINED state.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel;

import android.net.Uri;

import androidx.annotation.Keep;

import com.pelnenix.bearing.client.eventguide.schedule.ScheduleCriteriaHelper;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleFilter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;

/**
 * Populates the My Schedule list
 */
@Keep
public class MyScheduleListViewModel extends BaseScheduleListViewModel {

    public MyScheduleListViewModel(Uri contentUri) {
        super(contentUri);
    }

    @Override
    protected ScheduleCriteriaHelper getScheduleCriteriaHelper(String searchTerms, ScheduleFilter scheduleFilter, String dateValue) {
        ScheduleCriteriaHelper.Builder b = new ScheduleCriteriaHelper.Builder();
        b.selectedEvent(Event.getSelectedEvent());
        b.listName("my-schedule");
        // The date is taken from getSelectedDate() rather than from the dateValue argument. The
        // searchTerms and scheduleFilter arguments are not used in the criteria either.
        b.dateValue(getSelectedDate());
        b.ignoreState(ScheduleItemInvitee.State.DECLINED);
        b.onlyLoggedInUser(User.getInstance().getIdent());
        return b.build();
    }

    @Override
    public String getScheduleEntityTableName() {
        return "schedule_items";
    }
}
