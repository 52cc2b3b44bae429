/*
 * Lets an event card pass its two user actions, open-or-download and delete, to whoever shows the
 * list, so the card needs no knowledge of how either is done.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.model.LightWeightEvent;

/**
 * Actions of an event card in the directory list: open (or download) the event, delete it.
 */
public interface IEventAction {
  /**
   * @param isDownloaded whether the event is already on the device (open) or not (download)
   */
  void openEvent(@NonNull LightWeightEvent lightWeightEvent, boolean isDownloaded);

  void deleteEvent(@NonNull LightWeightEvent lightWeightEvent);
}
