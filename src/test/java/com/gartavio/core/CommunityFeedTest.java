package com.gartavio.core;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.gartavio.core.adapter.ProductPagerAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.community.fragment.CommunityAlarmFragment;
import com.gartavio.core.community.fragment.CommunitySearchFragment;
import com.gartavio.core.community.fragment.MainVideoFragment;
import com.gartavio.core.community.fragment.ProfileFragment;
import com.gartavio.core.community.fragment.child.ProductThumbFragment;
import com.gartavio.core.community.fragment.child.VideoDetailFragment;
import com.gartavio.core.community.fragment.child.VideoDetailListFragment;
import com.gartavio.core.dialog.BannerPopupDialog;
import com.gartavio.core.dialog.CommentDialog;
import com.gartavio.core.dialog.GiftDialog;
import com.gartavio.core.dialog.LevelUpDialog;
import com.gartavio.core.dialog.ShareDialog;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.repository.LiveItemRepository;
import com.gartavio.core.repository.ProductCache;
import com.gartavio.lovely.HostGl;
import com.gartavio.lovely.R;
import com.gartavio.lovely.Replacements;
import com.gartavio.lovely.Screens;
import com.gartavio.lovely.SplashActivity;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.gartavio.lovely.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The community main screen, its video feed, comments, share sheet and gifts, and
 * the video list opened on a ProductCache key, from the splash with the shop replacement running.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostGl.class)
