/*
 * Builds each community, creation and live screen under Robolectric and writes one PNG per screen,
 * panel or dialog. Before every test, start brings up the Replacements servers and signs in. It
 * then repeats what the splash leaves behind and registers a back camera and GL ES 2.0. After
 * every test, stop shuts the servers down again. A test either hands an explicit Intent to open,
 * which builds, settles and shoots the activity, or clicks controls between shoot calls so each
 * picture shows the state the clicks left. Every shot runs Screens.settle first, and the Intent it
 * returns names the screen the activity tried to start next.
 */
package com.gartavio.lovely;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Category;
import com.gartavio.core.models.Download;
import com.gartavio.core.models.HashTag;
import com.gartavio.core.models.LocalVideoInfo;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.RecordModel;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.repository.LiveItemRepository;
import com.gartavio.core.repository.ProductCache;
import com.gartavio.core.repository.ProductTimeRepository;
import com.gartavio.core.repository.ReportRepository;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import gartavio.library.utility.DeviceInfo;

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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens each community, creation and live screen from an Intent like the one its caller builds,
 * signed in on the shop replacement, and writes a PNG of it to target/screens/community-NAME.png.
 * Not part of the default test set: mvn -B -o test -Dtest=CommunityScreensCommand
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostGl.class)
public class CommunityScreensCommand {
    /**
     * Set first in start; every intent, shared-preference edit and Replacements call goes through
     * this application.
     */
    private Application app;
    /**
     * Created fresh for each test and stopped in stop; liveChat and blockList edit its shop store
     * directly before opening a screen.
     */
    private Replacements replacements;
    /**
     * The signed-in account; its customer_id feeds the following, fans and blockList extras, and
     * liveChat replaces it after turning the account into a seller.
     */
    private Login login;
    /**
     * Serialises models into the string extras with the app's own Gson setup; recordModel's JSON
     * is also read back with it in videoTrimmer.
     */
    private final Gson gson = StringUtils.CreateGsonBuilder();

    @Before
    public void start() throws Exception {
        // Must come first: Replacements.start loads the server addresses into this application
        // before signIn talks to them.
        app = RuntimeEnvironment.getApplication();
        replacements = Replacements.start(app);
        // signIn needs the servers from the previous step, because it calls the shop through the
        // address start just loaded.
        login = replacements.signIn(app);
        afterSplash();
        // Camera 0 for the old Camera API: back-facing, sensor mounted at 90 degrees as on a
        // portrait phone, so screens that open the camera find one.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // Reports GL ES 2.0 so GPUImage-based screens accept the device; the HostGl shadow named
        // in @Config does their drawing.
        Screens.openGlEs2(app);
    }

