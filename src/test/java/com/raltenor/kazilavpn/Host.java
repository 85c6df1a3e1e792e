/*
 * Tests call launch or click and get back the settled top activity. Each action is followed by
 * run, which alternates idling the main looper with step and waits while io tasks are pending.
 * step drains the recorded activity and service starts and closes finished activities. The
 * constructor swaps the global io scheduler so io work is counted, so a Host must exist before the
 * app makes requests, and stop ends the VPN and the activity stack before the next test.
 */
package com.raltenor.kazilavpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltenor.kazilavpn.activity.SplashActivity;

import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Does Android's part for the app under Robolectric, which only records what the app asks for:
 * opens each activity the app starts, with its intent, pausing the one below and resuming it when
 * the top one finishes; creates the OpenVPN service that the app binds and hands it each start
 * (Robolectric lists binds among the starts too);
 * runs the main looper while the app's requests run on the io threads. Intents for other apps
 * (browser, store, mail, chooser) are only kept in {@code outside}.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> outside = new ArrayList<>();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Daemon threads, so a stuck request can't keep the JVM alive after the run.
     */
    private final ExecutorService ioThreads = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "io");
        thread.setDaemon(true);
        return thread;
    });
    /** Tasks given to the io threads and not yet finished. */
    private final AtomicInteger ioTasks = new AtomicInteger();
    /**
     * One service for the whole Host: every bind and start reaches this instance.
     */
    private final OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();
    /**
     * Grows with each start, so onStartCommand sees distinct start ids.
     */
    private int startId;

    public Host() {
        // Every io task is counted before it is queued and uncounted in finally, so run sees work
        // in flight even when a task throws; the handler is global to RxJava, so each new Host
        // replaces the previous one's.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(task -> {
            ioTasks.incrementAndGet();
            ioThreads.execute(() -> {
                try {
                    task.run();
                } finally {
                    ioTasks.decrementAndGet();
                }
            });
        }));
        // Any bindService to OpenVPNService gets this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), service.onBind(null));
    }

    /** Starts the app from its launcher activity and runs it until it waits for the user. */
    public Activity launch() {
        open(new Intent(app, SplashActivity.class));
        return run();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Clicks a view of the top activity, then runs the app until it waits for the user. */
    public Activity click(int id) {
        top().findViewById(id).performClick();
        return run();
    }

    /** Clicks a button of the dialog that is showing, then runs the app. */
    public Activity clickDialog(int whichButton) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(whichButton).performClick();
        return run();
    }

    public Activity run() {
        // Gives up after 30 s and returns whatever is on top, so a hung request can't hang the
        // run.
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            // Idling first delivers queued main-thread work, including io results posted back by
            // observeOn, before step looks for new starts.
            shadowOf(Looper.getMainLooper()).idle();
            if (step()) {
                continue;
            }
            if (ioTasks.get() > 0) {
                sleep();
            } else if (shadowOf(Looper.getMainLooper()).isIdle()) {
                // For example, a click that sends a request loops like this: idle, step finds
                // nothing, an io task is pending so it sleeps; then the answer posts back, idle
                // delivers it, step opens any activity it started, and a pass with nothing left
                // ends the loop.
                break;
            }
        }
        return top();
    }

    /** Stops the VPN through the service and closes every activity, as a process end would. */
    public void stop() throws RemoteException {
        // Idling afterwards delivers main-thread work the stop posted before the activities close.
        IOpenVPNServiceInternal.Stub.asInterface(service.onBind(null)).stopVPN(false);
        shadowOf(Looper.getMainLooper()).idle();
        if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        while (!stack.isEmpty()) {
            stack.pop().destroy();
        }
    }

    private boolean step() {
        boolean acted = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            acted = true;
            if (intent.getComponent() == null) {
                outside.add(intent);
            } else {
                open(intent);
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            acted = true;
            service.onStartCommand(intent, 0, ++startId);
        }
        // Iterates over a copy because finished controllers are removed from the stack inside the
        // loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            if (controller.get().isFinishing()) {
                acted = true;
                boolean wasTop = controller == stack.peek();
                // Only the top activity is resumed, so only it needs pausing and stopping; lower
                // ones were stopped when covered.
                if (wasTop) {
                    controller.pause().stop();
                }
                controller.destroy();
                stack.remove(controller);
                if (wasTop && !stack.isEmpty()) {
                    // The newly exposed activity goes through restart and resume, as a stopped
                    // activity does when it comes back.
                    stack.peek().restart().resume();
                }
            }
        }
        return acted;
    }

    private void open(Intent intent) {
        if (!stack.isEmpty()) {
            // The covered activity is paused and stopped before the new one is created; with
            // FLAG_ACTIVITY_CLEAR_TASK every older activity is then destroyed, so the new one
            // starts alone.
            stack.peek().pause().stop();
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                stack.pop().destroy();
            }
        }
        try {
            // The component names an app class, loaded by name; setup creates, starts and resumes
            // it with the intent.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stack.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The top activity's name and the texts on screen, with the dialog that is showing. */
    public String screen() {
        // top() must not be null, so call this only after launch.
        StringBuilder out = new StringBuilder("Screen: " + top().getClass().getSimpleName() + "\n");
        texts(top().getWindow().getDecorView(), out);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field shows its hint instead, so an empty form still lists what each field
            // asks for.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append("  [").append(view.getClass().getSimpleName()).append("] ").append(shown).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