public class CommunityFeedTest {
    private Application app;
    private Replacements replacements;
    /** What the community screen started while settling after its start, or null. */
    private Intent started;
    private ActivityController<MainType2Activity> communityScreen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ApiClient.clear();
        ConfigHelper.setToken(null);
        ConfigHelper.setLevelUp(false);
        replacements = Replacements.start(app);
        System.setProperty("lovely.mainType", "2");
        Screens.openGlEs2(app);
        // Every source the player is given plays as a 10 s video.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(10_000, 0);
            }
        });
    }

    @After
    public void tearDown() {
        System.clearProperty("lovely.mainType");
        replacements.stop();
    }

    /** From the splash, with the stored login and the guides already seen, to the settled community screen. */
    private MainType2Activity openCommunity(Intent splashIntent) throws Exception {
        Login login = new Login();
        login.email = Replacements.EMAIL;
        login.password = Replacements.PASSWORD;
        ConfigHelper.setLogin(app, login);
        app.getSharedPreferences("guide", Context.MODE_PRIVATE).edit()
                .putBoolean("main_01", true).putBoolean("main_gift", true).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        Intent main = Screens.settle(splash);
        assertNotNull("the splash opened no main screen", main);
        communityScreen = Robolectric.buildActivity(MainType2Activity.class, main).setup();
        MainType2Activity community = communityScreen.get();
        started = Screens.settle(community);
        return community;
    }

    private MainType2Activity openCommunity() throws Exception {
        return openCommunity(new Intent(app, SplashActivity.class));
    }

    private static Object field(Object owner, String name) throws Exception {
        Class<?> c = owner.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T child = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    /** The video page showing in a video list. */
    private static VideoDetailFragment showing(VideoDetailListFragment list) throws Exception {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) field(list, "viewPager");
        return (VideoDetailFragment) ((ProductPagerAdapter) field(list, "pagerAdapter")).getRegisteredFragment(pager.getCurrentItem());
    }

    private static VideoDetailFragment hotVideo(MainType2Activity community) throws Exception {
        MainVideoFragment feed = find(community.getSupportFragmentManager(), MainVideoFragment.class);
        return showing((VideoDetailListFragment) field(feed, "hotFragment"));
    }

    private static Product productOf(VideoDetailFragment video) throws Exception {
        return (Product) field(video, "product");
    }

    private static void click(View root, int id) {
        View v = root.findViewById(id);
        assertNotNull(v);
        assertTrue(v.performClick());
    }

    /** A dialog the feed shows through the framework's fragment manager. */
    private static <T> T frameworkDialog(MainType2Activity community, Class<T> type) {
        for (android.app.Fragment f : community.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName() + " showing");
    }

    /** Settles the screen until the condition holds (the app's own threads may outlast one settle). */
    private static void until(android.app.Activity activity, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Screens.settle(activity);
        }
    }

    /** A tap on the video (down and up at one point), at the given uptime. */
    private static void tap(View v, long at) {
        MotionEvent down = MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, 200, 0);
        MotionEvent up = MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 100, 200, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
    }

    @Test
    public void communityMainSwitchesTabsCountsAlarmsOpensTheCameraAndShowsLevelUpAndBanner() throws Exception {
        MainType2Activity community = openCommunity();
        FragmentManager fm = community.getSupportFragmentManager();
        View root = community.getWindow().getDecorView();

        // The popup banner of the replacement shows once the guides are passed.
        BannerPopupDialog banner = find(fm, BannerPopupDialog.class);
        assertNotNull("no banner popup", banner);
        assertEquals("11", ((com.gartavio.core.models.Banner) field(banner, "banner")).banner_id);
        click(banner.getView(), R.id.btnConfirm);
        Screens.settle(community);
        assertFalse(ConfigHelper.showBannerPopup(app, "11"));

        // The alarm badge counts the unread inbox of the replacement.
        TextView badge = community.findViewById(R.id.tvAlarmBadge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertTrue(Integer.parseInt(badge.getText().toString()) > 0);

        click(root, R.id.rlSearch);
        Screens.settle(community);
        assertTrue(find(fm, CommunitySearchFragment.class).isVisible());
        assertFalse(find(fm, MainVideoFragment.class).isVisible());
        click(root, R.id.rlAlarm);
        Screens.settle(community);
        assertTrue(find(fm, CommunityAlarmFragment.class).isVisible());
        assertEquals(View.INVISIBLE, badge.getVisibility());
        click(root, R.id.rlMe);
        Screens.settle(community);
        assertTrue(find(fm, ProfileFragment.class).isVisible());
        click(root, R.id.rlFeed);
        Screens.settle(community);
        assertTrue(find(fm, MainVideoFragment.class).isVisible());

        // Signed out, the camera is ignored; signed in, it opens the record-ready screen, and is off until it answers.
        Login signedIn = ConfigHelper.getLogin(app);
        ConfigHelper.setLogin(app, null);
        click(root, R.id.btnCamera);
        assertEquals(null, Screens.settle(community));
        ConfigHelper.setLogin(app, signedIn);
        click(root, R.id.btnCamera);
        Intent camera = Screens.settle(community);
        assertEquals(RecordReadyActivity.class.getName(), camera.getComponent().getClassName());
        assertFalse(community.findViewById(R.id.btnCamera).isEnabled());

        // A level reached while away shows the level-up dialog on the next resume, once; left
        // within half a second, the screen shows it on the resume after.
        ConfigHelper.setLevelUp(true);
        communityScreen.pause().resume();
        communityScreen.pause().saveInstanceState(new Bundle()).stop();
        Screens.settle(community);
        assertTrue(ConfigHelper.getLevelUp());
        communityScreen.start().resume();
        Screens.settle(community);
        assertNotNull(find(fm, LevelUpDialog.class));
        assertFalse(ConfigHelper.getLevelUp());
        // Leaving the app closes the screen with its videos.
        communityScreen.pause().stop().destroy();
    }

    /** Watching a live video earns experience on the server for each ten minutes, and a new level sets the level-up dialog's flag. */
    @Test
    public void watchingALiveVideoEarnsExperienceAndANewLevelSetsTheLevelUp() throws Exception {
        openCommunity(shareLink("4"));
        List<Product> live = ProductCache.getInstance().getProduct(started.getIntExtra("product_key", -1));
        com.google.gson.JsonObject demo = new ShopStoreView().demo().profile;
        // Left before ten minutes: nothing is earned.
        watch(live, Duration.ofMinutes(1));
        assertFalse(demo.has("exp"));
        assertFalse(ConfigHelper.getLevelUp());
        // Ten minutes earn 100, level 2, kept with the login.
        watch(live, Duration.ofMinutes(10));
        assertEquals(100, demo.get("exp").getAsInt());
        assertEquals(2, demo.get("level").getAsInt());
        assertTrue(ConfigHelper.getLevelUp());
        assertEquals(2, ConfigHelper.getLogin(app).level);
        // Ten more earn 200 in all, still level 2: no new level to show.
        ConfigHelper.setLevelUp(false);
        watch(live, Duration.ofMinutes(10));
        assertEquals(200, demo.get("exp").getAsInt());
        assertFalse(ConfigHelper.getLevelUp());
    }

    /** Opens the video list on the live video, watches it for the given time and leaves it. */
    private void watch(List<Product> live, Duration time) throws Exception {
        Intent list = new Intent(started).putExtra("product_key", ProductCache.getInstance().newKey());
        ProductCache.getInstance().setProduct(list.getIntExtra("product_key", -1), live);
        ActivityController<ProductDetailListActivity> screen = Robolectric.buildActivity(ProductDetailListActivity.class, list).setup();
        Screens.settle(screen.get());
        // A live video's page offers to join the chat where others offer reviews.
        assertEquals(View.INVISIBLE, screen.get().findViewById(R.id.llReview).getVisibility());
        assertEquals(app.getString(R.string.chart_join), ((TextView) screen.get().findViewById(R.id.tvShowEdit)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(time);
        screen.pause().stop().destroy();
        Screens.settle(communityScreen.get());
    }

    @Test
    public void hotFeedPlaysPausesLikesFollowsPagesAndOpensTags() throws Exception {
        MainType2Activity community = openCommunity();
        VideoDetailFragment video = hotVideo(community);
        Product product = productOf(video);
        assertEquals("9", product.id);
        assertTrue("the first hot video is not playing", video.isPlaying());
        // Playing it counted a view on the server, and the answer is shown.
        assertEquals("881", replacements.shop.store().product("9").get("viewed").getAsString());
        assertEquals("881", ((TextView) video.getView().findViewById(R.id.tvViews)).getText().toString());

        // A tap pauses, the next resumes.
        View background = video.getView().findViewById(R.id.vBackground);
        tap(background, SystemClock.uptimeMillis());
        Screens.settle(community);
        assertFalse(video.isPlaying());
        tap(background, SystemClock.uptimeMillis() + 1000);
        Screens.settle(community);
        assertTrue(video.isPlaying());

        // A double tap likes, counted on the server; the heart then unlikes.
        long t = SystemClock.uptimeMillis() + 2000;
        tap(background, t);
        tap(background, t + 120);
        Screens.settle(community);
        ShopStoreView server = new ShopStoreView();
        assertTrue(server.demo().likes.contains("9"));
        assertEquals("121", server.product("9", "liked"));
        assertEquals("121", ((TextView) video.getView().findViewById(R.id.tvLikes)).getText().toString());
        // A second double tap only likes, so it counts nothing more.
        tap(background, t + 1000);
        tap(background, t + 1120);
        Screens.settle(community);
        assertEquals("121", server.product("9", "liked"));
        click(video.getView(), R.id.llLike);
        Screens.settle(community);
        assertFalse(server.demo().likes.contains("9"));
        assertEquals("120", server.product("9", "liked"));

        // Following the author is kept by the server, and the follow id unfollows.
        click(video.getView(), R.id.ibFollow);
        Screens.settle(community);
        assertTrue(server.demo().follows.contains("3"));
        assertTrue(product.vendor.isFollow);
        click(video.getView(), R.id.ibFollow);
        Screens.settle(community);
        assertFalse(server.demo().follows.contains("3"));

        // Near the end of the list the next page is loaded.
        MainVideoFragment feed = find(community.getSupportFragmentManager(), MainVideoFragment.class);
        VideoDetailListFragment hot = (VideoDetailListFragment) field(feed, "hotFragment");
        List<?> hotProducts = (List<?>) field(feed, "hotProducts");
        assertEquals(8, hotProducts.size());
        ((android.support.v4.view.ViewPager) field(hot, "viewPager")).setCurrentItem(4);
        Screens.settle(community);
        assertEquals(9, hotProducts.size());
        assertEquals("13", ((Product) hotProducts.get(8)).id);

        // The crew tag opens its crew page, the music icon its music page.
        ((android.support.v4.view.ViewPager) field(hot, "viewPager")).setCurrentItem(0);
        Screens.settle(community);
        video = hotVideo(community);
        assertEquals("glowskin", ((TextView) video.getView().findViewById(R.id.tvTag1)).getText().toString());
        click(video.getView(), R.id.tvTag1);
        Intent crew = Screens.settle(community);
        assertEquals(CrewActivity.class.getName(), crew.getComponent().getClassName());
        assertTrue(crew.getStringExtra("crew").contains("glowskin"));
        click(video.getView(), R.id.ivMusic);
        Intent music = Screens.settle(community);
        assertEquals(MusicActivity.class.getName(), music.getComponent().getClassName());
        assertTrue(music.getStringExtra("music").contains("Summer Breeze"));

        // The follow page holds the videos of the followed shop.
        community.findViewById(R.id.rbFollow).performClick();
        Screens.settle(community);
        List<?> followProducts = (List<?>) field(feed, "followProducts");
        assertEquals(3, followProducts.size());
        for (Object p : followProducts) assertEquals("2", ((Product) p).getCustomerId());
    }

    @Test
    public void commentsListAddRefuseEmptyTagAUserAndDeleteOwn() throws Exception {
        MainType2Activity community = openCommunity();
        VideoDetailFragment video = hotVideo(community);
        click(video.getView(), R.id.llReview);
        Screens.settle(community);
        CommentDialog dialog = frameworkDialog(community, CommentDialog.class);
        View root = dialog.getView();
        EditText input = root.findViewById(R.id.etComment);

        // An empty comment is refused before it is sent.
        click(root, R.id.rlSend);
        Screens.settle(community);
        assertEquals(app.getString(R.string.dialog_comment_comment_empty), ShadowToast.getTextOfLatestToast());

        // A user picked in the vendor search is @-tagged in the comment and sent with it.
        click(root, R.id.rlAddUserTag);
        Intent search = Screens.settle(community);
        assertEquals(VendorSearchActivity.class.getName(), search.getComponent().getClassName());
        VendorSearchActivity picker = Robolectric.buildActivity(VendorSearchActivity.class, search).setup().get();
        Screens.settle(picker);
        RecyclerView people = picker.findViewById(R.id.rvVendor);
        people.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        people.layout(0, 0, 720, 1280);
        people.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(picker.isFinishing());
        shadowOf(community).receiveResult(search, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Screens.settle(community);
        assertTrue(input.getText().toString().contains("@Lovely Closet"));
        input.append(" love this");
        click(root, R.id.rlSend);
        Screens.settle(community);
        input.setText("Second comment");
        click(root, R.id.rlSend);
        Screens.settle(community);

        ShopStoreView server = new ShopStoreView();
        assertEquals("2", server.product("9", "review_count"));
        assertEquals("2", productOf(video).review_count);
        RecyclerView list = root.findViewById(R.id.rvComment);
        assertEquals(2, list.getAdapter().getItemCount());

        // One's own comment is deleted from the long-press menu.
        View own = row(list, 0);
        new android.widget.FrameLayout(community).addView(own);
        own.performLongClick();
        pickItem(0);
        Screens.settle(community);
        assertEquals("1", server.product("9", "review_count"));
        assertEquals(1, list.getAdapter().getItemCount());

        // Recreated by the system, the dialog still has its product.
        ActivityController<TermsActivity> host = Robolectric.buildActivity(TermsActivity.class).setup();
        CommentDialog.newInstance(productOf(video)).show(host.get().getFragmentManager(), "comments");
        host.get().getFragmentManager().executePendingTransactions();
        Bundle saved = new Bundle();
        host.pause().saveInstanceState(saved).stop().destroy();
        TermsActivity restored = Robolectric.buildActivity(TermsActivity.class).setup(saved).get();
        View again = ((CommentDialog) restored.getFragmentManager().findFragmentByTag("comments")).getView();
        assertEquals(app.getString(R.string.activity_review_title) + "(1)", ((TextView) again.findViewById(R.id.tvTitle)).getText().toString());
    }

    /** Taps gift number {index} on the gift dialog's first page. */
    private static void tapGift(GiftDialog gifts, int index) throws Exception {
        ViewGroup pager = (ViewGroup) field(gifts, "viewPager");
        RecyclerView page = pager.getChildCount() > 0 ? (RecyclerView) pager.getChildAt(0)
                : (RecyclerView) ((android.support.v4.view.PagerAdapter) field(gifts, "pagerAdapter")).instantiateItem(pager, 0);
        row(page, index).performClick();
    }

    @Test
    public void giftsAreSentWhileDiamondsLastAndDiamondsBoughtThroughPlayStayUnpaid() throws Exception {
        MainType2Activity community = openCommunity();
        // A login in the session refreshes the gifts again after the splash did (LoginHelper).
        LiveItemRepository.getInstance().refresh();
        VideoDetailFragment video = hotVideo(community);
        ShopStoreView server = new ShopStoreView();
        assertEquals(10, server.demo().profile.get("diamond").getAsInt());

        // A rose (1 diamond) is debited on the server and credited as a bean to the video.
        click(video.getView(), R.id.flGift);
        Screens.settle(community);
        GiftDialog gifts = frameworkDialog(community, GiftDialog.class);
        assertEquals("10", ((TextView) gifts.getView().findViewById(R.id.tvDiamonds)).getText().toString());
        // The replacement's eight gifts make one page, however often they were refreshed.
        assertEquals(1, ((ViewPager) gifts.getView().findViewById(R.id.viewPager)).getAdapter().getCount());
        tapGift(gifts, 0);
        Screens.settle(community);
        assertEquals(9, server.demo().profile.get("diamond").getAsInt());
        assertEquals("9", ConfigHelper.getLogin(app).diamond_unit);
        assertEquals(1, replacements.shop.store().product("9").get("bean_cnt").getAsInt());
        assertEquals("1", ((TextView) video.getView().findViewById(R.id.tvProductBeanCnt)).getText().toString());

        // A crown (50) is more than is left: the server's refusal is shown and nothing is debited.
        click(video.getView(), R.id.flGift);
        Screens.settle(community);
        gifts = frameworkDialog(community, GiftDialog.class);
        tapGift(gifts, 2);
        Screens.settle(community);
        assertEquals(9, server.demo().profile.get("diamond").getAsInt());
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(refused).getMessage().toString().startsWith("Not enough diamonds"));

        // The diamond button opens the diamond shop.
        click(video.getView(), R.id.flGift);
        Screens.settle(community);
        gifts = frameworkDialog(community, GiftDialog.class);
        click(gifts.getView(), R.id.btnDiamond);
        Intent shop = Screens.settle(community);
        assertEquals(DiamondActivity.class.getName(), shop.getComponent().getClassName());

        // Play's billing service is there to bind, as on a phone.
        Screens.playBilling(app);
        android.app.Activity diamondShop = Robolectric.buildActivity(DiamondActivity.class, shop).setup().get();
        Screens.settle(diamondShop);
        RecyclerView packs = diamondShop.findViewById(R.id.rvDiamond);
        assertEquals(2, packs.getAdapter().getItemCount());
        View pack = row(packs, 1);
        assertEquals("$4.99", ((TextView) pack.findViewById(R.id.tvAmt)).getText().toString());
        assertEquals("60", ((TextView) pack.findViewById(R.id.tvDiamond)).getText().toString());

        // Buying it: Play answers unpaid, the app says so, and the balance stays.
        click(pack, R.id.llDiamond);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(diamondShop);
        assertEquals("Unable to buy item.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("9", ((TextView) diamondShop.findViewById(R.id.tvDiamonds)).getText().toString());
        assertEquals(9, server.demo().profile.get("diamond").getAsInt());
    }

    private ShareDialog openShare(MainType2Activity community, VideoDetailFragment video) throws Exception {
        click(video.getView(), R.id.ibEtc);
        Screens.settle(community);
        return frameworkDialog(community, ShareDialog.class);
    }

    /** Picks entry {index} of the latest menu dialog (support library AlertDialog). */
    private static void pickItem(int index) {
        android.support.v7.app.AlertDialog menu = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView items = menu.getListView();
        items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
    }

    /** Picks entry {index} of the report menu and says yes. */
    private static void reportEntry(MainType2Activity community, int index) throws Exception {
        pickItem(index);
        Screens.settle(community);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(community);
    }

    @Test
    public void shareSheetSharesAndCopiesTheLinkReportsBlocksAndDeletesOwnStory() throws Exception {
        // One video of the signed-in customer, the most viewed.
        replacement.ShopStore store = replacements.shop.store();
        com.google.gson.JsonObject own = store.product("9").deepCopy();
        own.addProperty("video_customer", "1");
        own.addProperty("viewed", "9999");
        String ownId = store.addProduct(own);
        MainType2Activity community = openCommunity();
        VideoDetailFragment video = hotVideo(community);
        assertEquals(ownId, productOf(video).id);
        String link = "http://127.0.0.1:" + replacements.shop.getPort() + "/benine/?product_id=" + ownId;

        ShareDialog share = openShare(community, video);
        click(share.getView(), R.id.llShare);
        Intent chooser = shadowOf(community).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("#glowskin"));
        click(share.getView(), R.id.llCopyLink);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Closing the sheet brings the side and bottom bars back.
        click(share.getView(), R.id.rlClose);
        Screens.settle(community);
        assertEquals(View.VISIBLE, video.getView().findViewById(R.id.llRight).getVisibility());
        assertEquals(View.VISIBLE, video.getView().findViewById(R.id.llBottom).getVisibility());
        share = openShare(community, video);

        // Deleting one's own story removes it on the server.
        assertEquals(View.VISIBLE, share.getView().findViewById(R.id.llDelete).getVisibility());
        click(share.getView(), R.id.llDelete);
        Screens.settle(community);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(community);
        assertEquals(app.getString(R.string.dialog_share_delete_complete), ShadowToast.getTextOfLatestToast());
        assertEquals(null, store.product(ownId));

        // Another's video: no delete; a report with its reason reaches the server; the last entry blocks.
        VideoDetailListFragment hot = (VideoDetailListFragment) field(find(community.getSupportFragmentManager(), MainVideoFragment.class), "hotFragment");
        ((android.support.v4.view.ViewPager) field(hot, "viewPager")).setCurrentItem(1);
        Screens.settle(community);
        video = showing(hot);
        assertEquals("9", productOf(video).id);
        share = openShare(community, video);
        assertEquals(View.GONE, share.getView().findViewById(R.id.llDelete).getVisibility());
        click(share.getView(), R.id.llReport);
        Screens.settle(community);
        reportEntry(community, 1);
        assertEquals(app.getString(R.string.dialog_share_complete), ShadowToast.getTextOfLatestToast());
        click(share.getView(), R.id.llReport);
        Screens.settle(community);
        reportEntry(community, 3);
        assertTrue(new ShopStoreView().demo().blocks.contains("2"));
    }

    /** Downloads the showing video from the share sheet and waits until the app is done with it. */
    private void download(MainType2Activity community, ShareDialog share) throws Exception {
        click(share.getView(), R.id.llDownload);
        final ProgressDialog progress = (ProgressDialog) field(share, "progressDialog");
        until(community, () -> !progress.isShowing());
    }

    @Test
    public void shareSheetDownloadsTheVideoWithTheWatermark() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainType2Activity community = openCommunity();
        VideoDetailFragment video = hotVideo(community);
        ShareDialog share = openShare(community, video);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);

        // A video the server no longer has: the download fails, is told, and nothing is saved.
        com.google.gson.JsonObject story = replacements.shop.store().product(productOf(video).id);
        String videoUrl = story.get("video_url").getAsString();
        story.addProperty("video_url", "/video/removed.mp4");
        download(community, share);
        assertEquals(app.getString(R.string.dialog_error), ShadowToast.getTextOfLatestToast());
        assertFalse(movies.exists() && movies.list().length > 0);

        // Served again: it is downloaded, watermarked frame by frame and saved to Movies.
        story.addProperty("video_url", videoUrl);
        download(community, share);
        assertEquals(String.format(app.getString(R.string.fragment_record_preview_save_video), movies.getName()), ShadowToast.getTextOfLatestToast());
        File[] saved = movies.listFiles();
        assertEquals(1, saved.length);
        try (FFmpegFrameGrabber file = new FFmpegFrameGrabber(saved[0])) {
            file.start();
            assertEquals(144, file.getImageWidth());
            assertEquals(256, file.getImageHeight());
            Frame first = file.grabImage();
            // The one-colour clip now has the logo at its top right.
            assertTrue(difference(first, 72, 128, 129, 19) > 60);
            int frames = 1;
            while (file.grabImage() != null) frames++;
            assertEquals(15, frames);
        }
    }

    /** How far apart two pixels of a 3-byte-per-pixel frame are, summed over the channels. */
    private static int difference(Frame frame, int x1, int y1, int x2, int y2) {
        ByteBuffer pixels = (ByteBuffer) frame.image[0];
        int sum = 0;
        for (int c = 0; c < 3; c++) {
            sum += Math.abs((pixels.get(y1 * frame.imageStride + x1 * 3 + c) & 0xff) - (pixels.get(y2 * frame.imageStride + x2 * 3 + c) & 0xff));
        }
        return sum;
    }

    private Intent shareLink(String productId) {
        Intent link = new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("http://127.0.0.1:" + replacements.shop.getPort() + "/benine/?product_id=" + productId));
        link.setClass(app, SplashActivity.class);
        return link;
    }

    @Test
    public void aShareLinkOpensTheVideoListOnItsCacheKeyAndAnUnknownOneIsTold() throws Exception {
        openCommunity(shareLink("1"));
        Intent list = started;
        assertEquals(ProductDetailListActivity.class.getName(), list.getComponent().getClassName());
        int key = list.getIntExtra("product_key", -1);
        assertEquals("1", ProductCache.getInstance().getProduct(key).get(0).id);

        ActivityController<ProductDetailListActivity> screen = Robolectric.buildActivity(ProductDetailListActivity.class, list).setup();
        ProductDetailListActivity detail = screen.get();
        Screens.settle(detail);
        VideoDetailListFragment videos = find(detail.getSupportFragmentManager(), VideoDetailListFragment.class);
        VideoDetailFragment video = showing(videos);
        assertEquals("1", productOf(video).id);
        assertTrue(video.isPlaying());
        // Closing the list releases its cache key, and the closed screen goes.
        click(detail.getWindow().getDecorView(), R.id.ivClose);
        List<Product> released = ProductCache.getInstance().getProduct(key);
        assertTrue(released == null || released.isEmpty());
        screen.pause().stop().destroy();

        ShadowToast.reset();
        openCommunity(shareLink("999"));
        assertEquals(null, started);
        assertEquals(app.getString(R.string.activity_main_tpye2_no_search_video), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aProfileGridOpensTheVideoListOnItsCacheKeyWhichLoadsMoreFromTheServer() throws Exception {
        // 20 videos of the signed-in customer: the grid's pages hold 18.
        replacement.ShopStore store = replacements.shop.store();
        for (int i = 0; i < 20; i++) {
            com.google.gson.JsonObject own = store.product("9").deepCopy();
            own.addProperty("video_customer", "1");
            store.addProduct(own);
        }
        MainType2Activity community = openCommunity();
        click(community.getWindow().getDecorView(), R.id.rlMe);
        Screens.settle(community);
        ProductThumbFragment grid = (ProductThumbFragment) field(find(community.getSupportFragmentManager(), ProfileFragment.class), "videoFragment");
        List<?> videos = (List<?>) field(grid, "products");
        assertEquals(18, videos.size());

        click(row((RecyclerView) grid.getView().findViewById(R.id.rvThumb), 16), R.id.ivThumb);
        Intent list = Screens.settle(community);
        assertEquals(ProductDetailListActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(videos == ProductCache.getInstance().getProduct(list.getIntExtra("product_key", -1)));

        // It opens on the tapped video; fewer than five are left, so the grid's next page is fetched into it.
        ProductDetailListActivity detail = Robolectric.buildActivity(ProductDetailListActivity.class, list).setup().get();
        Screens.settle(detail);
        VideoDetailListFragment pages = find(detail.getSupportFragmentManager(), VideoDetailListFragment.class);
        assertEquals(((Product) videos.get(16)).id, productOf(showing(pages)).id);
        assertEquals(20, videos.size());
        assertEquals(20, ((ProductPagerAdapter) field(pages, "pagerAdapter")).getCount());
    }

    @Test
    public void aSavedDraftIsOfferedAndReopensTheRecorder() throws Exception {
        com.gartavio.core.models.RecordModel draft = new com.gartavio.core.models.RecordModel();
        draft.setContext(app);
        draft.newSegment();
        com.gartavio.core.models.RecordModel.setTemp(draft);

        MainType2Activity community = openCommunity();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.activity_main_type2_temp_file_edit), shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent record = Screens.settle(community);
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        assertTrue(record.getBooleanExtra("reload", false));
    }

    /** The replacement's records the tests read. */
    private class ShopStoreView {
        replacement.ShopStore.Customer demo() {
            return replacements.shop.store().customer("1");
        }

        String product(String id, String key) {
            return replacements.shop.store().product(id).get(key).getAsString();
        }
    }
}