    /** What the splash leaves behind: the screen size, the image loader and the repositories it refreshes. */
    private void afterSplash() throws InterruptedException {
        // A plain created Activity carries the w360dp-h640dp-xhdpi qualifiers from @Config, so
        // DeviceInfo records that screen size.
        DeviceInfo.setDeviceInfo(Robolectric.buildActivity(Activity.class).create().get());
        ImageLoader.init(app);
        ProductTimeRepository.getInstance().refresh();
        ReportRepository.getInstance().refresh();
        LiveItemRepository.getInstance().refresh();
        // Polls at most 500 rounds, each idling the main looper and sleeping 10 ms (about 5 s of
        // sleep), until the product times have arrived. If they never arrive, the loop just ends
        // and the test goes on.
        for (int i = 0; i < 500 && ProductTimeRepository.getInstance().getProducts() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @After
    public void stop() {
        // Runs after every test, failed or not, so servers, ports and lovely.* properties never
        // carry over into the next test.
        replacements.stop();
    }

    /** Runs the looper until the activity settles and writes a PNG of the dialog the fragment manager added last; returns that dialog. */
    private static android.support.v4.app.DialogFragment shootDialog(Activity activity, android.support.v4.app.FragmentManager fragments, String name) throws Exception {
        // Lets the click's dialog get added and drawn before the fragment list is read.
        Screens.settle(activity);
        List<android.support.v4.app.Fragment> shown = fragments.getFragments();
        // Takes the last fragment in the list as the dialog: if the last one is not a
        // DialogFragment the cast throws, and an empty list throws IndexOutOfBoundsException.
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) shown.get(shown.size() - 1);
        // A dialog draws in its own window, so its decor view is shot; the activity's PNG would
        // not contain it. target/screens must already exist, since only the activity variant of
        // shoot creates it.
        Screens.shoot(dialog.getDialog().getWindow().getDecorView(), new File("target/screens/community-" + name + ".png"));
        System.out.println("community: " + name);
        // Returned so a caller can dismiss it before opening the next dialog, as main does with
        // the banner.
        return dialog;
    }

    /** Builds and starts the activity, runs the looper until it settles, and writes its PNG. */
    private Intent open(Intent intent, String name) throws Exception {
        // The class comes back from the Intent's explicit component, so intent() must have named
        // an Activity subclass; asSubclass throws ClassCastException otherwise.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible before the screen is settled
        // and shot.
        return shoot(Robolectric.buildActivity(cls, intent).setup().get(), name);
    }

    /** Runs the looper until the activity settles and writes its PNG; returns the screen it starts, if any. */
    private Intent shoot(Activity activity, String name) throws Exception {
        // settle returns the first Intent with a component that the activity or the application
        // starts, or null once the looper has stayed quiet; the PNG is taken in both cases.
        Intent next = Screens.settle(activity);
        shoot(activity, name, next);
        return next;
    }

    /**
     * Writes target/screens/community-NAME.png and logs the name. It adds "(finished)" if the
     * activity called finish and "-> ShortName" for the next screen. next, when present, always
     * has a component, because settle returns only such intents.
     */
    private static void shoot(Activity activity, String name, Intent next) throws Exception {
        File dir = new File("target/screens");
        // Creates the folder on first use; when it already exists mkdirs returns false, which is
        // ignored.
        dir.mkdirs();
        Screens.shoot(activity, new File(dir, "community-" + name + ".png"));
        System.out.println("community: " + name + (activity.isFinishing() ? " (finished)" : "")
                + (next != null ? " -> " + next.getComponent().getShortClassName() : ""));
    }

    private Intent intent(Class<? extends Activity> cls) {
        // An explicit Intent on the application context; open relies on its component to find the
        // class to build.
        return new Intent(app, cls);
    }

    /** A 3 s recording as RecordFragment hands it to the preview: video, AAC audio, one frame info a frame. */
    private String recordModel() throws Exception {
        // Encodes a real 3 s MP4 and AAC file through javacv, so both paths exist on disk with
        // real content.
        RecordModel model = Recordings.model(app, 3);
        // Robolectric's media classes read no files: they answer what they are told.
        ShadowMediaMetadataRetriever.addMetadata(model.videoPath, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        // MediaInfo(3000, 0) means a 3000 ms duration and no preparation delay. It is registered
        // for both paths so a player on either file prepares at once and reports 3 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(model.videoPath), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(model.audioPath), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Sent as JSON because the creation screens take the model as the RecordModel string
        // extra.
        return gson.toJson(model);
    }

    private Download download() {
        // All fields are strings, the duration included ("30"); MusicActivity receives this entry
        // as the JSON "music" extra.
        Download music = new Download();
        music.download_id = "1";
        music.title = "Summer Breeze";
        music.name = "Lovely Closet";
        music.duration = "30";
        return music;
    }

    /** The alarm tab of the community main screen, reached from the splash with the guides seen. */
    @Test
    public void alarm() throws Exception {
        // Read when the splash runs, which then starts MainType2Activity, the community main
        // screen. The property is cleared at the end of the test.
        System.setProperty("lovely.mainType", "2");
        // Marks the first guide as seen so its overlay doesn't cover the tabs; commit writes
        // synchronously, before the splash is built.
        app.getSharedPreferences("guide", Context.MODE_PRIVATE).edit().putBoolean("main_01", true).commit();
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent(SplashActivity.class)).setup().get();
        // The main screen is built from the exact Intent the splash started, so whatever extras
        // the splash put on it come along.
        Activity main = Robolectric.buildActivity(com.gartavio.core.MainType2Activity.class, Screens.settle(splash)).setup().get();
        Screens.settle(main);
        main.findViewById(R.id.rlAlarm).performClick();
        // The settle result goes into the log line, showing any screen the alarm tab tries to
        // open.
        shoot(main, "Alarm", Screens.settle(main));
        System.clearProperty("lovely.mainType");
    }

    @Test
    public void recordReady() throws Exception {
        Activity ready = Robolectric.buildActivity(com.gartavio.core.RecordReadyActivity.class,
                intent(com.gartavio.core.RecordReadyActivity.class)).setup().get();
        shoot(ready, "RecordReadyActivity");
        // The search click changes the same activity, so the second shot is of the same instance
        // after the click.
        ready.findViewById(R.id.flSearch).performClick();
        shoot(ready, "RecordReadyActivity-search");
    }

    @Test
    public void record() throws Exception {
        // audio_path is an empty string, the same extra the story test passes.
        open(intent(com.gartavio.core.RecordActivity.class).putExtra("audio_path", ""), "RecordActivity");
    }

    @Test
    public void recordPreview() throws Exception {
        Activity preview = Robolectric.buildActivity(com.gartavio.core.RecordPreviewActivity.class,
                intent(com.gartavio.core.RecordPreviewActivity.class).putExtra("RecordModel", recordModel())).setup().get();
        shoot(preview, "RecordPreviewActivity");
        // The panels are opened one after another on the same activity, each shot before the next
        // click.
        preview.findViewById(R.id.ibFilter).performClick();
        shoot(preview, "RecordPreviewActivity-filters");
        // The confirm button is clicked before the sticker button, so the sticker panel is opened
        // from the state the filter panel leaves on confirm.
        preview.findViewById(R.id.ibFilterConfirm).performClick();
        preview.findViewById(R.id.ibSticker).performClick();
        shoot(preview, "RecordPreviewActivity-stickers");
        ((RecyclerView) preview.findViewById(R.id.rvItem)).findViewHolderForAdapterPosition(3).itemView.performClick();
        preview.findViewById(R.id.ibText).performClick();
        shoot(preview, "RecordPreviewActivity-text");
    }

    @Test
    public void recordEdit() throws Exception {
        open(intent(com.gartavio.core.RecordEditActivity.class).putExtra("RecordModel", recordModel()),
                "RecordEditActivity");
    }

    @Test
    public void recordMusicCategoryDetail() throws Exception {
        Category category = new Category();
        // RecordMusicCategoryDetailActivity receives the category as JSON; select_music is passed
        // as false.
        category.category_id = "1";
        category.name = "Dance";
        open(intent(com.gartavio.core.RecordMusicCategoryDetailActivity.class)
                .putExtra("select_music", false).putExtra("category", gson.toJson(category)),
                "RecordMusicCategoryDetailActivity");
    }

    @Test
    public void videoTrimmer() throws Exception {
        LocalVideoInfo video = new LocalVideoInfo();
        // Reuses the path of a fresh 3 s recording; the shadows report 3000 ms for it, matching
        // durationMills and the "00:03" text.
        video.videoPath = gson.fromJson(recordModel(), RecordModel.class).videoPath;
        video.durationMills = 3000;
        video.strDuration = "00:03";
        // LocalVideoInfo goes in as an object extra, not JSON, so it must be Serializable or
        // Parcelable for putExtra to accept it.
        open(intent(com.gartavio.core.VideoTrimmerActivity.class).putExtra("video_path", video),
                "VideoTrimmerActivity");
    }

    @Test
    public void story() throws Exception {
        // No screen starts it; the extras are those RecordActivity gets from the record-ready screen.
        open(intent(com.gartavio.core.StoryActivity.class).putExtra("audio_path", ""), "StoryActivity");
    }

    @Test
    public void music() throws Exception {
        open(intent(com.gartavio.core.MusicActivity.class).putExtra("music", gson.toJson(download())), "MusicActivity");
    }

    @Test
    public void crew() throws Exception {
        // A crew with count "0" and an empty product list, handed over as the JSON "crew" extra.
        HashTag crew = new HashTag();
        crew.filter_id = "1";
        crew.name = "summer";
        crew.count = "0";
        crew.products = new ArrayList<Product>();
        open(intent(com.gartavio.core.CrewActivity.class).putExtra("crew", gson.toJson(crew)), "CrewActivity");
    }

    /** A seller (vendor 1) gone live on the second channel, with a chat message of its own. */
    @Test
    public void liveChat() throws Exception {
        // Setting vendor_id 1 on the stored profile and signing in again turns the account into a
        // seller before any screen reads the login.
        replacements.shop.store().customer(login.customer_id).profile.addProperty("vendor_id", "1");
        login = replacements.signIn(app);
        // Granted up front so the streaming screens find the permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One camera at the LEGACY hardware level, registered on Camera2's CameraManager as id
        // "0", so code querying camera2 finds a device.
        CameraCharacteristics legacy = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(legacy).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", legacy);
        // StreamingActivity is built only to capture the Intent it starts; the streaming test
        // asserts that this Intent names LiveCategoryActivity.
        Intent next = shadowOf(Robolectric.buildActivity(com.gartavio.core.StreamingActivity.class).setup().get()).getNextStartedActivity();
        final Activity live = Robolectric.buildActivity(com.gartavio.core.LiveCategoryActivity.class, next).setup().get();
        SurfaceView preview = live.findViewById(R.id.surface_view);
        // Robolectric's surface holder never creates a surface by itself, so every registered
        // callback is told surfaceCreated by hand to run the screen's preview setup.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(preview.getHolder());
        // Screens.until idles the looper in 20 ms steps for up to two minutes until the start
        // button is visible.
        Screens.until(() -> live.findViewById(R.id.btnStart).getVisibility() == View.VISIBLE);
        shoot(live, "LiveCategoryActivity-channels");
        ((RecyclerView) live.findViewById(R.id.rvCategory)).getChildAt(1).findViewById(R.id.llRoot).performClick();
        live.findViewById(R.id.btnStart).performClick();
        // Waits until the view counter reads "1" before typing the chat message.
        Screens.until(() -> "1".equals(Screens.text(live, R.id.tvViews)));
        ((EditText) live.findViewById(R.id.etMessage)).setText("Welcome to my live");
        // The send button is clicked after the text is set, so the chat shot shows the sent
        // message.
        live.findViewById(R.id.ibSendEnter).performClick();
        shoot(live, "LiveCategoryActivity-chat");
    }

    @Test
    public void liveCategory() throws Exception {
        open(intent(com.gartavio.core.LiveCategoryActivity.class), "LiveCategoryActivity");
    }

    @Test
    public void streaming() throws Exception {
        // open returns settle's Intent; if StreamingActivity started nothing it is null and the
        // assertion throws NullPointerException.
        Intent next = open(intent(com.gartavio.core.StreamingActivity.class), "StreamingActivity");
        assertEquals(com.gartavio.core.LiveCategoryActivity.class.getName(), next.getComponent().getClassName());
    }

    /** com.gartavio.core.DiamondActivity, the name GiftDialog opens. */
    @Test
    public void giftDiamond() throws Exception {
        // Installed before the activity is built, so a bind to the billing service at start finds
        // it.
        Screens.playBilling(app);
        open(intent(com.gartavio.core.DiamondActivity.class), "GiftDiamondActivity");
    }

    /** The community main screen as the splash opens it for the stored login (the feed), then its Search and Me (own profile) tabs. */
    @Test
    public void main() throws Exception {
        // Routes the splash to MainType2Activity; finally clears it even when a shot fails, so
        // later tests in the same JVM don't see it.
        System.setProperty("lovely.mainType", "2");
        try {
            // Only email and password are stored, as for a returning user; the splash signs in
            // from them.
            Login stored = new Login();
            stored.email = Replacements.EMAIL;
            stored.password = Replacements.PASSWORD;
            ConfigHelper.setLogin(app, stored);
            Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup().get();
            // The controller is kept because the activity is paused and resumed later to trigger
            // the level-up dialog.
            ActivityController<com.gartavio.core.MainType2Activity> controller =
                    Robolectric.buildActivity(com.gartavio.core.MainType2Activity.class, Screens.settle(splash)).setup();
            com.gartavio.core.MainType2Activity main = controller.get();
            shoot(main, "MainType2Activity");
            // Past the two guides the replacement's popup banner shows; a level reached while away shows on the next resume.
            main.findViewById(R.id.llGuide01).performClick();
            Screens.settle(main);
            main.findViewById(R.id.llGuide02).performClick();
            // The banner is dismissed right after its shot so it is not the last dialog when the
            // level-up one is looked for.
            shootDialog(main, main.getSupportFragmentManager(), "BannerPopupDialog").dismiss();
            // Setting the flag and then cycling pause and resume shows the level-up dialog on the
            // next resume.
            ConfigHelper.setLevelUp(true);
            controller.pause().resume();
            // The level-up dialog lives in MainTabFragment's child fragment manager, not the
            // activity's, so that manager is searched.
            for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof com.gartavio.core.community.fragment.MainTabFragment) shootDialog(main, f.getChildFragmentManager(), "LevelUpDialog");
            // The Search and Me tabs switch the same activity, so each is shot straight after its
            // click.
            main.findViewById(R.id.rlSearch).performClick();
            shoot(main, "MainType2Activity-search");
            main.findViewById(R.id.rlMe).performClick();
            shoot(main, "MainType2Activity-me");
        } finally {
            System.clearProperty("lovely.mainType");
        }
    }

