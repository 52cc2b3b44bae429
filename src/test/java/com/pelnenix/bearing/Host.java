/*
 * Robolectric harness that plays the Android system for the app under test. Its entry points,
 * launch, settle and settleUntil, each call attach first, which resets all of the static state
 * whenever Robolectric supplies a new Application. Settling advances the paused main looper in 25
 * ms steps, and after each step pump does one round of system work: it starts requested services,
 * runs job work and push deliveries on per-service single-thread workers, starts requested
 * activities and removes finished ones. The activity stack and its parallel list of request codes
 * always change together, so a finished activity's result goes to the activity below, which then
 * resumes. Settling ends once nothing has happened for 300 ms of looper time and no app thread is
 * busy.
 */
package com.pelnenix.bearing;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.service.notification.StatusBarNotification;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import stubserver.PushRoutes;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.runner.JUnitCore;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host: what Android does for the app and Robolectric leaves to its caller. It binds the services that the app
 * binds, runs the services it starts and the work it enqueues for its job services, and keeps the activity stack
 * (an activity the app starts is created on top; one that finishes is removed, its result handed back). It is the
 * permission dialog (the user allows, unless a test interrupts it) and the notification shade (it lists the shown
 * notifications and taps one).
 */
public final class Host {
    /** Services the app only binds to: Robolectric counts a bind as a start too, but these are not started. */
    private static final List<String> BOUND = List.of(
            "com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService",
            "com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService");

    /** The app's downloads that show their progress, which settling does not wait for. */
    private static final List<String> DOWNLOADS = List.of(
            "com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadTask",
            "com.pelnenix.bearing.client.eventdirectory.event.download.EventBigsyncTask",
            "com.pelnenix.bearing.client.eventguide.map.MapInflateManager");

    /**
     * The Application that the static state was reset for; a different one means a new run.
     */
    private static Application app;
    /**
     * Parallel to requestCodes: index i holds an activity and the request code it was started
     * with, and the two lists are always added to and removed from together.
     */
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * -1 for an activity that expects no result, so finishing it hands nothing back.
     */
    private static final List<Integer> requestCodes = new ArrayList<>();
    /**
     * Keyed by component class name: a service is created on its first start, and every later
     * start reuses it with a new start command.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** One worker per job service, as JobIntentService runs each service's work in order and services side by side. */
    private static final Map<String, ExecutorService> jobs = new HashMap<>();
    /**
     * Counts work handed to the workers that has not finished yet; settle treats any count above
     * zero as busy.
     */
    private static final AtomicInteger jobsRunning = new AtomicInteger();
    /** The device's push token as the app was last told it. */
    private static String deviceToken;
    /** Set: the next permission dialog is interrupted (the app goes to the background) and answers nothing. */
    public static boolean interruptPermissionDialog;

    private Host() {
    }

