package com.pelnenix.bearing.client.eventguide.mynotes;

import com.pelnenix.bearing.client.model.CompassItem;

/**
 * Actions the notes list asks its screen to carry out.
 */
public interface IMyNotesAction {
    /** Sends the user to the login page (the notes list needs a signed-in user). */
    void login();

    /** Asks whether the note at the list position should be deleted. */
    void showDeleteConfirmationDialog(CompassItem compassItem, int position);
}
