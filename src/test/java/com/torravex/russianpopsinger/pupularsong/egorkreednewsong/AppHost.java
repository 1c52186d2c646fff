package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the system's part for the app under Robolectric: one instance of each service, connected
 * to the app's bindings and handed every intent the app starts; a MediaPlayer that plays any
 * source for three seconds; AsyncTasks run in place.
 */
final class AppHost {
    static final String PKG = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong";

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** Every intent handed to a service's onStartCommand, in order. */
    final List<Intent> started = new ArrayList<>();
    private final Set<Class<?>> startedTypes = new HashSet<>();

    AppHost() {
        // The support library's broadcast manager outlives a test, and with it the receivers of
        // earlier tests' activities: a new test's application gets a new one.
        Object broadcasts = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
        if (broadcasts != null && ReflectionHelpers.getField(broadcasts, "mAppContext") != app) {
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bindable(new Intent(PKG + ".audio.action.START", null, app, AudioService.class), AudioService.class);
        bindable(new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    private void bindable(Intent intent, Class<? extends Service> type) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type).onBind(intent));
    }

    /**
     * Hands out started intents and runs every looper until nothing is left to do.
     */
    void settle() {
        for (int round = 0; round < 200; round++) {
            boolean delivered = deliver();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!delivered && backgroundIdle() && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
    }

    /**
     * Hands the started intents to their services' onStartCommand without running any looper.
     */
    boolean deliver() {
        boolean any = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; any = true) {
            // Robolectric records a binding as a start too; a binding has no command.
            Class<? extends Service> type = classOf(intent);
            boolean binding = type == AudioService.class
                    ? (PKG + ".audio.action.START").equals(intent.getAction())
                    : type == AudioCacheService.class && intent.getAction() == null;
            if (!binding) {
                started.add(intent);
                startedTypes.add(type);
                service(type);
                services.get(type).withIntent(intent).startCommand(0, ++startId);
            }
        }
        return any;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classOf(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean backgroundIdle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (!shadowOf(looper).isIdle()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lets the player's clock run, then settles what that started.
     */
    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    /**
     * What Android does once the app's last binding has gone: each service that nothing started
     * ends.
     */
    void bindingsGone() {
        if (!shadowOf(app).getBoundServiceConnections().isEmpty()) {
            throw new IllegalStateException("still bound");
        }
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            if (!startedTypes.contains(type)) {
                services.remove(type).destroy();
            }
        }
    }

    /**
     * The row's view, once the list is laid out as the next frame would lay it out.
     */
    static View row(Audio443231 activity, int index) {
        RecyclerView rows = activity.findViewById(R.id.recycler);
        rows.measure(View.MeasureSpec.makeMeasureSpec(rows.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rows.getHeight(), View.MeasureSpec.EXACTLY));
        rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom());
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(index);
        return holder != null ? holder.itemView : null;
    }

    /**
     * The entry of the given group in the context menu that a long press on the row builds, or
     * null when the menu does not offer it.
     */
    static MenuItem contextItem(Audio443231 activity, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                if (menu.getItem(i).getItemId() != row) {
                    throw new AssertionError("item id " + menu.getItem(i).getItemId());
                }
                return menu.getItem(i);
            }
        }
        return null;
    }

    void close() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }
}
