package com.gartavio.lovely;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the replacement servers, then the app as Android would
 * (its Application, then the manifest's launcher activity) under Robolectric. It runs the main
 * looper until the app's work settles, follows each activity the app starts, prints it and writes
 * a PNG of it to target/screens/. -Dlovely.mainType=1|2 picks the main screen; -Dlovely.deepLink=URI
 * starts the launcher with that data. Not part of the default test set.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartCommand {
    private static final int MAX_SCREENS = 12;

    private Replacements replacements;

    @Before
    public void startServers() throws Exception {
        replacements = Replacements.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServers() {
        replacements.stop();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("start: application " + app.getClass().getName());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            System.out.println("start: stops here, the manifest has no launcher activity");
            return;
        }
        String deepLink = System.getProperty("lovely.deepLink");
        if (deepLink != null && !deepLink.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(deepLink));
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int screen = 1; intent != null && screen <= MAX_SCREENS; screen++) {
            String name = intent.getComponent().getClassName();
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("start: stops here, " + name + " is not built yet");
                return;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            Activity activity = controller.get();
            intent = settle(activity);
            File png = new File(dir, String.format("%02d-%s.png", screen, cls.getSimpleName()));
            shoot(activity, png);
            System.out.println("start: screen " + screen + ": " + name + (activity.isFinishing() ? " (finished)" : "")
                    + " -> " + png.getPath());
        }
    }

    /** Runs the main looper in real time until the app starts another activity or goes quiet. */
    private static Intent settle(Activity activity) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 30_000;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) return next;
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            Thread.sleep(50);
        }
        return null;
    }

    private static void shoot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 720;
        int h = root.getHeight() > 0 ? root.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