    /** The feed page's dialogs, each as the page's own control opens it. */
    @Test
    public void videoDialogs() throws Exception {
        List<Product> products = new ArrayList<>();
        // Products from the shop store go into ProductCache under a fresh key; the list screen
        // receives only the key.
        for (JsonObject p : replacements.shop.store().products()) products.add(gson.fromJson(p, Product.class));
        int key = ProductCache.getInstance().newKey();
        ProductCache.getInstance().setProduct(key, products);
        Activity list = Robolectric.buildActivity(com.gartavio.core.ProductDetailListActivity.class,
                intent(com.gartavio.core.ProductDetailListActivity.class).putExtra("page", 0).putExtra("index", 0)
                        .putExtra("name", "MainType2Activity").putExtra("product_key", key)).setup().get();
        Screens.settle(list);
        // names and controls pair by index, so a new dialog needs an entry in both arrays at the
        // same position.
        String[] names = {"CommentDialog", "ShareDialog", "GiftDialog"};
        int[] controls = {R.id.llReview, R.id.ibEtc, R.id.flGift};
        for (int i = 0; i < controls.length; i++) {
            list.findViewById(controls[i]).performClick();
            Screens.settle(list);
            // These dialogs are platform android.app fragments, so they are read from
            // getFragmentManager instead of through the support-library shootDialog.
            List<android.app.Fragment> shown = list.getFragmentManager().getFragments();
            // The last fragment in the list is taken to be the dialog the click just opened.
            android.app.DialogFragment dialog = (android.app.DialogFragment) shown.get(shown.size() - 1);
            Screens.shoot(dialog.getDialog().getWindow().getDecorView(), new File("target/screens/community-" + names[i] + ".png"));
            System.out.println("community: " + names[i]);
            // Dismissing and settling before the next click keeps the next dialog last in the
            // fragment list.
            dialog.dismiss();
            Screens.settle(list);
        }
    }

