/*
 * Builds a chooser intent for e-mailing the user's notes. getSharingIntent puts the event name
 * into the subject and fills the body with buildBody, which joins the notes into plain text.
 */
package com.pelnenix.bearing.client.eventguide.mynotes;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote;
import com.pelnenix.bearing.client.model.Event;

import java.util.List;

/**
 * Builds the e-mail intent exporting the user's notes: one block per note with the name of the
 * item it belongs to and the note text.
 */
public class NotesSharingHelper {

    @NonNull
    public Intent getSharingIntent(@Nullable Event event, @Nullable List<MyNote> notes) {
        String eventName = event != null ? event.getName() : null;
        // A null or empty event name is formatted as an empty string, never as the text "null".
        String subject = ApplicationDelegate.getContext().getString(R.string.my_notes_export_subject,
                TextUtils.isEmpty(eventName) ? "" : eventName);

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type offers the export to apps that handle e-mail messages.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, buildBody(notes));
        return Intent.createChooser(intent, subject);
    }

    @NonNull
    String buildBody(@Nullable List<MyNote> notes) {
        StringBuilder body = new StringBuilder();
        if (notes == null) {
            return "";
        }
        for (MyNote note : notes) {
            if (note == null) {
                continue;
            }
            // Notes are separated by a blank line: e.g. note A with text x, then a nameless note
            // with text y, give "A\nx\n\ny".
            if (body.length() > 0) {
                body.append("\n\n");
            }
            if (!TextUtils.isEmpty(note.getName())) {
                body.append(note.getName()).append('\n');
            }
            // A null message adds nothing, though the separator before it has already been
            // written.
            String text = note.getCompassItem().getMessage();
            body.append(text == null ? "" : text);
        }
        return body.toString();
    }
}
