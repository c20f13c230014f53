package com.gartavio.lovely;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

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
import com.gartavio.core.repository.ProductTimeRepository;
import com.gartavio.core.repository.ReportRepository;
import com.google.gson.Gson;

import gartavio.library.utility.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;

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
    private Application app;
    private Replacements replacements;
    private Login login;
    private final Gson gson = StringUtils.CreateGsonBuilder();

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        replacements = Replacements.start(app);
        login = replacements.signIn(app);
        afterSplash();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Screens.openGlEs2(app);
    }

    /** What the splash leaves behind: the screen size, the image loader and the repositories it refreshes. */
    private void afterSplash() throws InterruptedException {
        DeviceInfo.setDeviceInfo(Robolectric.buildActivity(Activity.class).create().get());
        ImageLoader.init(app);
        ProductTimeRepository.getInstance().refresh();
        ReportRepository.getInstance().refresh();
        LiveItemRepository.getInstance().refresh();
        for (int i = 0; i < 500 && ProductTimeRepository.getInstance().getProducts() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @After
    public void stop() {
        replacements.stop();
    }

    /** Builds and starts the activity, runs the looper until it settles, and writes its PNG. */
    private Intent open(Intent intent, String name) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        Intent next = Screens.settle(activity);
        shoot(activity, name, next);
        return next;
    }

    private static void shoot(Activity activity, String name, Intent next) throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        Screens.shoot(activity, new File(dir, "community-" + name + ".png"));
        System.out.println("community: " + name + (activity.isFinishing() ? " (finished)" : "")
                + (next != null ? " -> " + next.getComponent().getShortClassName() : ""));
    }

    private Intent intent(Class<? extends Activity> cls) {
        return new Intent(app, cls);
    }

    /** A 3 s recording as RecordFragment hands it to the preview: video, AAC audio, one frame info a frame. */
    private String recordModel() throws Exception {
        RecordModel model = Recordings.model(app, 3);
        // Robolectric's media classes read no files: they answer what they are told.
        ShadowMediaMetadataRetriever.addMetadata(model.videoPath, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(model.videoPath), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(model.audioPath), new ShadowMediaPlayer.MediaInfo(3000, 0));
        return gson.toJson(model);
    }

    private Download download() {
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
        System.setProperty("lovely.mainType", "2");
        app.getSharedPreferences("guide", Context.MODE_PRIVATE).edit().putBoolean("main_01", true).commit();
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent(SplashActivity.class)).setup().get();
        Activity main = Robolectric.buildActivity(com.gartavio.core.MainType2Activity.class, Screens.settle(splash)).setup().get();
        Screens.settle(main);
        main.findViewById(R.id.rlAlarm).performClick();
        shoot(main, "Alarm", Screens.settle(main));
        System.clearProperty("lovely.mainType");
    }

    @Test
    public void recordReady() throws Exception {
        open(intent(com.gartavio.core.RecordReadyActivity.class), "RecordReadyActivity");
    }

    @Test
    public void record() throws Exception {
        open(intent(com.gartavio.core.RecordActivity.class).putExtra("audio_path", ""), "RecordActivity");
    }

    @Test
    public void recordPreview() throws Exception {
        open(intent(com.gartavio.core.RecordPreviewActivity.class).putExtra("RecordModel", recordModel()),
                "RecordPreviewActivity");
    }

    @Test
    public void recordEdit() throws Exception {
        open(intent(com.gartavio.core.RecordEditActivity.class).putExtra("RecordModel", recordModel()),
                "RecordEditActivity");
    }

    @Test
    public void recordMusicCategoryDetail() throws Exception {
        Category category = new Category();
        category.category_id = "1";
        category.name = "Dance";
        open(intent(com.gartavio.core.RecordMusicCategoryDetailActivity.class)
                .putExtra("select_music", false).putExtra("category", gson.toJson(category)),
                "RecordMusicCategoryDetailActivity");
    }

    @Test
    public void videoTrimmer() throws Exception {
        LocalVideoInfo video = new LocalVideoInfo();
        video.videoPath = gson.fromJson(recordModel(), RecordModel.class).videoPath;
        video.durationMills = 3000;
        video.strDuration = "00:03";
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
        HashTag crew = new HashTag();
        crew.filter_id = "1";
        crew.name = "summer";
        crew.count = "0";
        crew.products = new ArrayList<Product>();
        open(intent(com.gartavio.core.CrewActivity.class).putExtra("crew", gson.toJson(crew)), "CrewActivity");
    }

    @Test
    public void liveCategory() throws Exception {
        open(intent(com.gartavio.core.LiveCategoryActivity.class), "LiveCategoryActivity");
    }

    @Test
    public void streaming() throws Exception {
        Intent next = open(intent(com.gartavio.core.StreamingActivity.class), "StreamingActivity");
        assertEquals(com.gartavio.core.LiveCategoryActivity.class.getName(), next.getComponent().getClassName());
    }

    /** com.gartavio.core.DiamondActivity, the name GiftDialog opens. */
    @Test
    public void giftDiamond() throws Exception {
        open(intent(com.gartavio.core.DiamondActivity.class), "GiftDiamondActivity");
    }

    @Test
    public void setting() throws Exception {
        open(intent(com.gartavio.core.community.activity.SettingActivity.class), "SettingActivity");
    }

    @Test
    public void shop() throws Exception {
        open(intent(com.gartavio.core.community.activity.ShopActivity.class), "ShopActivity");
    }

    @Test
    public void bean() throws Exception {
        open(intent(com.gartavio.core.community.activity.BeanActivity.class), "BeanActivity");
    }

    @Test
    public void diamond() throws Exception {
        open(intent(com.gartavio.core.community.activity.DiamondActivity.class), "DiamondActivity");
    }

    @Test
    public void following() throws Exception {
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
        open(intent(com.gartavio.core.community.activity.BlockListActivity.class), "BlockListActivity");
    }

    @Test
    public void feedback() throws Exception {
        open(intent(com.gartavio.core.community.activity.FeedbackActivity.class), "FeedbackActivity");
    }
}