    /** The product video page with its detail panel open: follow, wish list and cart. */
    @Test
    public void productDetail() throws Exception {
        // The first product of the seeded store, passed as JSON under PRODUCT_TAG, with CART_TAG
        // false.
        Product product = gson.fromJson(replacements.shop.store().products().get(0), Product.class);
        Activity page = Robolectric.buildActivity(com.gartavio.core.ProductDetailActivity.class,
                intent(com.gartavio.core.ProductDetailActivity.class)
                        .putExtra(com.gartavio.core.ProductDetailActivity.PRODUCT_TAG, gson.toJson(product))
                        .putExtra(com.gartavio.core.ProductDetailActivity.CART_TAG, false)).setup().get();
        Screens.settle(page);
        // Opens the detail panel with follow, wish list and cart before the shot.
        page.findViewById(R.id.ivShowDetail).performClick();
        shoot(page, "ProductDetailActivity-detail");
    }

    @Test
    public void setting() throws Exception {
        open(intent(com.gartavio.core.community.activity.SettingActivity.class), "SettingActivity");
    }

    @Test
    public void shop() throws Exception {
        Activity shop = Robolectric.buildActivity(com.gartavio.core.community.activity.ShopActivity.class,
                intent(com.gartavio.core.community.activity.ShopActivity.class)).setup().get();
        shoot(shop, "ShopActivity");
        // The info button's detail view is shot on the same activity.
        shop.findViewById(R.id.ibInfo).performClick();
        shoot(shop, "ShopActivity-detail");
    }

