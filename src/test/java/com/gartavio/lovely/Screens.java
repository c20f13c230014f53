/*
 * Shared helpers for the screen runners. host prepares the environment once per application.
 * settle and until run the main looper in real time, settle until the app starts another activity
 * or goes quiet, until until a probe answers. The remaining helpers set up the app's services and
 * the shop screen, reach into views and lists, and draw a view into a PNG.
 */
package com.gartavio.lovely;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.gartavio.core.MainType1Activity;
import com.gartavio.core.fragment.MainTabsFragment;
import com.gartavio.core.fragment.MenuFragment;
import com.gartavio.core.fragment.ProductListFragment;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.models.usersModel.Login;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the runners share: running the main looper until the app settles, and a PNG of a screen.
 */
public final class Screens {
    private Screens() {
    }

    /**
     * The host's part: Robolectric keeps no task list, so the activity being started is reported as
     * the top of the task, as Android does (ActivityManager.getRunningTasks); and frames are drawn as
     * the clock moves, so the app's endless animations don't hold the looper.
     */
    public static void host(Application app) {
        // With the choreographer paused, frames fire only as looper time is advanced, one per 16
        // ms, so endless animations cannot keep the looper busy forever.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        final ShadowActivityManager tasks = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { top(activity); }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { top(activity); }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }

            // Replaces the whole task list with a single entry, so only the latest created or
            // resumed activity is ever reported on top.
            private void top(Activity activity) {
                ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
                info.topActivity = activity.getComponentName();
                tasks.setTasks(Collections.singletonList(info));
            }
        });
    }

    /** Runs the main looper in real time until the app starts another activity or goes quiet. */
    public static Intent settle(Activity activity) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // At most 30 s of real time. Each round idles 50 ms of looper time and sleeps 50 ms, so 40
        // quiet rounds take at least about 2 s.
        long end = System.currentTimeMillis() + 30_000;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Activities started from the application context are recorded on the application's
            // shadow, so it is checked after the activity.
            if (next == null) next = shadowOf(app).getNextStartedActivity();
            // getNextStartedActivity removes what it returns, so an Intent without a component is
            // consumed and skipped.
            if (next != null && next.getComponent() != null) return next;
            // A busy looper resets the count, so only 40 consecutive idle rounds count as quiet.
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            Thread.sleep(50);
        }
        // null both when the app went quiet and when 30 s passed without a new activity.
        return null;
    }

    /** A phone with OpenGL ES 2.0, which GPUImage asks for (HostGl stands in for the drawing). */
    public static void openGlEs2(Context context) {
        ConfigurationInfo gl = new ConfigurationInfo();
        // The upper 16 bits hold the major version and the lower 16 bits the minor, so 0x20000 is
        // 2.0.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
    }

    /** Play's billing service (its stand-in, which knows both diamond packs), there to bind as on a phone. */
    public static void playBilling(Application app) {
        // Registered under the package, class and bind action named here, so bindService on that
        // component succeeds.
        ComponentName play = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(play);
        shadowOf(app.getPackageManager()).addIntentFilterForService(play, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        // The bind returns this service object with products "1" at $0.99 and "2" at $4.99.
        shadowOf(app).setComponentNameAndServiceForBindService(play,
                new com.android.vending.billing.InAppBillingService().product("1", "$0.99").product("2", "$4.99"));
    }

    public interface Probe<T> {
        T get() throws Exception;
    }

    /**
     * Runs the main looper in small steps, the clock moving, until the probe answers: not null and
     * not false (the app's worker threads post back to the looper). Two minutes at most.
     */
    public static <T> T until(Probe<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 120_000;
        while (true) {
            // The probe runs after every 20 ms step, and the limit is checked only after it, so it
            // always runs at least once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T value = probe.get();
            // Boolean false counts as not ready; any other non-null value is returned as is.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** From the launcher with the seeded account's stored login to the shop screen. */
    public static ActivityController<MainType1Activity> startShop(Context context) throws InterruptedException {
        Login login = new Login();
        login.email = Replacements.EMAIL;
        login.password = Replacements.PASSWORD;
        // Only the credentials are stored; the splash signs in from them.
        ConfigHelper.setLogin(context, login);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(context, SplashActivity.class)).setup().get();
        // The shop screen is built from the Intent the splash started, then settled once more
        // before it is returned.
        ActivityController<MainType1Activity> shop = Robolectric.buildActivity(MainType1Activity.class, settle(splash)).setup();
        settle(shop.get());
        return shop;
    }

    /** The shop screen's home tab {index} (Feed, Brands, Top deals, New arrivals, On sale). */
    public static ProductListFragment tab(MainType1Activity shop, int index) {
        // Assumes flContainer holds MainTabsFragment and its child fragments are in tab order;
        // index past the end throws IndexOutOfBoundsException.
        MainTabsFragment tabs = (MainTabsFragment) shop.getSupportFragmentManager().findFragmentById(R.id.flContainer);
        return (ProductListFragment) tabs.getChildFragmentManager().getFragments().get(index);
    }

    /** The shop screen's drawer menu. */
    public static MenuFragment menu(MainType1Activity shop) {
        for (android.support.v4.app.Fragment f : shop.getSupportFragmentManager().getFragments()) {
            if (f instanceof MenuFragment) return (MenuFragment) f;
        }
        throw new AssertionError("no menu");
    }

    /** Row {index} of a list, bound as the list binds it. */
    public static View row(RecyclerView list, int index) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creates and binds a fresh holder outside the list's layout, so rows that are not on
        // screen can be read too; the holder is never attached to the list.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(index));
        adapter.bindViewHolder(row, index);
        return row.itemView;
    }

    /** A finger put down on the view at from, moved to to and lifted (x only). */
    public static void drag(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // All three events share downTime t, with event times 0, 50 and 100 ms later; y stays at 5
        // and meta state at 0.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, 5, 0));
    }

    /** The text of the TextView (or EditText) with this id under root. */
    public static String text(View root, int id) {
        // Throws ClassCastException if the view is not a TextView and NullPointerException if no
        // view has the id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types into the address form of AddressDetailActivity. */
    public static void fillAddress(Activity activity, String firstName, String address1, String city, String postcode) {
        ((TextView) activity.findViewById(R.id.etAddressFirstName)).setText(firstName);
        ((TextView) activity.findViewById(R.id.etAddress1)).setText(address1);
        ((TextView) activity.findViewById(R.id.etAddressCity)).setText(city);
        ((TextView) activity.findViewById(R.id.etAddressPostcode)).setText(postcode);
    }

    /** The message of the alert dialog shown last. */
    public static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails the test with "no dialog shown" when no alert dialog has been shown yet.
        assertNotNull("no dialog shown", dialog);
        return shadowOf(dialog).getMessage().toString();
    }

    public static void shoot(Activity activity, File png) throws Exception {
        // The decor view holds the whole window, so the PNG includes everything the activity's
        // window draws.
        shoot(activity.getWindow().getDecorView(), png);
    }

    /** A PNG of a window's root view, e.g. a dialog's. */
    public static void shoot(View root, File png) throws Exception {
        // A view not yet laid out reports 0, so 720×1280 is used, the pixel size of the configured
        // 360×640 dp screen at xhdpi (2×).
        int w = root.getWidth() > 0 ? root.getWidth() : 720;
        int h = root.getHeight() > 0 ? root.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Robolectric draws no frames: a first frame starts the pictures' cross-fades, a later one shows them done.
        root.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 is ignored by the encoder.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
