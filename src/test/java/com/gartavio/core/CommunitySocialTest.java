/*
 * Robolectric tests that drive the community screens by tapping real views, against the
 * Replacements started for each test, and then check both the views and the customer records in
 * the replacement's ShopStore. Most tests begin in community, which signs in through the splash
 * screen and opens the main screen. Each tap is followed by Screens.settle, whose returned intent
 * the tests treat as the screen the tap started; open turns that intent into a built activity.
 * Fragments are found by walking fragment managers with child, fragment and find, and direct API
 * checks go through ask, which pumps the main looper until the ApiClient callback answers. setUp
 * must run first, since it resets the client and token and sets the system property that tearDown
 * clears.
 */
package com.gartavio.core;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gartavio.core.adapter.AlarmPagerAdapter;
import com.gartavio.core.adapter.SearchPagerAdapter;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.community.fragment.CommunityAlarmFragment;
import com.gartavio.core.community.fragment.CommunitySearchFragment;
import com.gartavio.core.community.activity.BeanActivity;
import com.gartavio.core.community.activity.BlockListActivity;
import com.gartavio.core.community.activity.DiamondActivity;
import com.gartavio.core.community.activity.FeedbackActivity;
import com.gartavio.core.community.activity.LevelActivity;
import com.gartavio.core.community.activity.SettingActivity;
import com.gartavio.core.community.fragment.ProfileFragment;
import com.gartavio.core.community.activity.ShopActivity;
import com.gartavio.core.community.fragment.child.ExchangeHistoryFragment;
import com.gartavio.core.community.fragment.child.ProductDetailFragment;
import com.gartavio.core.community.fragment.child.VideoDetailFragment;
import com.gartavio.core.community.fragment.child.VideoShopFragment;
import com.gartavio.core.community.fragment.child.ProductThumbFragment;
import com.gartavio.core.community.fragment.child.PaypalAccountFragment;
import com.gartavio.core.community.fragment.child.WithdrawAgreementFragment;
import com.gartavio.core.community.fragment.child.WithdrawFragment;
import com.gartavio.core.community.fragment.child.WithdrawSelectFragment;
import com.gartavio.core.community.fragment.child.SearchResultRenewalFragment;
import com.gartavio.core.models.Download;
import com.gartavio.core.models.HashTag;
import com.gartavio.core.models.RecordModel;
import com.gartavio.core.models.notifyModel.NotifyCount;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.lovely.R;
import com.gartavio.lovely.Replacements;
import com.gartavio.lovely.Screens;
import com.gartavio.lovely.SplashActivity;

import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import java.util.ArrayList;
import java.util.List;

import replacement.ShopStore;

import retrofit.client.Response;

