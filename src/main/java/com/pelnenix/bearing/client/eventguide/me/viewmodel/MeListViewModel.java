/*
 * Builds the ordered list of items in the profile menu from the selected event's features, and
 * keeps three of those items' badge counts current. While the list is built, the positions of the
 * messaging, appointments and contacts items are stored under their badge keys. A local broadcast
 * carrying those keys updates the matching counts and notifies this Observable's observers. The
 * constructor registers the receiver itself. Registering is idempotent, and unregistering allows a
 * later register.
 */
package com.pelnenix.bearing.client.eventguide.me.viewmodel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.ContactsModel;
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation;
import com.pelnenix.bearing.client.eventguide.me.model.MeListItem;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

public class MeListViewModel extends Observable {

    /**
     * Maps each badge key to its item's index in data. The index is stored as data.size() - 1
     * right after the add. For example, with messaging on and appointments hidden, messaging is at
     * 0 and contacts at 1.
     */
    private final HashMap<String, Integer> badgedItemsIndexMap = new HashMap<>();
    private List<MeListItem> data = new ArrayList<>();
    private final Event event;
    /**
     * This is non-null only while registered, and the register and unregister methods use it as
     * their guard.
     */
    private BroadcastReceiver receiver;

    public MeListViewModel(Event event) {
        this.event = event;
        buildData();
        registerBroadcastReceiver();
    }

    public void registerBroadcastReceiver() {
        // Returns early when already registered, so repeated calls never add a second receiver.
        if (receiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.profileBadgesUpdate");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Bundle args = intent.getExtras();
                // A broadcast may carry any subset of the keys. A count changes only when its item
                // exists in this list and the extra is present, so an absent extra leaves the old
                // count.
                if (args != null && data != null) {
                    Integer index = badgedItemsIndexMap.get("messaging_badge");
                    if (index != null && args.containsKey("messaging_badge")) {
                        data.get(index).setBadgeCount(args.getInt("messaging_badge"));
                    }

                    index = badgedItemsIndexMap.get("appointments_badge");
                    if (index != null && args.containsKey("appointments_badge")) {
                        data.get(index).setBadgeCount(args.getInt("appointments_badge"));
                    }

                    index = badgedItemsIndexMap.get("contacts_badge");
                    if (index != null && args.containsKey("contacts_badge")) {
                        data.get(index).setBadgeCount(args.getInt("contacts_badge"));
                    }

                    // setChanged must come first, because Observable ignores notifyObservers
                    // otherwise. Observers are notified even when no key matched.
                    setChanged();
                    notifyObservers();
                }
            }
        };
        // Registering and unregistering both go through the application context's
        // LocalBroadcastManager, so they reach the same instance.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, filter);
    }

    public void unregisterBroadcastReceiver() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
            // Clearing the field lets registerBroadcastReceiver register again later.
            receiver = null;
        }
    }

    /**
     * Returns the live list, whose items the receiver changes in place.
     */
    public List<MeListItem> getData() {
        return data;
    }

    private void buildData() {
        // Without an event, the list stays empty and no badge index is recorded.
        if (event == null) {
            return;
        }

        // Messaging
        if (event.isMessagingEnabled()) {
            addItem(
                    R.string.profile_nav_messages,
                    R.drawable.ic_nav_messages,
                    "nx://inbox",
                    true,
                    PendingNotificationsCount.aggregate());
            // The index is recorded immediately after the add, while size() - 1 still points at
            // this item.
            badgedItemsIndexMap.put("messaging_badge", data.size() - 1);
        }

        // Appointments
        if (NavigationHelper.showMyAppointments(event)) {
            addItem(
                    R.string.profile_nav_appointments,
                    R.drawable.ic_nav_appointments,
                    "nx://sAppointments",
                    true,
                    Invitation.getBadgeCount());
            badgedItemsIndexMap.put("appointments_badge", data.size() - 1);
        }

        // Contacts
        addItem(
                R.string.profile_nav_contacts,
                R.drawable.ic_nav_contacts,
                "nx://contacts",
                true,
                new ContactsModel().getPendingContactsCount()
        );
        // Contacts is added for every event, so its badge key is always present once an event
        // exists.
        badgedItemsIndexMap.put("contacts_badge", data.size() - 1);

        // Notes
        addItem(
                R.string.profile_nav_notes,
                R.drawable.ic_nav_notes,
                "nx://notes",
                false,
                -1
        );

        // travel
        if (NavigationHelper.showMyTravel(event)) {
            addItem(
                    R.string.profile_nav_travel,
                    R.drawable.ic_nav_travel,
                    "nx://travelData",
                    false,
                    -1
            );
        }

        // my badge
        if (AuthenticationHelper.isAuthenticated() && event.featureEnabled(Event.Feature.MY_BADGE)) {
            addItem(
                    R.string.profile_nav_my_badge,
                    R.drawable.ic_nav_my_badge,
                    "nx://myBadge",
                    false,
                    -1
            );
        }

        // switch event
        addItem(
                R.string.profile_nav_switch_event,
                R.drawable.ic_nav_switch_events,
                "nx://eventDirectory",
                false,
                -1
        );

        // settings
        if (NavigationHelper.showSettings(event)) {
            addItem(
                    R.string.settings_menu_settings,
                    R.drawable.ic_nav_settings,
                    "nx://settings",
                    false,
                    -1
            );
        }

    }

    /**
     * Resolves the title string when the list is built, and pairs it with the icon and the url
     * from getUriBuilder. The count is applied only when hasCount is set, so the -1 passed for
     * unbadged items is never stored.
     */
    private void addItem(
            @StringRes int titleResourceId,
            @DrawableRes int iconResourceId,
            String nxUrlPath,
            boolean hasCount,
            int count) {

        CompassUriBuilder compassUriBuilder = getUriBuilder(nxUrlPath);
        MeListItem listItem = new MeListItem(
                ApplicationDelegate.getContext().getResources().getString(titleResourceId),
                iconResourceId,
                compassUriBuilder.toString(),
                hasCount);
        if (hasCount) {
            listItem.setBadgeCount(count);
        }
        data.add(listItem);
    }

    private CompassUriBuilder getUriBuilder(String nxUrlPath) {
        CompassUriBuilder compassUriBuilder = new CompassUriBuilder();
        // The full nx string, scheme included, is set as the encoded path.
        compassUriBuilder._encodedPath(nxUrlPath);
        // Only notes and contacts get query parameters, and every other path is used as given.
        switch (nxUrlPath) {
            case "nx://notes":
                compassUriBuilder.appendQueryParameter(
                        "listName",
                        ApplicationDelegate.getContext().getResources().getString(R.string.side_nav_my_items_my_notes)
                );
                break;
            case "nx://contacts":
                compassUriBuilder.appendQueryParameter(
                        "listName",
                        ApplicationDelegate.getContext().getResources().getString(R.string.side_nav_my_items_my_contacts)
                );
                // Contacts opens on the list of accepted contacts.
                compassUriBuilder.appendQueryParameter(
                        "contactsList", "acceptedContacts"
                );
                break;
        }
        return compassUriBuilder;
    }
}