    @Test
    public void bean() throws Exception {
        open(intent(com.gartavio.core.community.activity.BeanActivity.class), "BeanActivity");
    }

    /** From the beans page: the PayPal account page, the withdraw agreement, the withdraw page and the history. */
    @Test
    public void withdraw() throws Exception {
        Activity beans = Robolectric.buildActivity(com.gartavio.core.community.activity.BeanActivity.class,
                intent(com.gartavio.core.community.activity.BeanActivity.class)).setup().get();
        // The clicks follow the path from payment account to history, and each control is looked
        // up only after the previous click has been handled.
        Screens.settle(beans);
        beans.findViewById(R.id.rlPaymentAccount).performClick();
        Screens.settle(beans);
        beans.findViewById(R.id.rlPaypal).performClick();
        shoot(beans, "PaypalAccount");
        beans.findViewById(R.id.rlWithdraw).performClick();
        shoot(beans, "WithdrawAgreement");
        beans.findViewById(R.id.rlAgree).performClick();
        shoot(beans, "Withdraw");
        beans.findViewById(R.id.tvHistory).performClick();
        shoot(beans, "ExchangeHistory");
    }

    @Test
    public void diamond() throws Exception {
        // Billing is installed before the activity is built, as in giftDiamond.
        Screens.playBilling(app);
        open(intent(com.gartavio.core.community.activity.DiamondActivity.class), "DiamondActivity");
    }

    @Test
    public void following() throws Exception {
        // Passes the signed-in customer's own id, so the screen lists that account's follows.
        open(intent(com.gartavio.core.community.activity.FollowingActivity.class)
                .putExtra("customer_id", login.customer_id), "FollowingActivity");
    }

    @Test
    public void fans() throws Exception {
        open(intent(com.gartavio.core.community.activity.FansActivity.class)
                .putExtra("customer_id", login.customer_id), "FansActivity");
    }

    @Test
    public void level() throws Exception {
        open(intent(com.gartavio.core.community.activity.LevelActivity.class), "LevelActivity");
    }

    @Test
    public void blockList() throws Exception {
        // Adds customer "2" to the signed-in customer's blocks in the store before the screen
        // loads, so the list has an entry.
        replacements.shop.store().customer(login.customer_id).blocks.add("2");
        open(intent(com.gartavio.core.community.activity.BlockListActivity.class), "BlockListActivity");
    }

    @Test
    public void feedback() throws Exception {
        open(intent(com.gartavio.core.community.activity.FeedbackActivity.class), "FeedbackActivity");
    }
}