import static com.gartavio.lovely.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The community's search, alarms, profile, settings, beans, crew and music pages, on the
 * shop replacement.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CommunitySocialTest {
    /**
     * Robolectric's application, used for string resources, the stored login and building intents.
     */
    private Application app;
    /**
     * Started in setUp and stopped in tearDown for every test; tests edit the demo customer in its
     * store before opening a screen, so that screen loads the edited data.
     */
    private Replacements replacements;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The client and token are reset before the replacement starts, so that nothing built in
        // an earlier test carries over into this test's sign-in.
        ApiClient.clear();
        ConfigHelper.setToken(null);
        replacements = Replacements.start(app);
        // Every test here runs with this property at "2"; a system property is JVM-wide, so
        // tearDown clears it to keep it out of other test classes.
        System.setProperty("lovely.mainType", "2");
    }

    @After
    public void tearDown() {
        System.clearProperty("lovely.mainType");
        replacements.stop();
    }

    @Test
    public void searchTabShowsBannersAndTagsAndTheSearchScreenFindsEachKind() throws Exception {
        MainType2Activity main = community();
        // rlSearch switches the main screen to its search tab, and the settle lets that tab's
        // lists and banners load.
        main.findViewById(R.id.rlSearch).performClick();
        Screens.settle(main);
        assertEquals(1 + 4, ((RecyclerView) main.findViewById(R.id.rvSearch)).getAdapter().getItemCount());
        // three banners of a kind the tab shows, each three times for the endless pager; the first is the crew banner
        ViewPager banners = main.findViewById(R.id.vpBanner);
        // 9 = 3 banners × 3 copies; page 3 is the first banner of the middle copy (3 mod 3 = 0,
        // the crew banner), and page 4 is the second banner, which the crew and music test opens
        // as a music page.
        assertEquals(9, banners.getAdapter().getCount());
        Intent crew = tapBanner(main, 3);
        assertEquals(CrewActivity.class.getName(), crew.getComponent().getClassName());
        // The crew extra is text describing the tapped crew, and its name field must read ootd.
        assertTrue(crew.getStringExtra("crew").contains("\"name\":\"ootd\""));

        main.findViewById(R.id.llSearch).performClick();
        // llSearch starts the full search screen, which open builds from the intent the tap
        // started.
        SearchResultActivity search = open(Screens.settle(main));
        ((EditText) search.findViewById(R.id.etSearch)).setText("o");
        int[] expected = {4, 3, 8, 2};  // crews, users (the three shops), videos of the tags, tracks
        // Each tab runs its own search for the same text "o". Its page fragment is fetched after
        // the search, so its list holds that tab's results.
        for (int tab = 0; tab < 4; tab++) {
            ((TabLayout) search.findViewById(R.id.tabs)).getTabAt(tab).select();
            search.findViewById(R.id.btnSearch).performClick();
            Screens.settle(search);
            SearchResultRenewalFragment page = ((SearchPagerAdapter) ((ViewPager) search.findViewById(R.id.vpContent)).getAdapter()).getRegisteredFragment(tab);
            assertEquals("tab " + tab, expected[tab], ((RecyclerView) page.getView().findViewById(R.id.rvSearchResult)).getAdapter().getItemCount());
        }
        // a user row counts the user's videos
        SearchResultRenewalFragment users = ((SearchPagerAdapter) ((ViewPager) search.findViewById(R.id.vpContent)).getAdapter()).getRegisteredFragment(1);
        // Row 0 of the user tab is the Lovely Closet shop; item lays the list out first if the row
        // is not bound yet.
        View closet = item(list(users.getView(), R.id.rvSearchResult), 0);
        assertEquals("Lovely Closet", text(closet, R.id.tvName));
        // tvRight joins the video count to the localized label, so three videos read "3 " followed
        // by that string.
        assertEquals("3 " + app.getString(R.string.list_item_search_result_user_videos), text(closet, R.id.tvRight));
    }

    @Test
    public void alarmTabListsEachKindReadsOneOpensItsScreenAndLeavingReadsAll() throws Exception {
        MainType2Activity main = community();
        TextView badge = main.findViewById(R.id.tvAlarmBadge);
        // 6 is the sum of the four pages' counts checked below, 2 + 1 + 1 + 2, before any note is
        // read.
        assertEquals("6", badge.getText().toString());
        main.findViewById(R.id.rlAlarm).performClick();
        Screens.settle(main);
        // The alarm tab is a child of the main screen's top-level fragment, which is where child
        // looks.
        CommunityAlarmFragment alarms = child(main, CommunityAlarmFragment.class);
        AlarmPagerAdapter pages = (AlarmPagerAdapter) ((ViewPager) alarms.getView().findViewById(R.id.vpContent)).getAdapter();
        int[] counts = {2, 1, 1, 2};  // follow, like, comment, system
        for (int i = 0; i < 4; i++) {
            // Each pager page is one kind of note, in the order follow, like, comment, system.
            assertEquals(counts[i], list(pages.getRegisteredFragment(i).getView(), R.id.rvAlarmList).getAdapter().getItemCount());
        }
        // the follow rows are on the screen
        assertEquals(2, list(pages.getRegisteredFragment(0).getView(), R.id.rvAlarmList).getChildCount());
        // the newest follow: Glow Lab's profile opens through its info dialog
        item(list(pages.getRegisteredFragment(0).getView(), R.id.rvAlarmList), 0).performClick();
        Intent profile = Screens.settle(main);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getStringExtra("customer").contains("Glow Lab"));
        // Opening one follow row marks it read, so 6 − 1 = 5 unread remain on the replacement.
        assertEquals("5", inboxCount());
        // a system note of a track opens its music page
        item(list(pages.getRegisteredFragment(3).getView(), R.id.rvAlarmList), 0).performClick();
        assertEquals(MusicActivity.class.getName(), Screens.settle(main).getComponent().getClassName());

        // Leaving the alarm tab for the feed marks every remaining note read: the count drops from
        // 5 to 0 and the badge is hidden.
        main.findViewById(R.id.rlFeed).performClick();
        Screens.settle(main);
        assertEquals("0", inboxCount());
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void profileShowsOwnAndAnothersVideosAndLikesFollowsBlocksInvitesAndListsFollowing() throws Exception {
        // The likes are added to the store before the main screen opens, so the profile loads both
        // of them into its liked grid.
        ShopStore.Customer demo = replacements.shop.store().findByEmail(Replacements.EMAIL);
        demo.likes.add("7");
        demo.likes.add("13");
        MainType2Activity main = community();
        main.findViewById(R.id.rlMe).performClick();
        Screens.settle(main);
        ProfileFragment own = child(main, ProfileFragment.class);
        assertEquals("Demo", text(own.getView(), R.id.tvName));
        assertEquals("1", text(own.getView(), R.id.tvFollowing));
        assertEquals("[0, 2]", thumbCounts(own));  // no videos of one's own, two liked

        own.getView().findViewById(R.id.btnInvite).performClick();
        // The invite button starts a chooser rather than a named screen, so only the action is
        // checked.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());

        own.getView().findViewById(R.id.llFollowing).performClick();
        Activity following = open(Screens.settle(main));
        RecyclerView people = list(following.getWindow().getDecorView(), R.id.rvUserList);
        assertEquals(1, people.getAdapter().getItemCount());
        // Tapping the avatar of the single followed user opens that user's profile.
        item(people, 0).findViewById(R.id.ivUserImage).performClick();
        ProfileActivity closet = open(Screens.settle(following));
        // The first fragment in the profile activity's manager is taken to be its ProfileFragment.
        ProfileFragment other = (ProfileFragment) closet.getSupportFragmentManager().getFragments().get(0);
        assertEquals("Lovely Closet", text(other.getView(), R.id.tvName));
        // Lovely Closet's grids hold three videos of its own and no likes.
        assertEquals("[3, 0]", thumbCounts(other));

        Button follow = other.getView().findViewById(R.id.btnFollow);
        // The button shows the following label because demo already follows this shop. The first
        // tap unfollows and empties demo.follows; the second follows again and adds "2".
        assertEquals(app.getString(R.string.list_item_vendor_header_following), follow.getText().toString());
        follow.performClick();
        Screens.settle(closet);
        assertTrue(demo.follows.isEmpty());
        follow.performClick();
        Screens.settle(closet);
        assertTrue(demo.follows.contains("2"));

        // "No" at the block question blocks nobody; "Yes" blocks
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            other.getView().findViewById(R.id.ibMore).performClick();
            // ibMore opens a list of reasons. Choosing reason 0 brings up the yes/no alert whose
            // button this loop round presses.
            ListView reasons = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            reasons.performItemClick(reasons.getAdapter().getView(0, null, reasons), 0, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            Screens.settle(closet);
            assertEquals(button == AlertDialog.BUTTON_POSITIVE, demo.blocks.contains("1"));
        }
        // After the "Yes", the follow added above is gone from the store too.
        assertTrue(demo.follows.isEmpty());
    }

    @Test
    public void settingsOpenLevelBlockListAndPagesAndSignOut() throws Exception {
        ShopStore.Customer demo = replacements.shop.store().findByEmail(Replacements.EMAIL);
        // Set before the main screen opens, so the level page reads exp 150 from the signed-in
        // profile.
        demo.profile.addProperty("exp", 150);
        // One blocked customer gives the block list a single row to unblock.
        demo.blocks.add("2");
        MainType2Activity main = community();
        main.findViewById(R.id.rlMe).performClick();
        Screens.settle(main);
        child(main, ProfileFragment.class).getView().findViewById(R.id.btnSetting).performClick();
        SettingActivity settings = open(Screens.settle(main));
        assertTrue(text(settings.getWindow().getDecorView(), R.id.tvVersion).startsWith("Version "));

        Activity level = open(setting(settings, R.id.llLevel, LevelActivity.class));
        assertEquals("Lv. 2", text(level.getWindow().getDecorView(), R.id.tvLevel));
        assertEquals("50", text(level.getWindow().getDecorView(), R.id.tvCurrentExp));
        assertEquals("200", text(level.getWindow().getDecorView(), R.id.tvNextExp));

        Activity blocked = open(setting(settings, R.id.llBlockList, BlockListActivity.class));
        RecyclerView rows = list(blocked.getWindow().getDecorView(), R.id.rvUserList);
        assertEquals(1, rows.getAdapter().getItemCount());
        // Tapping the row's block button unblocks: the row leaves the list and demo.blocks becomes
        // empty.
        item(rows, 0).findViewById(R.id.ibBlock).performClick();
        Screens.settle(blocked);
        assertEquals(0, rows.getAdapter().getItemCount());
        assertTrue(demo.blocks.isEmpty());

        // The FAQ row opens a web view whose URL ends in the English information path.
        assertTrue(setting(settings, R.id.llFaq, WebViewActivity.class).getStringExtra("webview_url").endsWith("/information/11/language/en"));
        // These rows are checked only for the screen class they start, which setting asserts.
        setting(settings, R.id.llFeedback, FeedbackActivity.class);
        setting(settings, R.id.llTerms, TermsActivity.class);
        setting(settings, R.id.llDiamond, DiamondActivity.class);
        setting(settings, R.id.llIncome, BeanActivity.class);

        settings.findViewById(R.id.llSignOut).performClick();
        // Sign-out asks first; the negative button leaves the stored login in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.settle(settings);
        assertTrue(ConfigHelper.isLogin());  // "No" keeps the user signed in
        settings.findViewById(R.id.llSignOut).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(settings);
        // Confirming finishes settings with result code 9900 for its caller and clears the stored
        // login.
        assertTrue(settings.isFinishing());
        assertEquals(9900, shadowOf(settings).getResultCode());
        assertFalse(ConfigHelper.isLogin());
    }

    @Test
    public void beansSavePaypalWithdrawWhileTheBalanceCoversItAndListTheHistory() throws Exception {
        ShopStore.Customer demo = replacements.shop.store().findByEmail(Replacements.EMAIL);
        // 600 beans on the demo profile: one 500-bean withdrawal leaves 100, which is too few for
        // a second one.
        demo.profile.addProperty("bean", 600);
        demo.profile.addProperty("bean_unit", "600");
        MainType2Activity main = community();
        main.findViewById(R.id.rlMe).performClick();
        Screens.settle(main);
        child(main, ProfileFragment.class).getView().findViewById(R.id.llBeans).performClick();
        BeanActivity beans = open(Screens.settle(main));
        View income = beans.getWindow().getDecorView();
        assertEquals("600", text(income, R.id.tvBeans));

        income.findViewById(R.id.rlPaymentAccount).performClick();
        Screens.settle(beans);
        fragment(beans, WithdrawSelectFragment.class).getView().findViewById(R.id.rlPaypal).performClick();
        Screens.settle(beans);
        View paypal = fragment(beans, PaypalAccountFragment.class).getView();
        ((EditText) paypal.findViewById(R.id.etPaypal)).setText("demo-at-lovely");
        paypal.findViewById(R.id.tvConfirm).performClick();
        Screens.settle(beans);
        ((EditText) paypal.findViewById(R.id.etPaypal)).setText("demo@paypal.test");
        paypal.findViewById(R.id.tvConfirm).performClick();
        Screens.settle(beans);
        assertEquals("Register Complete", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        income.findViewById(R.id.rlWithdraw).performClick();
        Screens.settle(beans);
        // The withdraw list is reached through the agreement page, so rlAgree must be tapped
        // first.
        fragment(beans, WithdrawAgreementFragment.class).getView().findViewById(R.id.rlAgree).performClick();
        Screens.settle(beans);
        View withdraw = fragment(beans, WithdrawFragment.class).getView();
        RecyclerView offers = list(withdraw, R.id.rvWithdraw);
        // Two offers; row 1 is the 500-bean one that the loop takes twice.
        assertEquals(2, offers.getAdapter().getItemCount());
        for (int i = 0; i < 2; i++) {
            item(offers, 1).findViewById(R.id.llBeans).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Screens.settle(beans);
        }
        // 500 beans for $55 once; the second time the 100 left do not cover it
        assertEquals("Not enough beans.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("100", text(withdraw, R.id.tvBeans));
        // The withdraw page and the stored Login both show 600 − 500 = 100.
        assertEquals(100, ConfigHelper.getLogin(app).bean);

        income.findViewById(R.id.tvHistory).performClick();
        Screens.settle(beans);
        // Only the one successful withdrawal appears in the history.
        assertEquals(1, list(fragment(beans, ExchangeHistoryFragment.class).getView(), R.id.rvHistory).getAdapter().getItemCount());

        // the saved account is shown when the page opens again
        income.findViewById(R.id.rlPaymentAccount).performClick();
        Screens.settle(beans);
        fragment(beans, WithdrawSelectFragment.class).getView().findViewById(R.id.rlPaypal).performClick();
        Screens.settle(beans);
        // The PayPal page is opened anew here, and it loads the account that was saved above.
        assertEquals("demo@paypal.test", text(fragment(beans, PaypalAccountFragment.class).getView(), R.id.etPaypal));

        // Closed before the answer comes, the screen still keeps the new balance.
        demo.profile.addProperty("bean", 700);
        child(main, ProfileFragment.class).getView().findViewById(R.id.llBeans).performClick();
        // The intent the profile tap started is built with a kept controller, so the test can
        // destroy this activity itself later.
        ActivityController<BeanActivity> again = Robolectric.buildActivity(BeanActivity.class, Screens.settle(main)).setup();
        Screens.settle(again.get());
        again.get().findViewById(R.id.rlWithdraw).performClick();
        Screens.settle(again.get());
        fragment(again.get(), WithdrawAgreementFragment.class).getView().findViewById(R.id.rlAgree).performClick();
        Screens.settle(again.get());
        item(list(fragment(again.get(), WithdrawFragment.class).getView(), R.id.rvWithdraw), 1).findViewById(R.id.llBeans).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The activity is destroyed right after the confirm, before any settle lets the answer
        // arrive; only the main screen is settled afterwards.
        again.pause().stop().destroy();
        Screens.settle(main);
        assertEquals(200, ConfigHelper.getLogin(app).bean);
    }

    @Test
    public void crewAndMusicPagesFromTheBannersListTopAndNewLikeAndRecordWithTheTrack() throws Exception {
        MainType2Activity main = community();
        main.findViewById(R.id.rlSearch).performClick();
        Screens.settle(main);
        // Page 3 of the banner pager is the crew banner.
        CrewActivity crew = open(tapBanner(main, 3));
        assertEquals("Lovely Closet", text(crew.getWindow().getDecorView(), R.id.tvTitle));
        assertEquals("[3, 3]", thumbCounts(crew));  // #ootd's three videos, most viewed and newest
        crew.findViewById(R.id.ibRecord).performClick();
        assertEquals(RecordReadyActivity.class.getName(), Screens.settle(crew).getComponent().getClassName());
        // Recording from a crew page leaves that crew in RecordModel.tempCrew for the recording
        // screens.
        assertEquals("ootd", RecordModel.tempCrew.name);

        // Page 4 is the next banner, which opens a music page.
        MusicActivity music = open(tapBanner(main, 4));
        assertEquals("Summer Breeze", text(music.getWindow().getDecorView(), R.id.tvTitle));
        assertEquals("Lovely Beats", text(music.getWindow().getDecorView(), R.id.tvName));
        assertEquals("[3, 3]", thumbCounts(music));
        music.findViewById(R.id.ivLike).performClick();
        Screens.settle(music);
        // ask reads the liked tracks straight from the replacement; the only one is the track just
        // liked.
        List<Download> liked = ask(cb -> ApiClient.instance().getMusicLikes(10, 1, cb));
        assertEquals("Summer Breeze", liked.get(0).title);
        music.findViewById(R.id.ivLike).performClick();
        Screens.settle(music);
        // The second tap unlikes. With no likes left the call fails, and ask returns the failure
        // message.
        assertEquals("No data", ask(cb -> ApiClient.instance().getMusicLikes(10, 1, cb)));

        music.findViewById(R.id.ibRecord).performClick();
        Intent record = Screens.settle(music);
        // The record button starts the recording screen with the track as a file path in
        // audio_path and the track's data as text in music_data.
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        File track = new File(record.getStringExtra("audio_path"));
        assertTrue(track.length() > 44);
        assertTrue(record.getStringExtra("music_data").contains("Summer Breeze"));
    }

    @Test
    public void hashTagSearchOffersANewTagWhichNeedsADescriptionAndIsCreatedOnce() throws Exception {
        // This test opens the tag screen directly, so it signs in through the replacement instead
        // of the splash.
        replacements.signIn(app);
        ImageLoader.init(app);  // as the splash leaves it; the screen is opened from the record preview
        HashTagActivity tags = Robolectric.buildActivity(HashTagActivity.class, new Intent(app, HashTagActivity.class)).setup().get();
        Screens.settle(tags);
        RecyclerView rows = tags.findViewById(R.id.rvHashTag);
        // Before any search the list shows four tags.
        assertEquals(4, rows.getAdapter().getItemCount());
        EditText query = tags.findViewById(R.id.etSearch);
        // A blank query is refused with a toast, so no settle is needed before the check.
        query.setText(" ");
        tags.findViewById(R.id.btnSearch).performClick();
        assertEquals(app.getString(R.string.activity_hash_tag_crew_empty), ShadowToast.getTextOfLatestToast());
        query.setText("ootd");
        tags.findViewById(R.id.btnSearch).performClick();
        Screens.settle(tags);
        assertEquals("ootd", text(item(rows, 0), R.id.tvName));
        assertEquals("ootdsummer", text(item(rows, 1), R.id.tvName));
        // A second settle lets the list ask for its next page; the count staying at 2 shows that
        // nothing more came back.
        Screens.settle(tags);
        assertEquals(2, rows.getAdapter().getItemCount());  // the list asked past the end: nothing more

        query.setText("cafe");
        tags.findViewById(R.id.btnSearch).performClick();
        Screens.settle(tags);
        assertEquals("cafe", text(item(rows, 0), R.id.tvName));  // no such tag: the offer to start it, once
        assertEquals("homecafe", text(item(rows, 1), R.id.tvName));
        // As with ootd, a further page request adds no rows, and the offer row is not repeated.
        Screens.settle(tags);
        assertEquals(2, rows.getAdapter().getItemCount());

        query.setText("beach");
        tags.findViewById(R.id.btnSearch).performClick();
        Screens.settle(tags);
        assertEquals("beach", text(item(rows, 0), R.id.tvName));  // no such tag: the offer to start it
        item(rows, 0).performClick();
        Screens.settle(tags);
        // After the tap on the offer row, the add dialog is the first fragment in the tag screen's
        // manager.
        View dialog = ((DialogFragment) tags.getSupportFragmentManager().getFragments().get(0)).getDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.btnConfirm).performClick();
        // Confirming with an empty description only shows a toast, so the same dialog view is used
        // again below.
        assertEquals(app.getString(R.string.dialog_add_hashtag_empty_description), ShadowToast.getTextOfLatestToast());
        // A one-sentence description fits the dialog's five lines whole.
        ((EditText) dialog.findViewById(R.id.etDescription)).setText("Weekend picnics in the park");
        dialog.findViewById(R.id.btnConfirm).performClick();
        Screens.settle(tags);
        // Creating the tag finishes the screen with result code 13460 and the new tag in
        // hashtag_data, where the replacement gave it filter_id 5.
        assertEquals(13460, shadowOf(tags).getResultCode());
        assertTrue(shadowOf(tags).getResultIntent().getStringExtra("hashtag_data").contains("\"filter_id\":\"5\""));
        assertTrue(shadowOf(tags).getResultIntent().getStringExtra("hashtag_data").contains("Weekend picnics in the park"));

        HashTag again = new HashTag();
        // This name differs from the created "beach" only by a leading # and a capital letter, and
        // the call is still refused as a duplicate.
        again.name = "#Beach";
        again.description = "Again";
        assertEquals("Crew already exists!", ask(cb -> ApiClient.instance().addProductFilter(again, cb)));
        again.name = " ";
        // A blank name is refused with its own message.
        assertEquals("Crew name is required!", ask(cb -> ApiClient.instance().addProductFilter(again, cb)));
    }

    @Test
    public void shopFromAVideoCardShowsSaleVideosAndItsDetailBuysThroughTheAddressOrTheCart() throws Exception {
        com.gartavio.core.repository.CartRepository.setContext(null);  // as at a fresh start: the community screen sets it
        MainType2Activity main = community();
        // The card button on the feed's video detail starts the shop screen.
        fragment(main, VideoDetailFragment.class).getView().findViewById(R.id.ibCard).performClick();
        ShopActivity shop = open(Screens.settle(main));
        assertEquals(3, ((ViewPager) shop.findViewById(R.id.viewPager)).getAdapter().getCount());  // the products on sale
        fragment(shop, VideoShopFragment.class).getView().findViewById(R.id.ibInfo).performClick();
        Screens.settle(shop);
        View buy = fragment(shop, ProductDetailFragment.class).getView().findViewById(R.id.llAddCart);
        // The first tap, made while demo has no address, leads to the address page instead of the
        // cart.
        buy.performClick();
        // no address yet: the address page first, which refuses a too short street, then saves
        AddressDetailActivity address = open(Screens.settle(shop));
        Screens.fillAddress(address, "Demo", "1", "Los Angeles", "90001");
        shadowOf(address).clickMenuItem(R.id.action_save);
        Screens.settle(address);
        // A one-character street is below the 3-character minimum that the message states.
        assertEquals("Address must be between 3 and 128 characters!", Screens.latestDialogMessage());
        Screens.fillAddress(address, "Demo", "152 Main Street", "Los Angeles", "90001");
        shadowOf(address).clickMenuItem(R.id.action_save);
        Screens.settle(address);
        // A saved address finishes the address page and returns to the product detail.
        assertTrue(address.isFinishing());
        ((antistatic.spinnerwheel.WheelHorizontalView) fragment(shop, ProductDetailFragment.class).getView().findViewById(R.id.wvMaxCount)).setCurrentItem(1);
        buy.performClick();
        // The second tap, made now that an address exists, adds to the cart and starts payment.
        Intent pay = Screens.settle(shop);
        ShopStore.Customer demo = replacements.shop.store().findByEmail(Replacements.EMAIL);
        assertEquals(1, demo.cart.size());
        assertEquals("7", demo.cart.get(0).get("product_id").getAsString());
        assertEquals(2, demo.cart.get(0).get("quantity").getAsInt());
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        PaymentActivity payment = open(pay);
        assertEquals("Demo", text(payment, R.id.tvAddressName));
        assertEquals("152 Main Street", text(payment, R.id.tvAddressText).trim());
    }

    /** The community main screen as the splash opens it for the stored login. */
    private MainType2Activity community() throws Exception {
        // Only email and password are stored; the splash signs in with them, and its next intent
        // opens the main screen.
        Login login = new Login();
        login.email = Replacements.EMAIL;
        login.password = Replacements.PASSWORD;
        ConfigHelper.setLogin(app, login);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup().get();
        Intent next = Screens.settle(splash);
        // A null intent means the splash started no screen, so the test fails here rather than
        // inside buildActivity.
        assertNotNull(next);
        MainType2Activity main = Robolectric.buildActivity(MainType2Activity.class, next).setup().get();
        // The settle lets the main screen finish its first loads before the tests tap anything.
        Screens.settle(main);
        return main;
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) throws Exception {
        // The class comes from the intent's component, so the intent must name one; the cast to T
        // is unchecked, so a wrong target type fails at the caller.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume before the settle.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        Screens.settle(activity);
        return activity;
    }

    /** One of the main tab screen's four tabs. */
    private <T extends Fragment> T child(MainType2Activity main, Class<T> type) {
        // Looks one level down only, at the children of each top-level fragment, which is where
        // the main screen keeps its tabs; the first match wins, unlike in find.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            for (Fragment c : f.getChildFragmentManager().getFragments()) {
                if (type.isInstance(c)) return type.cast(c);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps a settings row and returns the screen it starts. */
    private static Intent setting(SettingActivity settings, int row, Class<?> screen) throws Exception {
        settings.findViewById(row).performClick();
        Intent next = Screens.settle(settings);
        // Fails at once if the row starts a screen other than the expected one.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The newest fragment of a type anywhere in the activity. */
    private static <T extends Fragment> T fragment(android.support.v4.app.FragmentActivity activity, Class<T> type) {
        // Searches top-level fragments and all their descendants.
        T found = find(activity.getSupportFragmentManager().getFragments(), type);
        if (found == null) throw new AssertionError("no " + type.getSimpleName());
        return found;
    }

    /**
     * Depth first over each fragment and its children. A later match overwrites an earlier one,
     * and a match among a fragment's children overrides the fragment itself, so the last one in
     * manager order wins; returns null when nothing matches.
     */
    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        T found = null;
        for (Fragment f : fragments) {
            if (type.isInstance(f)) found = type.cast(f);
            T inner = find(f.getChildFragmentManager().getFragments(), type);
            if (inner != null) found = inner;
        }
        return found;
    }

    /** Rows of the video grids (videos and likes, or top and new) a profile, crew or music page holds. */
    private static String thumbCounts(ProfileFragment profile) {
        return thumbCounts(profile.getChildFragmentManager().getFragments());
    }

    private static String thumbCounts(android.support.v4.app.FragmentActivity page) {
        return thumbCounts(page.getSupportFragmentManager().getFragments());
    }

    /**
     * Counts only ProductThumbFragment entries, in manager order, so the string reads like [own,
     * liked] for a profile or [top, new] for a crew or music page.
     */
    private static String thumbCounts(List<Fragment> fragments) {
        List<Integer> counts = new ArrayList<>();
        for (Fragment f : fragments) {
            if (!(f instanceof ProductThumbFragment)) continue;
            counts.add(list(f.getView(), R.id.rvThumb).getAdapter().getItemCount());
        }
        return counts.toString();
    }

    private static RecyclerView list(View root, int id) {
        return (RecyclerView) root.findViewById(id);
    }

    /** The row at a position, laid out if the list has not been yet. */
    private static View item(RecyclerView list, int position) {
        // 720 × 1280 px is the configured 360dp × 640dp screen at xhdpi's density of 2. The layout
        // binds only the rows that fit, so callers ask for rows near the top.
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1280);
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the search tab's banner on a page of its pager and returns the screen it starts. */
    private Intent tapBanner(MainType2Activity main, int page) throws Exception {
        ((ViewPager) main.findViewById(R.id.vpBanner)).setCurrentItem(page, false);
        // The page is set without smooth scrolling, and idling the main looper lets the pager
        // create and attach that page's fragment before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Relies on the pager tagging each page fragment as "android:switcher:" + pager id + ":" +
        // position.
        Fragment banner = child(main, CommunitySearchFragment.class).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vpBanner + ":" + page);
        banner.getView().findViewById(R.id.ivBanner).performClick();
        return Screens.settle(main);
    }

    /** The unread count the replacement keeps for the signed-in customer. */
    private String inboxCount() throws InterruptedException {
        // The count is read from the replacement through ApiClient, not from any view.
        NotifyCount count = ask(cb -> ApiClient.instance().getInboxTypeCount(cb));
        return String.valueOf(count.getCount());
    }

    /** Makes one call through the app's ApiClient: its data, or the failure message. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private <R> R ask(java.util.function.Consumer<ApiCallback> call) throws InterruptedException {
        // A one-element array lets the anonymous callback store the answer for this method to
        // read.
        final Object[] answer = new Object[1];
        call.accept(new ApiCallback<Object>() {
            @Override public void Success(Object data, Response response) { answer[0] = data; }
            // A failure answers with its message string, so callers can compare it with the
            // expected error text.
            @Override public void Failure(ApiError error) { answer[0] = error.message; }
        });
        // Up to 200 rounds, each advancing the main looper by 50 ms and sleeping 10 ms so that
        // callbacks from other threads can post: at most about 2 s of real time and 10 s of looper
        // time.
        for (int i = 0; i < 200 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // A Success that carries null data cannot be told apart from no answer, so it also ends
        // here.
        if (answer[0] == null) throw new AssertionError("no answer from the replacement");
        // The cast is unchecked; a caller expecting the wrong type fails where it uses the result.
        return (R) answer[0];
    }
}
