/*
 * Follows the app's launch chain: each pass of the loop builds the activity named by the current
 * Intent, settles it and saves a numbered PNG, then goes on to the Intent it started. The chain
 * ends when no activity is started, when a class cannot be loaded or when the screen cap is
 * reached.
 */
package com.gartavio.lovely;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.models.usersModel.Login;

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


/**
 * The start command (README): starts the replacement servers, then the app as Android would
 * (its Application, then the manifest's launcher activity) under Robolectric. It runs the main
 * looper until the app's work settles, follows each activity the app starts, prints it and writes
 * a PNG of it to target/screens/. -Dlovely.mainType=1|2 picks the main screen; -Dlovely.deepLink=URI
 * starts the launcher with that data; -Dlovely.login=EMAIL:PASSWORD starts with that login stored, as
 * a previous session leaves it. Not part of the default test set.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartCommand {
    /**
     * Caps the chain, so an app that keeps starting activities writes at most 12 PNGs, numbered 01
     * to 12.
     */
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
        String stored = System.getProperty("lovely.login", "");
        if (stored.contains(":")) {
            Login login = new Login();
            login.email = stored.substring(0, stored.indexOf(':'));
            login.password = stored.substring(stored.indexOf(':') + 1);
            ConfigHelper.loadShopAddress(app);
            ConfigHelper.setLogin(app, login);
        }
        String deepLink = System.getProperty("lovely.deepLink");
        if (deepLink != null && !deepLink.isEmpty()) {
            // Replaces the launcher Intent's MAIN action with VIEW and adds the URI as its data.
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(deepLink));
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        // A null Intent from settle() means the last screen started nothing, and the loop ends.
        for (int screen = 1; intent != null && screen <= MAX_SCREENS; screen++) {
            String name = intent.getComponent().getClassName();
            Class<? extends Activity> cls;
            try {
                // asSubclass throws ClassCastException if the named class is not an Activity.
                cls = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("start: stops here, " + name + " is not built yet");
                return;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            Activity activity = controller.get();
            intent = Screens.settle(activity);
            // The third screen, a MainType1Activity, is written as 03-MainType1Activity.png.
            File png = new File(dir, String.format("%02d-%s.png", screen, cls.getSimpleName()));
            Screens.shoot(activity, png);
            System.out.println("start: screen " + screen + ": " + name + (activity.isFinishing() ? " (finished)" : "")
                    + " -> " + png.getPath());
        }
    }
}
