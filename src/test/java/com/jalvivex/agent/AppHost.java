package com.jalvivex.agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvivex.agent.activity.LoginActivity;
import com.jalvivex.agent.activity.SplashScreenActivity;
import com.jalvivex.agent.commons.Constant;
import com.jalvivex.agent.commons.Consistent;
import com.jalvivex.agent.model.MessageType;
import com.jalvivex.agent.services.MyService;
import com.jalvivex.framework.service.AbstractService;
import com.jalvivex.server.AgentApiServer;
import com.jalvivex.server.AgentStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Plays the host's part that Robolectric leaves out, for the start command and the tests: it runs
 * the API server's replacement, delivers each started MyService intent to one running service,
 * waits for its worker threads, runs the main looper (timers up to {@link #MAX_TIMER_MS}), and
 * keeps a back stack of the app's activities, starting, finishing and resuming them as Android
 * would. Intents for other apps (dialer, mail, store) are kept in {@link #external}.
 */
public final class AppHost {

    /** How far the clock may move while the app settles; later timers (polls) stay pending. */
    private static final long MAX_TIMER_MS = 2000;

    private static AgentApiServer server;

    /** Each test starts as a new process: the statics the app keeps are cleared. */
    private static final String[][] SINGLETONS = {
            {"com.jalvivex.agent.datas.JalvivexAgentSession", "instance"},
            {"com.jalvivex.agent.commons.AgentStatus", "instance"},
            {"com.jalvivex.agent.commons.AppVersionCheck", "instance"},
            {"com.jalvivex.agent.datas.StoreParameters", "instance"},
            {"com.jalvivex.agent.commons.Consistent", "instance"},
            {"com.jalvivex.framework.service.ServiceHelper", "_instance"},
            // A new process has no pooled connections of the last one.
            {"com.jalvivex.agent.commons.CustomHttpClient", "client"},
    };

    public final Application app;
    public final AgentStore store;
    public final List<Intent> external = new ArrayList<>();
    /** Told of each screen the app opens, once it is shown. */
    public Consumer<Activity> onScreen = activity -> { };
    private final List<Entry> stack = new ArrayList<>();
    private ServiceController<MyService> service;
    private int startId;
    private final AtomicInteger running = new AtomicInteger();
    private ExecutorService workers;

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Entry caller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Entry caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /**
     * Starts the API server's replacement once per JVM (stopped when the JVM ends) and points the
     * app at it before the app's API class loads; each host gives it a fresh copy of the seed.
     */
    public AppHost() {
        synchronized (AppHost.class) {
            try {
                if (server == null) {
                    server = AgentApiServer.start(AgentStore.seed());
                    System.setProperty("jalvivex.api.url", server.baseUrl());
                    AgentApiServer running = server;
                    Runtime.getRuntime().addShutdownHook(new Thread(running::stop));
                }
                server.setStore(AgentStore.seed());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        store = server.store();
        app = RuntimeEnvironment.getApplication();
        for (String[] singleton : SINGLETONS) {
            setStatic(singleton[0], singleton[1], null);
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        grantRequestedPermissions();
        app.onCreate();
    }

    /** On API 22 targets the installer grants what the manifest asks for. */
    private void grantRequestedPermissions() {
        try {
            String[] requested = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(requested);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public AgentStore store() {
        return store;
    }

    private static void setStatic(String className, String field, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the launcher as the home screen does, and lets the app settle. */
    public Activity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashScreenActivity.class));
    }

    /** Starts an activity of the app in a new task, as a notification or the launcher would. */
    public Activity launch(Intent intent) {
        start(intent, null, -1);
        settle();
        return current();
    }

    /** A tap on a push for agent 42, as SplashScreenActivity gets it from the notification. */
    public Intent pushIntent(MessageType type, String messageId, String clientId) {
        return new Intent(app, SplashScreenActivity.class)
                .putExtra(Notifications.TAG, Notifications.GCM)
                .putExtra(Notifications.MESSAGE_ID, messageId)
                .putExtra(Notifications.MESSAGE_TYPE_KEY, type.getCode())
                .putExtra(Notifications.AGENT_ID, "42")
                .putExtra(Notifications.CLIENT_ID_KEY, clientId)
                .putExtra(Consistent.NOTIFICATION_SOURCE_KEY, Constant.NOTIFICATION_SOURCE_SYSTEM);
    }

    /** Types the e-mail and password into the sign-in screen (launching the app if needed) and signs in. */
    public Activity signIn(String email, String password) {
        if (!(current() instanceof LoginActivity)) {
            launch();
        }
        ((EditText) find(R.id.emailinput)).setText(email);
        ((EditText) find(R.id.passwordinput)).setText(password);
        click(R.id.btSighIn);
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T current(Class<T> type) {
        Activity activity = current();
        if (!type.isInstance(activity)) {
            throw new AssertionError("expected " + type.getSimpleName() + " but " + describe());
        }
        return (T) activity;
    }

    /** Clicks the view and lets the app settle. */
    public void click(View view) {
        if (!view.performClick()) {
            throw new AssertionError("nothing handles a click on " + view);
        }
        settle();
    }

    public void click(int viewId) {
        click(find(viewId));
    }

    public <V extends View> V find(int viewId) {
        V view = current().getWindow().getDecorView().findViewById(viewId);
        if (view == null && current().getActionBar() != null && current().getActionBar().getCustomView() != null) {
            view = current().getActionBar().getCustomView().findViewById(viewId);
        }
        if (view == null) {
            throw new AssertionError("no view " + app.getResources().getResourceEntryName(viewId) + " on " + describe());
        }
        return view;
    }

    /** The text of a TextView on the current screen. */
    public String text(int viewId) {
        return ((TextView) find(viewId)).getText().toString();
    }

    /** The row of a list (or the drawer's menu) at a position, scrolled into view. */
    public View row(int listId, int position) {
        AbsListView list = find(listId);
        if (position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            settle();
        }
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) {
            throw new AssertionError("no row " + position + " on " + describe());
        }
        return row;
    }

    /** Taps the row of a list at a position, scrolled into view, and lets the app settle. */
    public void tapRow(int listId, int position) {
        tapRow(row(listId, position));
    }

    /** Taps a shown row of a list as the list's touch handling does, and lets the app settle. */
    public void tapRow(View row) {
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle();
    }

    /** The shown row (or sub-row) of the drawer's menu with this title; the drawer may be closed. */
    public View drawerRow(String title) {
        AbsListView menu = find(R.id.menu_list_holder);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            TextView label = row.findViewById(R.id.menu_text);
            if (label == null) {
                label = row.findViewById(R.id.menu_sub_holder);
            }
            if (label != null && title.contentEquals(label.getText())) {
                return row;
            }
        }
        throw new AssertionError("no drawer row " + title + " on " + describe());
    }

    /** Presses Back on the current activity and lets the app settle. */
    public void back() {
        current().onBackPressed();
        settle();
    }

    /** Writes the items as a typed array and reads them back, as a Parcel does with any array of them. */
    @SafeVarargs
    public static <T extends Parcelable> T[] parcelled(Parcelable.Creator<T> creator, T... items) {
        Parcel parcel = Parcel.obtain();
        parcel.writeTypedArray(items, 0);
        parcel.setDataPosition(0);
        T[] read = parcel.createTypedArray(creator);
        parcel.recycle();
        return read;
    }

    /** Recreates the current activity from its saved state, as a rotation does, and settles. */
    public void recreate() {
        stack.get(stack.size() - 1).controller.recreate().visible();
        settle();
    }

    /** Pauses and resumes the current activity, as the screen going off and on does, and settles. */
    public void pauseAndResume() {
        stack.get(stack.size() - 1).controller.pause().resume();
        settle();
    }

    /** The dialog showing now, or null. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public AlertDialog alert() {
        Dialog dialog = dialog();
        if (!(dialog instanceof AlertDialog)) {
            throw new AssertionError("no alert showing on " + describe());
        }
        return (AlertDialog) dialog;
    }

    /** Clicks a button of the alert showing now and lets the app settle. */
    public void clickAlert(int which) {
        alert().getButton(which).performClick();
        settle();
    }

    /** The title the app gave the alert showing now. */
    public String alertTitle() {
        return shadowOf(alert()).getTitle().toString();
    }

    /** The message the app gave the alert showing now. */
    public String alertMessage() {
        return shadowOf(alert()).getMessage().toString();
    }

    /** The text a dialog's message view shows, or null if it has none. */
    public String shownMessage(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Runs the app until nothing is left to do now: services, workers, main looper, activities,
     * and timers due within {@link #MAX_TIMER_MS} of the start (repeating ones, such as a cursor
     * blink, would never end).
     */
    public void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long until = SystemClock.uptimeMillis() + MAX_TIMER_MS;
        for (int round = 0; round < 1000; round++) {
            boolean busy = runServices();
            if (!looper.isIdle()) {
                looper.idle();
                busy = true;
            }
            busy |= waitForWorkers();
            busy |= followActivities();
            if (!busy) {
                long next = looper.getNextScheduledTaskTime().toMillis();
                if (next == 0 || next > until) {
                    return;
                }
                looper.idleFor(Duration.ofMillis(Math.max(next - SystemClock.uptimeMillis(), 0)));
            }
        }
        throw new AssertionError("the app did not settle: " + describe());
    }

    /** Lets time pass (polls, countdowns) and settles. */
    public void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    /**
     * Lets animations that advance as the window is drawn (a drawer sliding, a pager turning) play
     * out, as the device's frames would: draws the current window once per frame for the given
     * time, then settles.
     */
    public void frames(Duration duration) {
        Bitmap frame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        for (long t = 0; t < duration.toMillis(); t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            current().getWindow().getDecorView().draw(new Canvas(frame));
            Dialog dialog = dialog();
            if (dialog != null && dialog.getWindow() != null) {
                dialog.getWindow().getDecorView().draw(new Canvas(frame));
            }
        }
        settle();
    }

    /** Drags a finger over the view, at its middle, from one height to another, and settles. */
    public void drag(View view, float fromY, float toY) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    x, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x, toY, 0));
        settle();
    }

    /** Gives the service a pool of the same size that counts the tasks it runs. */
    private void countTasks(MyService started) {
        workers = new ThreadPoolExecutor(AbstractService.MAX_WORK_THREAD, AbstractService.MAX_WORK_THREAD,
                0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>()) {
            @Override
            public void execute(Runnable task) {
                running.incrementAndGet();
                super.execute(() -> {
                    try {
                        task.run();
                    } finally {
                        running.decrementAndGet();
                    }
                });
            }
        };
        try {
            Field field = AbstractService.class.getDeclaredField("executorService");
            field.setAccessible(true);
            field.set(started, workers);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean runServices() {
        boolean busy = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(MyService.class, intent).create();
                countTasks(service.get());
            }
            service.withIntent(intent).startCommand(0, ++startId);
            busy = true;
        }
        return busy;
    }

    /**
     * Waits until no task the service was given is still running; tasks are counted from the
     * moment they are handed to the pool, so none slips through between queue and worker.
     */
    private boolean waitForWorkers() {
        boolean busy = false;
        long deadline = System.currentTimeMillis() + 30_000;
        while (running.get() > 0) {
            busy = true;
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("worker threads still busy");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return busy;
            }
        }
        return busy;
    }

    private boolean followActivities() {
        boolean busy = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            int requestCode = -1;
            ShadowActivity.IntentForResult forResult = top == null ? null
                    : shadowOf(top.controller.get()).peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent.filterEquals(intent)) {
                shadowOf(top.controller.get()).getNextStartedActivityForResult();
                requestCode = forResult.requestCode;
            }
            start(intent, top, requestCode);
            busy = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (entry.controller.get().isFinishing()) {
                finish(entry);
                busy = true;
            }
        }
        return busy;
    }

    private void start(Intent intent, Entry caller, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            external.add(intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                destroy(stack.remove(stack.size() - 1));
            }
            caller = null;
        } else if (!stack.isEmpty()) {
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1).controller;
            if (!top.get().isFinishing()) {
                top.pause().stop();
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        stack.add(new Entry(controller, caller, requestCode));
        onScreen.accept(controller.get());
    }

    private void finish(Entry entry) {
        boolean wasTop = stack.get(stack.size() - 1) == entry;
        stack.remove(entry);
        destroy(entry);
        if (wasTop && !stack.isEmpty()) {
            Entry top = stack.get(stack.size() - 1);
            if (entry.requestCode >= 0 && entry.caller == top) {
                ShadowActivity finished = shadowOf(entry.controller.get());
                // As Android does: to the fragment that asked for it, else to the activity.
                shadowOf(top.controller.get()).receiveResult(entry.controller.get().getIntent(),
                        finished.getResultCode(), finished.getResultIntent());
            }
            if (!top.controller.get().isFinishing()) {
                top.controller.restart().start().resume().visible();
            }
        }
    }

    private static void destroy(Entry entry) {
        ActivityController<? extends Activity> controller = entry.controller;
        Activity activity = controller.get();
        if (activity.isDestroyed()) {
            return;
        }
        try {
            controller.pause();
        } catch (RuntimeException alreadyPaused) {
            // not resumed
        }
        try {
            controller.stop();
        } catch (RuntimeException alreadyStopped) {
            // not started
        }
        controller.destroy();
    }

    /** Ends every activity, as when the process goes away. */
    public void close() {
        while (!stack.isEmpty()) {
            destroy(stack.remove(stack.size() - 1));
        }
        if (service != null) {
            service.destroy();
            workers.shutdown();
        }
    }

    /** The current activity's name and the text it shows, dialog included. */
    public String describe() {
        Activity activity = current();
        if (activity == null) {
            return "no activity";
        }
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName()).append(':');
        collect(activity.getWindow().getDecorView(), text);
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow() != null) {
            text.append(" | dialog:");
            collect(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence shown = textView.getText();
            if (shown.length() == 0 && view instanceof EditText && textView.getHint() != null) {
                shown = "[" + textView.getHint() + "]";
            }
            if (shown.length() > 0) {
                text.append(" \"").append(shown).append('"');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }

    /** Draws the current window into target/NAME.png. */
    public File screenshot(String name) throws IOException {
        View decor = current().getWindow().getDecorView();
        int width = Math.max(decor.getWidth(), 1);
        int height = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow() != null) {
            View dialogView = dialog.getWindow().getDecorView();
            Canvas canvas = new Canvas(bitmap);
            canvas.translate((width - dialogView.getWidth()) / 2f, (height - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
