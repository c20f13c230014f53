/*
 * Robolectric tests that drive the seller's live broadcast screen, its PubNub chat room, GCM push
 * handling, the login analytics event and the crash-reporting switch, all against the servers that
 * Replacements starts. Each test begins with a cleared ApiClient, no token and no ChatNewHelper
 * PubNub client. setUp also grants the media permissions and registers one back camera for both
 * camera APIs. goLive and openLive walk from the streaming menu to LiveCategoryActivity and call
 * the preview surface's callbacks by hand. viewer adds a second PubNub client as customer 9, and
 * chat builds the payloads it publishes. tearDown undoes the camera, PubNub, system property and
 * server setup in turn.
 */
package com.gartavio.core;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.gcm.GcmIntentService;
import com.gartavio.core.helper.ChatNewHelper;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.repository.ProductCache;
import com.gartavio.lovely.R;
import com.gartavio.lovely.Replacements;
import com.gartavio.lovely.Screens;
import com.gartavio.lovely.SplashActivity;
import com.google.gson.JsonObject;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Live broadcast and live chat against the shop replacement and the PubNub relay; push
 * through the GCM stand-in; analytics reaching the Answers stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveTest {
    /**
     * Application context used for system services, shared preferences, sign-in and the push
     * intents.
     */
    private Context context;
    /**
     * Servers for the shop store, the PubNub relay and the chat, started anew in setUp and stopped
     * in tearDown.
     */
    private Replacements replacements;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // ApiClient and the token are cleared and the chat helper's client is dropped before the
        // servers start, so nothing from an earlier test is reused against this test's servers.
        ApiClient.clear();
        ConfigHelper.setToken(null);
        resetPubNub();
        replacements = Replacements.start(context);
        // Granted up front so the broadcast screen's checks for camera, microphone and storage
        // pass without prompts.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One back camera, legacy level for camera2, so the screen reads it through the camera1 API.
        CameraCharacteristics legacy = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(legacy).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        // Registered under id "0", and camera1 index 0 is added below, so both camera APIs see the
        // same single camera.
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", legacy);
        Camera.CameraInfo back = new Camera.CameraInfo();
        // Only a back-facing camera exists; no front camera is registered.
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void tearDown() throws Exception {
        // ShadowCamera keeps camera info statically, so it is cleared here or the next setUp would
        // add a second entry.
        ShadowCamera.clearCameraInfo();
        resetPubNub();
        // Removes the lovely.mainType property set by the push test, even when that test fails.
        System.clearProperty("lovely.mainType");
        // Stopped last, after the PubNub client that talks to its relay has been destroyed.
        replacements.stop();
    }

    /**
     * Going live stores session "live-1" for vendor 1 with category "62". After 16 s the store
     * holds a notified count and a collect entry. Closing with confirmation marks the session
     * cancelled.
     */
    @Test
    public void sellerGoesLiveFromTheMenuReportsAndQuits() throws Exception {
        final LiveCategoryActivity live = goLive();
        JsonObject session = replacements.shop.store().liveSessions.get("live-1");
        assertEquals("1", session.get("vendorId").getAsString());
        assertEquals("62", session.getAsJsonArray("categories").get(0).getAsString());
        assertEquals("Seoul", ((TextView) live.findViewById(R.id.tvOrigin)).getText().toString());
        assertEquals("Beauty Live", ((TextView) live.findViewById(R.id.tvChannel)).getText().toString());

        // Advances the main looper 16 seconds, one second past the 15 s that the collect entry
        // must report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // The collect entry arrives through a request, so the test waits for it instead of reading
        // right after idling.
        Screens.until(() -> session.has("collect"));
        assertEquals(1, session.get("notified").getAsInt());
        assertEquals(15, session.getAsJsonObject("collect").get("time").getAsInt());

        live.findViewById(R.id.ibClose).performClick();
        // Confirms the dialog that the close button opens; only then does the screen finish and
        // the session turn cancelled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.until(live::isFinishing);
        assertEquals("cancelled", session.get("status").getAsString());
    }

    /**
     * The viewer's presence, join, chat, heart and gift messages update the broadcaster's counters
     * and chat list, and the broadcaster's own sends reach the viewer.
     */
    @Test
    public void broadcasterAndViewerSeeEachOthersChatHeartsAndGifts() throws Exception {
        final LiveCategoryActivity live = goLive();
        // The chat room's channel name is the session's vodId.
        String room = replacements.shop.store().liveSessions.get("live-1").get("vodId").getAsString();
        final List<JsonObject> heard = new CopyOnWriteArrayList<>();
        PubNub viewer = viewer(room, heard);
        // Waits for two messages on the room's -pnpres presence channel, so the viewer's
        // subscription is in place before it publishes anything.
        Screens.until(() -> replacements.pubnub.messages(room + "-pnpres").size() == 2);

        // A join_room with numUsers 2 must set the views counter to "2" and put user "9" into
        // userIds.
        viewer.publish().channel(room).message(chat("join_room", "numUsers", 2)).sync();
        final TextView views = live.findViewById(R.id.tvViews);
        Screens.until(() -> "2".equals(views.getText().toString()));
        assertTrue(live.userIds.contains("9"));
        // After the join, the viewer must hear an add_bean message from the broadcaster.
        Screens.until(() -> heard.stream().anyMatch(m -> "add_bean".equals(text(m, "type"))));

        // A type this app doesn't know (a newer viewer's) is passed over.
        viewer.publish().channel(room).message(chat("sticker", "message", "wave")).sync();
        // "Hello" stays the last chat entry even though "==ADD HEART==" is published after it, so
        // the heart counts as a like and never becomes a chat line.
        viewer.publish().channel(room).message(chat("message", "message", "Hello")).sync();
        viewer.publish().channel(room).message(chat("message", "message", "==ADD HEART==")).sync();
        // A live_item whose point is "30" must show 30 in the beans counter.
        viewer.publish().channel(room).message(chat("live_item", "point", "30")).sync();
        Screens.until(() -> "1".equals(((TextView) live.findViewById(R.id.tvLikes)).getText().toString()));
        Screens.until(() -> "30".equals(((TextView) live.findViewById(R.id.tvBeans)).getText().toString()));
        assertEquals("Hello", live.chatMessages.get(live.chatMessages.size() - 1).message);

        EditText message = live.findViewById(R.id.etMessage);
        // A whitespace-only message is sent first; the check below makes sure it never reached the
        // viewer.
        message.setText("   ");
        live.findViewById(R.id.ibSendEnter).performClick();
        message.setText("Welcome");
        live.findViewById(R.id.ibSendEnter).performClick();
        Screens.until(() -> heard.stream().anyMatch(m -> "Welcome".equals(text(m, "message"))));
        // Only type "message" payloads are checked for blank text; add_bean and other types are
        // ignored.
        assertFalse(heard.stream().anyMatch(m -> text(m, "message").trim().isEmpty() && "message".equals(text(m, "type"))));

        // Unsubscribing sends a leave presence event, which must bring the count back to 1 and
        // remove user "9".
        viewer.unsubscribeAll();
        Screens.until(() -> "1".equals(views.getText().toString()));
        assertFalse(live.userIds.contains("9"));
        viewer.destroy();
    }

    /**
     * A signed-in customer without a vendor_id gets the sellers-only dialog. OK finishes the
     * screen, and no session is ever stored.
     */
    @Test
    public void aShopperWhoSellsNothingIsToldSoAndLeaves() throws Exception {
        // A null vendorId leaves the profile without a vendor_id.
        final LiveCategoryActivity live = openLive(null);
        Screens.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Only sellers can broadcast", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.until(live::isFinishing);
        assertTrue(replacements.shop.store().liveSessions.isEmpty());
    }

    /**
     * The main screen registers the device token for customer "1". Each push shows a notification
     * whose tap opens the main screen or the splash, depending on whether a task is running, and
     * carries the product on.
     */
    @Test
    public void mainScreenRegistersTheDeviceAndAPushOpensTheAppWithItsProduct() throws Exception {
        replacements.signIn(context);
        // Set before the splash is built and cleared in tearDown.
        System.setProperty("lovely.mainType", "2");
        // Marks the main_01 and main_gift guides as seen. commit writes synchronously, so the
        // screens built next read the flags.
        context.getSharedPreferences("guide", Context.MODE_PRIVATE).edit().putBoolean("main_01", true).putBoolean("main_gift", true).commit();
        ImageLoader.init(context);
        // settle returns the intent that the splash started, and the main screen is built with it.
        Intent main = Screens.settle(Robolectric.buildActivity(SplashActivity.class).setup().get());
        Robolectric.buildActivity(MainType2Activity.class, main).setup();
        Screens.until(() -> replacements.shop.store().devices.containsValue("1"));
        // The store keys devices by token, so this checks that the token ConfigHelper saved is the
        // one bound to customer "1".
        assertEquals("1", replacements.shop.store().devices.get(ConfigHelper.getDeviceToken(context)));

        // With the app on top, the tap opens the main screen, which opens the product as a link to it does.
        Notification shown = push("New dresses are in", "7");
        assertEquals(GcmIntentService.CHANNEL_01_ID, shown.getChannelId());
        assertEquals("New dresses are in", shadowOf(shown).getContentTitle().toString());
        Intent tap = tapOf(shown);
        assertEquals(MainType2Activity.class.getName(), tap.getComponent().getClassName());
        assertEquals("7", productOpenedBy(tap));

        // With no screen of the app running, the tap starts from the splash, which hands the product on.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        tap = tapOf(push("Sale today", "9"));
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        // The splash is built from the tap intent, and the intent it settles to must lead to
        // product "9".
        assertEquals("9", productOpenedBy(Screens.settle(Robolectric.buildActivity(SplashActivity.class, tap).setup().get())));

        // A push without a product opens the main screen alone.
        tap = tapOf(push("Hello", null));
        // push never sets product_id in this case, yet the tap intent carries it as an empty
        // string.
        assertEquals("", tap.getStringExtra("product_id"));
        // An empty product id makes the main screen start nothing, so productOpenedBy returns
        // null.
        assertEquals(null, productOpenedBy(tap));
    }

    /** The id of the product the community main screen opens (its video list) when started by this intent, or null. */
    private static String productOpenedBy(Intent main) throws Exception {
        // settle yields the intent the main screen started, or null when it started none.
        Intent list = Screens.settle(Robolectric.buildActivity(MainType2Activity.class, main).setup().get());
        // The list intent's int product_key indexes ProductCache, and the first cached product's
        // id is returned, for example "7" after the first push.
        return list == null ? null : ProductCache.getInstance().getProduct(list.getIntExtra("product_key", -1)).get(0).id;
    }

    /**
     * A wrong password shows a dialog and logs nothing to Answers. The right one logs a
     * CustomEvent named Login.
     */
    @Test
    public void signInHandsItsLoginEventToAnswersAndAWrongPasswordNone() throws Exception {
        replacements.signIn(context);
        // The stored login is removed after signIn, so the login screen starts without one.
        ConfigHelper.setLogin(context, null);
        // Answers' logged events are reached through a static call, so they are cleared before
        // this screen can add any.
        Answers.getLoggedEvents().clear();
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.etEmail)).setText(Replacements.EMAIL);
        ((EditText) screen.findViewById(R.id.etPassword)).setText("wrong-password");
        screen.findViewById(R.id.btnLogin).performClick();
        // The error dialog shows that the failed request has finished before the empty event list
        // is checked.
        Screens.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(Answers.getLoggedEvents().isEmpty());

        ((EditText) screen.findViewById(R.id.etPassword)).setText(Replacements.PASSWORD);
        screen.findViewById(R.id.btnLogin).performClick();
        Screens.until(() -> !Answers.getLoggedEvents().isEmpty());
        assertTrue(Answers.getLoggedEvents().get(0) instanceof CustomEvent);
        // Only the prefix of toString is matched, so attributes after the event name do not affect
        // the check.
        assertTrue(Answers.getLoggedEvents().get(0).toString().startsWith("{eventName:\"Login\""));
    }

    @Test
    public void crashReportingIsOffInADebugRunAndOnOtherwise() {
        // The debug property is set only for the first create, giving one disabled and then one
        // enabled log line.
        System.setProperty("lovely.debug", "true");
        try {
            Robolectric.buildActivity(SplashActivity2.class).create();
        } finally {
            // Cleared in finally, so a failing create cannot leave the debug flag set for the
            // second create or for later tests.
            System.clearProperty("lovely.debug");
        }
        Robolectric.buildActivity(SplashActivity2.class).create();
        // Items come in creation order: index 0 from the debug run and index 1 from the normal
        // run.
        List<ShadowLog.LogItem> kits = ShadowLog.getLogsForTag("Fabric");
        assertTrue(kits.get(0).msg.contains("crash reporting disabled"));
        assertTrue(kits.get(1).msg.contains("crash reporting enabled"));
    }

    /** Delivers a GCM message to the app's listener service as the push stand-in does; the notification it shows. */
    private Notification push(String message, String productId) {
        // An explicit intent to GcmIntentService carrying the extras of a GCM message: sender,
        // text and an optional product.
        Intent intent = new Intent(context, GcmIntentService.class);
        intent.putExtra("from", "lovely-sender");
        intent.putExtra("msg", message);
        // Without a productId the extra is left out entirely, not set to an empty string.
        if (productId != null) intent.putExtra("product_id", productId);
        // create and then startCommand with flags 0 and startId 1, the way the system delivers a
        // start.
        Robolectric.buildService(GcmIntentService.class, intent).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under NOTIFICATION_ID. Each push uses this same id, so a
        // later push replaces the earlier one.
        return shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    /** The screen a tap on the notification starts (the last intent of its stack). */
    private static Intent tapOf(Notification notification) {
        // getSavedIntents holds every intent the PendingIntent was built from, in order.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        return stack[stack.length - 1];
    }

    /** Signs in as the seller of vendor 1, opens the broadcast, picks the second channel and starts; returns once the chat room counts the broadcaster. */
    private LiveCategoryActivity goLive() throws Exception {
        final LiveCategoryActivity live = openLive("1");
        // The start button becomes visible once the channel list is ready to be used.
        Screens.until(() -> live.findViewById(R.id.btnStart).getVisibility() == View.VISIBLE);
        RecyclerView channels = live.findViewById(R.id.rvCategory);
        // The list has no children until it is measured and laid out, so getChildAt(1) would
        // otherwise be null.
        layout(channels);
        // Exactly two channels. Index 1 is the one that shows as "Beauty Live" in the first test.
        assertEquals(2, channels.getAdapter().getItemCount());
        channels.getChildAt(1).findViewById(R.id.llRoot).performClick();
        live.findViewById(R.id.btnStart).performClick();
        // One stored session shows that the start request has reached the shop.
        Screens.until(() -> replacements.shop.store().liveSessions.size() == 1);
        assertEquals(View.VISIBLE, live.findViewById(R.id.flLiveMain).getVisibility());
        // A views count of 1 is the broadcaster alone in the room.
        Screens.until(() -> "1".equals(((TextView) live.findViewById(R.id.tvViews)).getText().toString()));
        return live;
    }

    /** Another device watching the room (customer 9): its PubNub client on the relay, keeping what it hears. */
    private PubNub viewer(String room, final List<JsonObject> heard) {
        PNConfiguration configuration = new PNConfiguration();
        // Separate keys and uuid "9" make the viewer a distinct user on the relay, with the same
        // id that chat puts in its payloads.
        configuration.setSubscribeKey("viewer").setPublishKey("viewer").setUuid("9");
        // Points the client at the relay's origin over plain HTTP.
        configuration.setOrigin(replacements.pubnub.origin()).setSecure(false);
        PubNub viewer = new PubNub(configuration);
        viewer.addListener(new SubscribeCallback() {
            @Override public void status(PubNub pubnub, PNStatus status) { }
            // Each message is kept as a JsonObject; status and presence callbacks are ignored.
            @Override public void message(PubNub pubnub, PNMessageResult message) { heard.add(message.getMessage().getAsJsonObject()); }
            @Override public void presence(PubNub pubnub, PNPresenceEventResult presence) { }
        });
        // withPresence also subscribes to the room's -pnpres channel.
        viewer.subscribe().channels(Collections.singletonList(room)).withPresence().execute();
        return viewer;
    }

    /** A chat payload as the viewer's app publishes it. */
    private static JsonObject chat(String type, String key, Object value) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("userId", "9");
        o.addProperty("username", "Viewer");
        o.addProperty("url", "");
        // Every value goes through String.valueOf; for example chat("join_room", "numUsers", 2)
        // sends numUsers as "2", alongside type, userId "9", username "Viewer" and an empty url.
        o.addProperty(key, String.valueOf(value));
        return o;
    }

    private static String text(JsonObject o, String key) {
        // A missing key reads as "", so callers can call trim or compare without a null check.
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    /** Signs in (as seller vendorId when given), opens the broadcast from the menu's StreamingActivity and creates the preview surface. */
    private LiveCategoryActivity openLive(String vendorId) throws Exception {
        // vendor_id goes onto customer "1"'s profile before signing in.
        if (vendorId != null) replacements.shop.store().customer("1").profile.addProperty("vendor_id", vendorId);
        replacements.signIn(context);
        ImageLoader.init(context);  // as the splash leaves it
        StreamingActivity menu = Robolectric.buildActivity(StreamingActivity.class).setup().get();
        // The intent the menu started during setup is used to build the broadcast screen.
        Intent next = shadowOf(menu).getNextStartedActivity();
        LiveCategoryActivity live = Robolectric.buildActivity(LiveCategoryActivity.class, next).setup().get();
        SurfaceView preview = live.findViewById(R.id.surface_view);
        // Robolectric never creates the SurfaceView's surface, so every registered callback is
        // told it was created.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(preview.getHolder());
        return live;
    }

    private static void layout(View view) {
        // 720 by 1280 pixels is the configured 360 by 640 dp at xhdpi, twice the dp values.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
    }

    /** The chat helper keeps one PubNub client for the process; each test gets a new one on its relay. */
    private static void resetPubNub() throws Exception {
        // ChatNewHelper's static field pubNub is reached by reflection.
        Field field = ChatNewHelper.class.getDeclaredField("pubNub");
        field.setAccessible(true);
        Object pubNub = field.get(null);
        // Any old client is destroyed before the field is set to null, so the helper builds a new
        // client on next use.
        if (pubNub != null) ((PubNub) pubNub).destroy();
        field.set(null, null);
    }
}
