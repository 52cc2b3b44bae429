/*
 * Drives the whole app by command rather than by assertion. The static server is started in
 * @BeforeClass so it exists before Robolectric builds the app. launch() then resolves the launcher
 * activity, starts it through Host and reads app.steps one command at a time. After each command
 * it settles, takes the new top activity and calls report(), which draws the screen to a PNG and
 * prints its texts, any dialog and the notifications. The lookup helpers search the shown dialog
 * before the activity window, and text matches climb to a clickable ancestor so that taps reach a
 * real handler.
 */
package com.pelnenix.bearing;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.pelnenix.bearing.client.model.Event;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import stubserver.PushRoutes;
import stubserver.StandInServer;

/**
 * The start: runs the app as its host does. Starts the stand-in server on a loopback port, launches the manifest's
 * launcher activity under Robolectric, prints the screen's visible texts and writes a PNG; then follows the steps in
 * the system property app.steps (comma-separated), printing the screen after each:
 *   tap:NAME       tap the view with id NAME, or else the first visible view whose text (or description) is NAME
 *                  (in the shown dialog first; a list's row as its item), or else the drop-down entry whose text starts
 *                  with NAME, or else choose the shown options menu item with id or title NAME
 *   type:ID=TEXT   type TEXT into the field with id ID (then press the keyboard's action)
 *   back           press back (on the shown dialog first)
 *   wait:MS        let the app run for MS milliseconds
 *   push:TEXT=NX   the stand-in server pushes TEXT (opening nx:// URL NX, "=NX" optional) to the open event's subscribers
 * A tap whose NAME no view has taps the shown notification with that title or text.
 * Not a test (surefire's includes skip it); RunApp (mvn -q test-compile exec:java -Dexec.args="...") runs it.
 * Tests use {@link #settle()} and {@link #visibleTexts(View)} too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AppLauncher {
    /**
     * Screenshot directory, from the app.screenshots property (default target/screenshots);
     * report() creates it on demand before each write.
     */
    private final File dir = new File(System.getProperty("app.screenshots", "target/screenshots"));
    private static StandInServer server;

    /** Before the app is made (Robolectric runs this in its sandbox first), so every URL it builds points at the server. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Integer.getInteger gives 0 when server.port is unset or not a number.
        server = StandInServer.start(Integer.getInteger("server.port", 0));
    }

    /**
     * The single run: one report named 0-start, then one numbered report per command that took
     * effect.
     */
    @Test
    public void launch() throws Exception {
        if (Boolean.getBoolean("app.log")) {
            ShadowLog.stream = System.out;    // the app's log lines, with -Dapp.log=true
        }
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry; Class.forName loads its
        // component class, and asSubclass throws ClassCastException unless that class is an
        // Activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Host.launch(launcher, intent);
        report(activity, "0-start");

        int step = 0;
        // With no app.steps the split yields one empty string, which the empty check skips, so
        // only the start report is made.
        for (String command : System.getProperty("app.steps", "").split(",")) {
            command = command.trim();
            if (command.isEmpty()) {
                continue;
            }
            System.out.println("== " + command);
            // Everything after the first colon, so "type:q=a:b" gives "q=a:b"; a command without a
            // colon, such as back, gets an empty arg.
            String arg = command.contains(":") ? command.substring(command.indexOf(':') + 1) : "";
            if (command.startsWith("tap:")) {
                // The order of attempts is: a view by id or text, then a spinner entry, then an
                // options-menu item, then a notification. The menu item is looked up beforehand
                // but used only when no spinner entry matched.
                View view = find(Host.top(), arg);
                android.view.MenuItem item = view == null ? menuItem(Host.top(), arg) : null;
                if (view != null) {
                    tap(view);
                } else if (chooseInSpinner(Host.top().getWindow().getDecorView(), arg)) {
                    System.out.println("Chose " + arg);
                } else if (item != null) {
                    Host.top().onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
                } else if (!Host.tapNotification(arg)) {
                    System.out.println("No view " + arg);
                    continue;
                }
            } else if (command.startsWith("type:")) {
                // The limit of 2 keeps later '=' signs in the text: "q=a=b" gives id q and text
                // "a=b".
                String[] idAndText = arg.split("=", 2);
                View view = find(Host.top(), idAndText[0]);
                // Also covers a null result, since instanceof is false for null.
                if (!(view instanceof EditText)) {
                    System.out.println("No field " + idAndText[0]);
                    continue;
                }
                ((EditText) view).setText(idAndText[1]);
                ((EditText) view).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
            } else if (command.equals("back") && dialogRoot() != null) {
                org.robolectric.shadows.ShadowDialog.getLatestDialog().onBackPressed();
            } else if (command.equals("back")) {
                Host.top().onBackPressed();
            } else if (command.startsWith("push:")) {
                String[] textAndNx = arg.split("=", 2);
                // The receivers are the subscribers of the currently selected event; without "=NX"
                // the URL argument is null.
                int devices = PushRoutes.running().send(Event.getSelectedEventOid(), textAndNx[0], textAndNx.length > 1 ? textAndNx[1] : null);
                System.out.println("Pushed to " + devices + " device(s)");
            } else if (command.startsWith("wait:")) {
                // A wait is followed by the ordinary settle below as well, so it lasts MS plus
                // app.settleMs in total.
                settle(Long.parseLong(arg));
            }
            settle();
            // The command may have opened or finished activities, so the top one is taken again;
            // null means none are left.
            activity = Host.top();
            if (activity == null) {
                System.out.println("The app closed (no screen left).");
                return;
            }
            // Every run of characters other than letters, digits and '_' becomes one '_': the
            // first step "tap:Sign in" is saved as 1-tap_Sign_in.png.
            report(activity, (++step) + "-" + command.replaceAll("[^A-Za-z0-9_]+", "_"));
        }
    }

    /** Runs the main looper and lets background work and the stand-in server finish, for app.settleMs at least. */
    public static void settle() throws InterruptedException {
        // If app.settleMs is unset, the wait is 1500 ms.
        settle(Long.getLong("app.settleMs", 1500));
    }

    public static void settle(long ms) throws InterruptedException {
        Host.settle(ms);
    }

    /** The view with id or text NAME in the dialog the screen shows, else on the screen. */
    private static View find(Activity activity, String name) {
        // getIdentifier returns 0 when no id resource has this name; then only the text search
        // runs.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View found = null;
        // Arrays.asList accepts the null that dialogRoot() returns when no dialog shows. Because
        // the dialog comes first, a match inside a dialog wins over one on the screen behind it.
        for (View root : java.util.Arrays.asList(dialogRoot(), activity.getWindow().getDecorView())) {
            if (found == null && root != null) {
                // If the id exists but is not in this root, the text search runs in that same root
                // before the next root is tried.
                found = id != 0 && root.findViewById(id) != null ? root.findViewById(id) : findByText(root, name);
            }
        }
        return found;
    }

    /** The window of the dialog shown last, while it shows. */
    private static View dialogRoot() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A latest dialog that is no longer showing yields null, so callers fall back to the
        // activity window.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /** Chooses the entry whose text starts with text in a shown drop-down list (a Spinner), as a person picks it. */
    private static boolean chooseInSpinner(View view, String text) {
        // A hidden view ends the search for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof android.widget.Spinner) {
            android.widget.Spinner spinner = (android.widget.Spinner) view;
            // The adapter is re-read in the loop condition, so a spinner without an adapter is
            // skipped rather than throwing.
            for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
                // Each drop-down row is built fresh (convertView null) and all its visible texts
                // are prefix-checked, so "Mon" would pick a row reading "Monday".
                if (visibleTexts(spinner.getAdapter().getDropDownView(i, null, spinner)).stream().anyMatch(t -> t.startsWith(text))) {
                    spinner.setSelection(i);
                    return true;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (chooseInSpinner(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A row of a list is tapped as the list's item; any other view is clicked. */
    private static void tap(View view) {
        // Walks up the ancestors until one is a direct child of an AdapterView. That child is the
        // row, and performItemClick fires the list's item listener with the row's position and id.
        // Views outside any AdapterView, including RecyclerView rows, get performClick instead.
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        view.performClick();
    }

    /** A shown item of the screen's options menu (the toolbar's overflow) with id or title NAME. */
    private static android.view.MenuItem menuItem(Activity activity, String name) {
        // Null until the activity has created its options menu; the loop condition guards against
        // it.
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        for (int i = 0; menu != null && i < menu.size(); i++) {
            android.view.MenuItem item = menu.getItem(i);
            // Hidden items are skipped. An id of 0 matches no item id, so an unknown name can
            // still match by title.
            if (item.isVisible() && (item.getItemId() == id || name.contentEquals(item.getTitle()))) {
                return item;
            }
        }
        return null;
    }

    /**
     * Package-private so tests can import it statically.
     */
    static View findByText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Because && binds tighter than ||, there are three independent matches: a TextView's
        // text, the hint of an empty EditText, or any view's content description.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || view instanceof EditText && ((EditText) view).length() == 0 && text.contentEquals(((EditText) view).getHint())
                || view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) {
            View clickable = view;
            // Climbs to the nearest clickable ancestor but stops below an AdapterView, so that
            // tap() can still find the row and its list; with no clickable ancestor the matched
            // view itself is returned.
            while (!clickable.isClickable() && clickable.getParent() instanceof View
                    && !(clickable.getParent() instanceof android.widget.AdapterView)) {
                clickable = (View) clickable.getParent();
            }
            return clickable.isClickable() ? clickable : view;
        }
        // Depth-first in child order: the first match found wins.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts a person sees, top to bottom as laid out. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out; the order is that of a depth-first walk of the children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static void dump(View view, String indent) {
        // Views without an id print with only their class name.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getSimpleName() + id + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        // A hidden group prints its own line, marked hidden, but none of its children.
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private void report(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; real pixels come from the class's
        // NATIVE graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        shadowOf(getMainLooper()).idle();   // a slide the drawing ended (a drawer closing) settles, so the texts are the picture's
        System.out.println("Screen " + activity.getClass().getSimpleName() + ":");
        for (String text : visibleTexts(root)) {
            System.out.println("  " + text);
        }
        if (dialogRoot() != null) {
            System.out.println("Dialog: " + visibleTexts(dialogRoot()));
        }
        // mkdirs does nothing when the directory already exists.
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Every notification Host reports is printed as title and text.
        for (StatusBarNotification shown : Host.notifications()) {
            Bundle extras = shown.getNotification().extras;
            System.out.println("Notification: " + extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("Screenshot: " + png.getPath());
        // Only with app.log set: the view tree with ids and the server's request log are also
        // printed.
        if (Boolean.getBoolean("app.log")) {
            dump(root, "  ");
            System.out.println("Server requests: " + server.log);
        }
    }
}