    /** Resets the host for the application Robolectric made for this run. */
    private static void attach() {
        Application current = RuntimeEnvironment.getApplication();
        // Same Application: nothing is reset, so repeated calls within one run cost nothing.
        if (current == app) {
            return;
        }
        app = current;
        stack.clear();
        requestCodes.clear();
        services.clear();
        // Locked because the app's threads add to this list as they enqueue work.
        synchronized (HostJobScheduler.enqueued) {
            HostJobScheduler.enqueued.clear();
        }
        jobs.clear();
        deviceToken = null;
        // The previous default handler is kept and called after the stack trace is printed, so a
        // crash on a worker thread still reaches it.
        Thread.UncaughtExceptionHandler crash = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.out.println("FATAL EXCEPTION in " + thread.getName());   // as the device's log says it
            e.printStackTrace(System.out);
            if (crash != null) {
                crash.uncaughtException(thread, e);
            }
        });
        // the services it binds run for real: made on the first bind, handed the bind's intent, unbound and destroyed
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /** Starts an activity as the launcher would and settles. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) throws InterruptedException {
        attach();
        // setup takes the activity through create, start and resume before it goes on the stack.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        stack.add(controller);
        requestCodes.add(-1);
        settle();
        return controller.get();
    }

    public static <T extends Activity> T launch(Class<T> cls) throws InterruptedException {
        return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** The activity on top of the stack. */
    public static Activity top() {
        // null on an empty stack, and back on an empty stack then throws.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Presses back on the top activity and settles. */
    public static void back() throws InterruptedException {
        top().onBackPressed();
        settle();
    }

    public static void settle() throws InterruptedException {
        // 1500 ms unless the run sets -Dapp.settleMs.
        settle(Long.getLong("app.settleMs", 1500));
    }

    /**
     * Runs the main looper, the app's services, jobs and activity changes, for ms at least, until all is quiet: nothing
     * ran on the main looper's side and no thread of the app's runs its code (for 30 s of real time at most).
     */
    public static void settle(long ms) throws InterruptedException {
        settle(ms, 30_000);
    }

    private static void settle(long ms, long threadsMs) throws InterruptedException {
        attach();
        // The simulated millisecond of the last step at which anything happened.
        long quietSince = 0;
        // With threadsMs of 0 the deadline has already passed, so app threads are never checked.
        long threadsDeadline = System.nanoTime() + threadsMs * 1_000_000;
        // Keeps stepping until both ms have passed and the last 300 ms were quiet: with ms 1500
        // and a busy step at t = 1400, the loop runs on until t = 1700.
        for (long t = 0; t < ms || t - quietSince < 300; t += 25) {
            // looked at before the last round, so that what a thread hands the main looper as it ends runs in it
            boolean threadBusy = t + 25 >= ms && t + 25 - quietSince >= 300 && System.nanoTime() < threadsDeadline && appThreadBusy();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(25));
            // Ten real milliseconds give background threads time to post to the main looper.
            Thread.sleep(10);
            // A busy pump round, running jobs or a busy app thread restart the quiet window.
            if (pump() || jobsRunning.get() > 0 || threadBusy) {
                quietSince = t;
            }
            // Stops after about two minutes of looper time even if the app is never quiet.
            if (t > 120_000) {
                break;
            }
        }
    }

    /**
     * Whether a thread other than this one runs the app's code (an executor's task, a request or a sync pass, a fact
     * the vendor's analytics posts). A thread that waits in its queue has no such frame, nor has the messaging
     * library's long poll; one that sleeps between passes is idle too. A download that shows its progress (an event's,
     * a map's tiles) is watched, and may be cancelled, as it runs: a test waits for what it asserts of it. The thread
     * that started the run (the start's main, in JUnitCore) waits for it and is not the app's.
     */
    private static boolean appThreadBusy() {
        // A snapshot of every live thread's stack.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] frames = thread.getValue();
            // The calling thread, threads with no frames and threads whose top frame is
            // Thread.sleep do not count.
            if (thread.getKey() == Thread.currentThread() || frames.length == 0
                    || frames[0].getClassName().equals(Thread.class.getName()) && frames[0].getMethodName().equals("sleep")) {
                continue;
            }
            boolean app = false;
            // Frames run from the top of the stack down; a download class or JUnitCore anywhere on
            // the stack rules the thread out, even when app frames lie above it.
            for (StackTraceElement frame : frames) {
                String name = frame.getClassName();
                if (DOWNLOADS.stream().anyMatch(name::startsWith) || name.equals(JUnitCore.class.getName())) {
                    app = false;
                    break;
                }
                // Any frame in the app's packages marks the thread as running app code; a pool
                // thread parked in its queue has none.
                app |= name.startsWith("com.pelnenix.") || name.startsWith("com.cvent.");
            }
            if (app) {
                return true;
            }
        }
        return false;
    }

    /**
     * Settles until the condition holds (or maxMs of real time passed); true when it holds. It looks at the condition
     * while the app's threads work, so that a state they pass through (a download's progress) is seen.
     */
    public static boolean settleUntil(java.util.function.BooleanSupplier condition, long maxMs) throws InterruptedException {
        long deadline = System.nanoTime() + maxMs * 1_000_000;
        while (System.nanoTime() < deadline) {
            // 250 ms of looper time without the thread check, so control comes back while app
            // threads still work and a passing state can be seen.
            settle(250, 0);
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        // One last check after the deadline, so a condition that came true during the final round
        // still counts.
        return condition.getAsBoolean();
    }

    /** One round of what the system would do; true when anything happened. */
    private static boolean pump() {
        boolean busy = false;
        ShadowApplication shadowApp = shadowOf(app);
        // Bound services are skipped, because bindRealServices already runs them; an intent
        // without a component still reaches startService, which only prints.
        for (Intent intent = shadowApp.getNextStartedService(); intent != null; intent = shadowApp.getNextStartedService()) {
            if (intent.getComponent() == null || !BOUND.contains(intent.getComponent().getClassName())) {
                busy = true;
                startService(intent);
            }
        }
        List<Object[]> work;
        // Copied and cleared under the lock, so app threads can enqueue while this round runs;
        // their new work is picked up in the next round.
        synchronized (HostJobScheduler.enqueued) {
            work = new ArrayList<>(HostJobScheduler.enqueued);
            HostJobScheduler.enqueued.clear();
        }
        for (Object[] item : work) {
            busy = true;
            runJob((JobInfo) item[0], (JobWorkItem) item[1]);
        }
        // true when pushes were delivered or a new token was handed over.
        busy |= deliverPushes();
        ShadowActivity.IntentForResult started;
        // Drained one start at a time: each new activity becomes top, so the next call reads the
        // starts that this new activity made.
        while ((started = nextStartedActivity()) != null) {
            busy = true;
            startActivity(started.intent, started.requestCode);
        }
        // Runs from the top down, so removing index i does not shift the indexes still to be
        // visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                busy = true;
                finish(i);
            }
        }
        return busy;
    }

    private static ShadowActivity.IntentForResult nextStartedActivity() {
        Activity top = top();
        // With no activity on top, starts are read from the application, for example those made by
        // a service or a notification tap.
        if (top == null) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            return intent == null ? null : new ShadowActivity.IntentForResult(intent, -1, null);
        }
        ShadowActivity shadow = shadowOf(top);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started != null) {
            // A start for a result also sits in the plain queue; reading it there too keeps the
            // same start from being handled twice.
            shadow.getNextStartedActivity();
        }
        return started;
    }

    private static void startActivity(Intent intent, int requestCode) {
        // Permission requests arrive as an activity start with this action and are answered here
        // instead.
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            allowPermissions(intent, requestCode);
            return;
        }
        Class<? extends Activity> cls;
        try {
            // A start with no component, or with a class this run does not have, is dropped with a
            // message.
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException | NullPointerException e) {
            System.out.println("Host: nothing here handles " + intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                // Every activity is only marked as finishing; the next pump removes them, and the
                // new activity still goes on top.
                stack.get(i).get().finish();
            }
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                // The nearest instance of the class from the top is reused: everything above it is
                // finished and removed, and it gets the intent through newIntent; with no
                // instance, a new one is created below.
                if (stack.get(i).get().getClass() == cls) {
                    for (int j = stack.size() - 1; j > i; j--) {
                        stack.get(j).get().finish();
                        finish(j);
                    }
                    stack.get(i).newIntent(intent);
                    return;
                }
            }
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // Mirrors Android's order: the activity below pauses, the new one is created and resumed,
        // and only then does the one below stop and save its state. Activities already finishing
        // are left alone.
        if (below != null && !below.get().isFinishing()) {
            below.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        if (below != null && !below.get().isFinishing()) {
            below.stop().saveInstanceState(new android.os.Bundle());   // as Android does after onStop (API 28+)
        }
        stack.add(controller);
        requestCodes.add(requestCode);
    }

    /** Removes a finished activity; the one below it gets its result and comes back on top. */
    private static void finish(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        int requestCode = requestCodes.remove(index);
        // After the removal, the index equals the stack size only when the removed activity was on
        // top.
        boolean wasTop = index == stack.size();
        controller.pause();
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            // Only an activity started for a result hands its code and data back, and it does so
            // before the one below resumes, as on a device.
            if (requestCode >= 0) {
                ShadowActivity finished = shadowOf(controller.get());
                shadowOf(below.get()).callOnActivityResult(requestCode, finished.getResultCode(), finished.getResultIntent());
            }
            if (!below.get().isFinishing()) {
                // The activity below restarts and resumes, unless it is finishing too.
                below.restart().resume();
            }
        }
        // The finished activity is stopped and destroyed only after the one below has come back.
        controller.stop().destroy();
    }

    private static void startService(Intent intent) {
        // A missing component gives a null name; Class.forName(null) then throws
        // NullPointerException, which is caught below.
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        try {
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            // Every start passes flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException | NullPointerException e) {
            System.out.println("Host: no service for " + intent);
        }
    }

    /**
     * The device's push channel: pushes the stand-in server sent to this device's token go to the app's
     * messaging service (the one whose intent filter takes com.google.firebase.MESSAGING_EVENT), off the main thread;
     * a token that changed (the instance id was deleted) is handed to it first, as onNewToken.
     */
    private static boolean deliverPushes() {
        PushRoutes pushes = PushRoutes.running();
        // No push routes running means there is nothing to deliver.
        if (pushes == null) {
            return false;
        }
        // The token is read synchronously through the task's result.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // Only a change from a token already known counts as renewed; the first call just records
        // the token.
        boolean renewed = deviceToken != null && !deviceToken.equals(token);
        deviceToken = token;
        List<Map<String, String>> arrived = pushes.take(token);
        if (arrived.isEmpty() && !renewed) {
            return false;
        }
        ResolveInfo info = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        try {
            // A new service instance for each delivery, but it runs on the same per-class
            // single-thread worker that runJob uses, so pushes and jobs for that service run one
            // after another.
            FirebaseMessagingService service = (FirebaseMessagingService) Robolectric.buildService(
                    Class.forName(info.serviceInfo.name).asSubclass(Service.class)).create().get();
            ExecutorService worker = jobs.computeIfAbsent(info.serviceInfo.name, n -> Executors.newSingleThreadExecutor());
            List<Runnable> calls = new ArrayList<>();
            if (renewed) {
                // The new token is queued before the messages, so the app registers it before it
                // handles them.
                calls.add(() -> service.onNewToken(token));
            }
            for (Map<String, String> push : arrived) {
                calls.add(() -> service.onMessageReceived(new RemoteMessage(push)));
            }
            for (Runnable call : calls) {
                jobsRunning.incrementAndGet();
                // Counted as running until the call returns or throws, so settle waits for each
                // delivery.
                worker.execute(() -> {
                    try {
                        call.run();
                    } finally {
                        jobsRunning.decrementAndGet();
                    }
                });
            }
        } catch (ClassNotFoundException | NullPointerException e) {
            System.out.println("Host: no messaging service for " + arrived);
        }
        // true even when the messaging service could not be made, since pushes were taken.
        return true;
    }

    /** The system's permission dialog, started for the top activity's result: the user allows, unless interrupted. */
    private static void allowPermissions(Intent request, int requestCode) {
        if (interruptPermissionDialog) {
            // The interruption applies to one dialog only; empty arrays answer the request the way
            // a cancelled dialog does.
            interruptPermissionDialog = false;
            System.out.println("Host: the permission dialog is interrupted");
            top().onRequestPermissionsResult(requestCode, new String[0], new int[0]);
            return;
        }
        String[] permissions = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        System.out.println("Host: the user allows " + String.join(", ", permissions));
        // Granted in the shadow application, so later permission checks by the app also pass.
        shadowOf(app).grantPermissions(permissions);
        top().onRequestPermissionsResult(requestCode, permissions, new int[permissions.length]);   // all PERMISSION_GRANTED (0)
    }

    /** The notifications the app shows, as the notification shade lists them. */
    public static List<StatusBarNotification> notifications() {
        return List.of(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications());
    }

    /** Taps the shown notification whose title or text is the text, as the shade does: sends its content intent. */
    public static boolean tapNotification(String text) throws PendingIntent.CanceledException {
        // Only the first notification whose title or text matches is tapped; a missing title or
        // text reads as "".
        for (StatusBarNotification shown : notifications()) {
            Notification notification = shown.getNotification();
            if (text.contentEquals(notification.extras.getCharSequence(Notification.EXTRA_TITLE, ""))
                    || text.contentEquals(notification.extras.getCharSequence(Notification.EXTRA_TEXT, ""))) {
                // Sending the content intent leaves any activity start it makes queued for the
                // next settle to pick up.
                notification.contentIntent.send();
                // Removing an auto-cancel notification stands in for the shade, which removes it
                // on a tap.
                if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(shown.getTag(), shown.getId());
                }
                return true;
            }
        }
        return false;
    }

    /** Runs enqueued work as JobScheduler does for a JobIntentService: onHandleWork on a worker thread. */
    private static void runJob(JobInfo job, JobWorkItem work) {
        String name = job.getService().getClassName();
        try {
            Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            Method handle = null;
            // getDeclaredMethod only sees one class, so the search walks up the superclasses until
            // it finds a class that declares onHandleWork.
            for (Class<?> c = service.getClass(); handle == null && c != null; c = c.getSuperclass()) {
                try {
                    handle = c.getDeclaredMethod("onHandleWork", Intent.class);
                } catch (NoSuchMethodException e) {
                    // look in the superclass
                }
            }
            // When no class declares it, handle is null and the NullPointerException this throws
            // is caught below.
            handle.setAccessible(true);
            Method onHandleWork = handle;
            jobsRunning.incrementAndGet();
            // One single-thread worker per service class name, so work for the same service runs
            // in the order it was enqueued.
            jobs.computeIfAbsent(name, n -> Executors.newSingleThreadExecutor()).execute(() -> {
                try {
                    // Work with no item gets an empty Intent; an exception thrown by onHandleWork
                    // arrives wrapped as InvocationTargetException and is printed, so the worker
                    // thread keeps running.
                    onHandleWork.invoke(service, work == null ? new Intent() : work.getIntent());
                } catch (ReflectiveOperationException e) {
                    e.printStackTrace();
                } finally {
                    jobsRunning.decrementAndGet();
                }
            });
        } catch (ClassNotFoundException | NullPointerException e) {
            System.out.println("Host: no job service " + name);
        }
    }
}
