/*
 * Boots the whole app under Robolectric, with native graphics so that views really draw. It opens
 * the manifest's launcher activity, binds one widget of each provider with ids 1 to 6, and sends
 * each one an update broadcast. It then plays the system's part for started services until things
 * go quiet. Finally it reads the text each widget view shows, and draws the widgets stacked into
 * one home screen image. Services must be run before the widget views are read, because the views
 * come from the updates those services perform.
 */
package com.ixrazo.fancywidgets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrazo.fancywidgets.core.UpdateBase;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import standin.web.StandInWebServer;

/**
 * The app's start under Robolectric, its host here (README: mvn -B -q test -Dtest=StartApp).
 * Does the host's part: creates the application from the manifest, opens the launcher screen,
 * places one widget of each size, runs the services the app starts, then prints what each widget
 * shows and writes target/start-launcher.png and target/start-widgets.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Class names follow the pattern WidgetRC plus "Provider". The two digits after "Widget" give
     * rows and columns, which start() uses to size each drawing.
     */
    private static final Class<?>[] PROVIDERS = {Widget11Provider.class, Widget12Provider.class, Widget14Provider.class,
            Widget24Provider.class, Widget25Provider.class, Widget44Provider.class};

    @Test
    public void start() throws Exception {
        // Started first, so that network calls made by the services are answered.
        StandInWebServer.start();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            System.out.println("launcher: none declared in the manifest");
        } else {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            // setup() runs create through resume, so the decor view already has a size, which is
            // used for the drawing.
            Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
            View decor = screen.getWindow().getDecorView();
            System.out.println("launcher: " + launcher.getName() + " \"" + screen.getTitle() + "\"");
            write(draw(decor, decor.getWidth(), decor.getHeight()), "target/start-launcher.png");
        }

        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        for (int i = 0; i < PROVIDERS.length; i++) {
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = new ComponentName(app, PROVIDERS[i]);
            // Widget ids are 1 to 6 in PROVIDERS order. getViewFor(i + 1) below relies on the same
            // numbering.
            shadowOf(widgets).addBoundWidget(i + 1, info);
            // The update broadcast is aimed at that provider only and carries just its own widget
            // id, as a host does after binding.
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, PROVIDERS[i])
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {i + 1}));
        }
        // Runs the services before reading the widgets, because their views are only set once the
        // update services have run.
        runStartedServices(app);

        // the home screen: a cell is 80 x 100 dp, a widget named WidgetRC spans R rows and C columns
        int cell = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, app.getResources().getDisplayMetrics());
        List<Bitmap> drawn = new ArrayList<>();
        int height = 0;
        for (int i = 0; i < PROVIDERS.length; i++) {
            String name = PROVIDERS[i].getSimpleName();
            // Index 6 is the first character after "Widget". For example, Widget24Provider gives
            // rows 2 and cols 4.
            int rows = name.charAt(6) - '0';
            int cols = name.charAt(7) - '0';
            View view = shadowOf(widgets).getViewFor(i + 1);
            List<String> texts = new ArrayList<>();
            if (view != null) {
                collectTexts(view, texts);
                // A cell is 80 dp wide and 100 dp tall, so the height is rows * cell * 5 / 4. With
                // cell = 80 px, Widget24Provider is drawn at 320 x 200.
                drawn.add(draw(view, cols * cell, rows * cell * 5 / 4));
                height += rows * cell * 5 / 4;
            }
            System.out.println(name + " (" + cols + "x" + rows + "): " + (view == null ? "not drawn" : texts));
        }
        // The canvas is five cells wide, for the widest widget, Widget25Provider. Its height is at
        // least 1, because Bitmap.createBitmap rejects a zero size when no widget was drawn.
        Bitmap home = Bitmap.createBitmap(5 * cell, Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(home);
        canvas.drawColor(Color.DKGRAY);
        int y = 0;
        for (Bitmap b : drawn) {
            canvas.drawBitmap(b, 0, y, null);
            y += b.getHeight();
        }
        write(home, "target/start-widgets.png");
    }

    /**
     * Runs each service start the app asked for, as the system would: one instance a service,
     * destroyed once it stops itself; while nothing is asked for, time passes (a location update
     * waits 10 s for a fix before it falls back to GeoIP).
     */
    private static void runStartedServices(Application app) throws Exception {
        Map<String, ServiceController<? extends Service>> running = new HashMap<>();
        // The loop ends after 200 rounds, or after 10 rounds in a row with no new service start.
        for (int round = 0, quiet = 0; round < 200 && quiet < 10; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Requested stops are handled first: the matching instance is destroyed and dropped.
            // Stops for services this loop never created are ignored.
            for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> service = running.remove(stopped.getComponent().getClassName());
                if (service != null) {
                    service.destroy();
                }
            }
            // Robolectric records stopSelf() without destroying the service; the system destroys it
            for (Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> service = it.next();
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    it.remove();
                    service.destroy();
                }
            }
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                quiet++;
                // On a quiet round, 200 ms of real time passes for background threads, and then
                // the looper clock moves 10 s so that delayed work, such as the location timeout,
                // can fire.
                Thread.sleep(200);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
                continue;
            }
            quiet = 0;
            String name = intent.getComponent().getClassName();
            // One instance per service class. A repeated start reuses the running instance, as the
            // system does.
            if (!running.containsKey(name)) {
                running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            }
            // The round number serves as the start id, and each round starts at most one service,
            // so ids never repeat.
            running.get(name).withIntent(intent).startCommand(0, round);
            // the widget redraws run on the update service's own thread until its queue is empty
            Field draining = UpdateBase.class.getDeclaredField("draining");
            draining.setAccessible(true);
            for (int i = 0; i < 500 && draining.getBoolean(null); i++) {
                Thread.sleep(10);
            }
        }
        // A last idle handles whatever the final start posted before the widget views are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collectTexts(View view, List<String> texts) {
        // Hidden views, and everything inside them, add no text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static Bitmap draw(View view, int width, int height) {
        // A view that is not attached has no size of its own, so it is measured exactly and laid
        // out at the origin before it is drawn.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void write(Bitmap bitmap, String file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }
}
