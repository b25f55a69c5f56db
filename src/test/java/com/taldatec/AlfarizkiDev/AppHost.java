package com.taldatec.AlfarizkiDev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here, doing the system's part and no more: it
 * launches Audioplayer_Activity, runs each service that the app starts or binds, lets the main
 * looper run, prints what the list shows and saves target/screenshot.png.
 * Run it with: mvn -B test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private static Application servicesApp;
    /** Robolectric records a bind among the started services; the system starts nothing for it. */
    private static Intent bindIntent;
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * The application of this run. A new one starts with no service and, as a new process would,
     * a new LocalBroadcastManager: Robolectric keeps that library's singleton from an earlier run.
     */
    private static Application app() throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        if (app != servicesApp) {
            services.clear();
            servicesApp = app;
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        return app;
    }

    /** The one running instance of a service, created as the system would on its first use. */
    static <T extends Service> ServiceController<T> service(Class<T> type) throws ReflectiveOperationException {
        app();
        @SuppressWarnings("unchecked")
        ServiceController<T> controller = (ServiceController<T>) services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return controller;
    }

    /** Binds AudioCacheService as the system would, then launches the activity. */
    static ActivityController<Audioplayer_Activity> launch() throws ReflectiveOperationException {
        Application app = app();
        bindIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).get().onBind(bindIntent));
        return Robolectric.buildActivity(Audioplayer_Activity.class).setup();
    }

    /** Hands each started service its intents and lets the main looper run, until done holds. */
    static void runUntil(Callable<Boolean> done) throws Exception {
        Application app = app();
        long end = System.currentTimeMillis() + 10000;
        do {
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                if (!next.filterEquals(bindIntent)) {
                    Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                    service(type).get().onStartCommand(next, 0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        } while (!done.call());
    }

    /** Each local broadcast of the actions, as it arrives. */
    static List<Intent> record(String... actions) throws ReflectiveOperationException {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static RecyclerView list(Audioplayer_Activity activity) {
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Measures and lays out the window as the screen would. */
    static View layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        return decor;
    }

    @Test
    public void start() throws Exception {
        final Audioplayer_Activity activity = launch().get();
        final RecyclerView list = list(activity);
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() > 0;
            }
        });
        View decor = layout(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(((TextView) list.getChildAt(i)).getText().toString().replace('\n', ' '));
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
