/*
 * Robolectric tests that drive the app's account screens from start to finish. They build each
 * activity, type into fields, click views and settle the looper. Then they check the dialog
 * messages, the activity results, the stored login and the customer records in the shop store that
 * the Replacements object holds. setUp resets the static client, token and login before starting
 * Replacements, and tearDown clears the system properties some tests set before stopping it. Most
 * tests first get an access token with newToken or sign in through replacements.signIn. Each one
 * then hands the intent one screen started to the next screen it builds.
 */
package com.gartavio.core;

import android.app.Activity;
import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.community.activity.SettingActivity;
import com.gartavio.core.community.fragment.ProfileFragment;
import com.gartavio.core.fragment.MenuFragment;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.layout.customs.ButtonSex;
import com.gartavio.core.models.Category;
import com.gartavio.core.models.Token;
import com.gartavio.core.models.braintreeModel.Card;
import com.gartavio.core.repository.PaymentStore;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.lovely.R;
import com.gartavio.lovely.Replacements;
import com.gartavio.lovely.Screens;
import com.gartavio.lovely.SplashActivity;

import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

import replacement.ShopStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.gartavio.lovely.Screens.latestDialogMessage;
import static com.gartavio.lovely.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Entry pager, e-mail and social login, sign-up with tags, account edit,
 * logout, feedback and invite, the shop's web pages and the gallery.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountsTest {
    /**
     * The Robolectric application, shared by every helper for stored settings, string resources
     * and the files directory.
     */
    private Context context;
    /**
     * Created fresh in setUp and stopped in tearDown; its shop store is where the tests read
     * customers, registered devices and tokens.
     */
    private Replacements replacements;

    @Before
    public void setUp() throws Exception {
        // ApiClient, ConfigHelper and PaymentStore are used through static calls, so whatever one
        // test leaves there would reach the next; the reset calls below run before any screen is
        // built.
        context = RuntimeEnvironment.getApplication();
        ApiClient.clear();
        ConfigHelper.setToken(null);
        ConfigHelper.setLogin(context, null);
        // As the splash does before any screen.
        ImageLoader.init(context);
        // Started only after the resets, so it begins from a signed-out app; the handle is kept so
        // tearDown can stop it.
        replacements = Replacements.start(context);
    }

    @After
    public void tearDown() {
        // Only some tests set these properties, so they are removed after every test to keep a
        // later test from picking up a sign-in identity or a main-screen choice.
        System.clearProperty("lovely.signin.email");
        System.clearProperty("lovely.signin.name");
        System.clearProperty("lovely.mainType");
        replacements.stop();
    }

    /**
     * Entry pager to e-mail login: a wrong password leaves nothing stored, the right one stores
     * the seeded account and finishes both screens with RESULT_OK.
     */
    @Test
    public void entryPagerLeadsToEmailLoginWhichRefusesAWrongPasswordAndStoresTheLogin() throws Exception {
        // The login calls need an access token, and each test starts without one.
        newToken();
        // Robolectric's media player plays any source as an 8 s clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        // setup() runs the activity through create, start and resume, so its views and pager
        // adapter exist once this returns.
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        Screens.settle(entry);
        ViewPager pager = entry.findViewById(R.id.vpEntry);
        // Three pages, and the start button stays GONE until the pager reaches the last one, which
        // startFromLastPage checks.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.GONE, entry.findViewById(R.id.btnStart).getVisibility());
        assertTrue(((VideoPlayerView) entry.findViewById(R.id.videoPlayerView)).isPlaying());
        Intent next = startFromLastPage(entry);
        LoginNewActivity login = Robolectric.buildActivity(LoginNewActivity.class, next).setup().get();
        assertEquals("E-mail", ((android.widget.TextView) login.findViewById(R.id.etEmail)).getHint().toString());

        // The seeded e-mail with a wrong password: after the server answers, the check dialog
        // shows and no login is stored.
        type(login, R.id.etEmail, Replacements.EMAIL);
        type(login, R.id.etPassword, "wrong-password");
        login.findViewById(R.id.btnLogin).performClick();
        Screens.settle(login);
        assertEquals(context.getString(R.string.check_msg_email_and_password), latestDialogMessage());
        assertEquals(null, ConfigHelper.getLogin(context));

        // The same screen is reused and only the password field is retyped, so the e-mail from the
        // failed try is still in place.
        type(login, R.id.etPassword, Replacements.PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        Screens.settle(login);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The stored login carries the seeded account's customer id "1" and the typed password.
        Login stored = ConfigHelper.getLogin(context);
        assertEquals("1", stored.customer_id);
        assertEquals(Replacements.PASSWORD, stored.password);

        // Handing the login's RESULT_OK back to the entry screen makes it finish with RESULT_OK as
        // well, passing the outcome on to its own caller.
        shadowOf(entry).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(entry.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
    }

    /**
     * The older intro screen: a blank password is refused at once, and a good login is stored and
     * passed back through the intro.
     */
    @Test
    public void introLoginScreenLogsInAndHandsTheLoginBackToTheIntro() throws Exception {
        newToken();
        // The media info provider is set after the intro is built, because the player only starts
        // once the surface listener is told its surface is ready, as the next call does.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The background video plays once its surface is ready.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        ((TextureView) intro.findViewById(R.id.playback_live)).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        // The player is read by reflection from the intro's mediaPlayer field to check it is
        // playing.
        java.lang.reflect.Field player = IntroActivity.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        assertTrue(((MediaPlayer) player.get(intro)).isPlaying());
        intro.findViewById(R.id.llLogin).performClick();
        // Settling returns the intent the intro started, and the login screen is built from it so
        // it gets the same extras.
        Intent next = Screens.settle(intro);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();

        type(login, R.id.etEmail, Replacements.EMAIL);
        // No settle before the assertion, so the blank-password dialog comes straight from the
        // click, before any server call.
        type(login, R.id.etPassword, "");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(context.getString(R.string.error_msg_blank_password), latestDialogMessage());

        type(login, R.id.etPassword, Replacements.PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        Screens.settle(login);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The stored login holds the typed e-mail once the server accepts the credentials.
        assertEquals(Replacements.EMAIL, ConfigHelper.getLogin(context).email);

        // As with the entry screen, the intro finishes with the result it got from the login
        // screen.
        shadowOf(intro).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
    }

    /**
     * Sign-up reached from the new login screen: each local check is hit in turn, then the
     * server's duplicate-address check, then a successful registration that also logs in.
     */
    @Test
    public void signUpFromTheLoginScreenRefusesWhatItChecksThenRegistersAndLogsIn() throws Exception {
        newToken();
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        Intent toLogin = startFromLastPage(entry);
        LoginNewActivity login = Robolectric.buildActivity(LoginNewActivity.class, toLogin).setup().get();
        // The sign-up link does not start sign-up itself; it ends the login screen with
        // RESULT_SIGNUP, and the entry screen, given that result, starts SignUpNewActivity.
        login.findViewById(R.id.llSignUp).performClick();
        assertEquals(EntryActivity.RESULT_SIGNUP, shadowOf(login).getResultCode());
        shadowOf(entry).receiveResult(toLogin, EntryActivity.RESULT_SIGNUP, null);
        Intent next = Screens.settle(entry);
        assertEquals(SignUpNewActivity.class.getName(), next.getComponent().getClassName());
        SignUpNewActivity signUp = Robolectric.buildActivity(SignUpNewActivity.class, next).setup().get();
        assertEquals("E-mail", ((android.widget.TextView) signUp.findViewById(R.id.etEmail)).getHint().toString());

        // The send view is kept and clicked again after each fix, so the order of checks shows:
        // terms box first, then nickname, then password confirmation, then the server.
        View send = signUp.findViewById(R.id.llSignUp);
        send.performClick();
        assertEquals(context.getString(R.string.error_msg_agree_terms), latestDialogMessage());
        signUp.findViewById(R.id.cbCheck).performClick();
        // A single space counts as a blank nickname.
        type(signUp, R.id.etNickName, " ");
        send.performClick();
        assertEquals(context.getString(R.string.error_msg_blank_nick_name), latestDialogMessage());
        type(signUp, R.id.etNickName, "Mina");
        type(signUp, R.id.etEmail, "mina@lovely.test");
        type(signUp, R.id.etPassword, "secret12");
        // "secret12" against "secret13" fails the confirmation check before the e-mail is sent
        // anywhere.
        type(signUp, R.id.etConfirmPassword, "secret13");
        send.performClick();
        assertEquals(context.getString(R.string.error_msg_invalid_confirm_password), latestDialogMessage());
        type(signUp, R.id.etConfirmPassword, "secret12");
        // The seeded address already belongs to a customer, so the server's warning text comes
        // back and is shown as it is.
        type(signUp, R.id.etEmail, Replacements.EMAIL);
        send.performClick();
        Screens.settle(signUp);
        assertEquals("Warning: E-Mail Address is already registered!", latestDialogMessage());

        // With a new address, the record keeps the password, stores the nickname field as
        // firstname, and marks the provider as "BAUSHOP". The stored login's customer id matches
        // the new record's id.
        type(signUp, R.id.etEmail, "mina@lovely.test");
        send.performClick();
        Screens.settle(signUp);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        ShopStore.Customer mina = customer("mina@lovely.test");
        assertEquals("secret12", mina.password);
        assertEquals("Mina", mina.profile.get("firstname").getAsString());
        assertEquals("BAUSHOP", mina.profile.get("providetype").getAsString());
        assertEquals(mina.id(), ConfigHelper.getLogin(context).customer_id);
    }

    /**
     * Two-page sign-up from the intro with a photo, then the tag cloud that asks for enough tags
     * before it finishes.
     */
    @Test
    public void signUpPagesWithAPhotoRegisterThenTheTagCloudFollowsVendorsOfThreeTags() throws Exception {
        newToken();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.llSignUp).performClick();
        Intent next = Screens.settle(intro);
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, next).setup().get();
        Screens.settle(signUp);
        ViewPager pages = signUp.findViewById(R.id.vpSignUp);

        // On the first page a registered address keeps the pager on page 0; a new one moves it to
        // page 1.
        type(signUp, R.id.etEmail, Replacements.EMAIL);
        type(signUp, R.id.etPassword, "secret12");
        type(signUp, R.id.etConfirmPassword, "secret12");
        signUp.findViewById(R.id.btnNext).performClick();
        Screens.settle(signUp);
        assertEquals("Warning: E-Mail Address is already registered!", latestDialogMessage());
        assertEquals(0, pages.getCurrentItem());
        type(signUp, R.id.etEmail, "jun@lovely.test");
        signUp.findViewById(R.id.btnNext).performClick();
        Screens.settle(signUp);
        assertEquals(1, pages.getCurrentItem());

        // Tapping the avatar starts the gallery. Handing back RESULT_OK with a PATH extra gives
        // the sign-up screen the file a gallery pick would return.
        signUp.findViewById(R.id.ivUserImage).performClick();
        Intent gallery = shadowOf(signUp).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        String photo = photoFile("jun.png", 0xff3366cc);
        shadowOf(signUp).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("PATH", photo));
        type(signUp, R.id.etUserName, "Jun");
        type(signUp, R.id.etNickName, "junny");
        type(signUp, R.id.etTelNo, "01099998888");
        signUp.findViewById(R.id.cbCheck).performClick();
        signUp.findViewById(R.id.btnSignUp).performClick();
        // With the terms ticked and every text field filled, a missing sex choice still blocks
        // sign-up.
        assertEquals(context.getString(R.string.error_msg_blank_sex), latestDialogMessage());
        ((ButtonSex) signUp.findViewById(R.id.btnSex)).setSelection(1);
        signUp.findViewById(R.id.btnSignUp).performClick();
        Screens.settle(signUp);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        ShopStore.Customer jun = customer("jun@lovely.test");
        assertEquals("junny", jun.profile.get("nickname").getAsString());
        assertEquals(1, jun.profile.get("sex").getAsInt());
        assertEquals("01099998888", jun.profile.get("telephone").getAsString());
        // The uploaded photo can be fetched again from the user-image address for the new e-mail.
        assertTrue(fetch(ConfigHelper.getUserImage("jun@lovely.test")).length() > 0);

        // Given the sign-up result, the intro starts the tag cloud rather than finishing.
        shadowOf(intro).receiveResult(next, Activity.RESULT_OK, null);
        Intent tags = shadowOf(intro).getNextStartedActivity();
        assertEquals(TagCloudActivity.class.getName(), tags.getComponent().getClassName());
        TagCloudActivity cloud = Robolectric.buildActivity(TagCloudActivity.class, tags).setup().get();
        Screens.settle(cloud);
        RecyclerView list = cloud.findViewById(R.id.rvTagCloud);
        // Seven tags are laid out. Two picks get the tag dialog and the cloud stays open, so two
        // is not enough; after a third pick, confirm finishes the screen.
        assertEquals(7, list.getAdapter().getItemCount());
        tapTag(list, 0);
        tapTag(list, 3);
        cloud.findViewById(R.id.btnConfirm).performClick();
        assertEquals(context.getString(R.string.dialog_tag_cloud_message), latestDialogMessage());
        tapTag(list, 5);
        cloud.findViewById(R.id.btnConfirm).performClick();
        Screens.settle(cloud);
        assertTrue(cloud.isFinishing());
        // The new customer's follows list after picking tags 0, 3 and 5.
        assertEquals("[2, 3, 4]", jun.follows.toString());
    }

    /**
     * Social sign-in on the new login screen: an unknown identity needs the terms first, and a
     * later sign-in with the same e-mail through another provider logs straight in.
     */
    @Test
    public void googleSignsUpANewIdentityAfterTheTermsAndKakaoLogsTheKnownOneIn() throws Exception {
        newToken();
        // The sign-in answers use this e-mail and name, as the checks on the new customer below
        // show; tearDown clears both.
        System.setProperty("lovely.signin.email", "sora@lovely.test");
        System.setProperty("lovely.signin.name", "Sora Kim");
        LoginNewActivity login = Robolectric.buildActivity(LoginNewActivity.class).setup().get();
        login.findViewById(R.id.llGoogle).performClick();
        // answer runs the started sign-in screen and hands its result back to the login screen.
        Intent google = Screens.settle(login);
        answer(login, google);
        Screens.settle(login);
        // The identity has no customer yet, so the sign-up dialog shows and nothing is created
        // until the terms are ticked.
        assertEquals(context.getString(R.string.activity_login_new_sso_signup), latestDialogMessage());
        assertEquals(null, customer("sora@lovely.test"));

        // Ticking the box goes on with the sign-up. That work answers on the main looper only
        // after another thread is done, so awaitFinish settles until the screen finishes or ten
        // seconds pass.
        login.findViewById(R.id.cbCheck).performClick();
        awaitFinish(login);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        ShopStore.Customer sora = customer("sora@lovely.test");
        // The provider type and the full name from the sign-in are stored on the new record.
        assertEquals("GOOGLE", sora.profile.get("providetype").getAsString());
        assertEquals("Sora Kim", sora.profile.get("firstname").getAsString());
        assertEquals("1047382916", sora.password);

        // The stored login is cleared so the second screen starts signed out; the server now knows
        // the e-mail, so that button logs in with no dialog.
        ConfigHelper.setLogin(context, null);
        LoginNewActivity again = Robolectric.buildActivity(LoginNewActivity.class).setup().get();
        again.findViewById(R.id.llKakao).performClick();
        Screens.settle(again);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals(sora.id(), ConfigHelper.getLogin(context).customer_id);
    }

    /**
     * Social sign-up from the intro and a later login through the web-page flow, whose HTML
     * reaches the app through a JavaScript bridge.
     */
    @Test
    public void facebookSdkSignsUpOnTheProfilePageAndTheFacebookWebPageLogsTheKnownUserIn() throws Exception {
        newToken();
        System.setProperty("lovely.signin.email", "hana@lovely.test");
        System.setProperty("lovely.signin.name", "Hana Lee");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // This button goes straight to SignUpActivity with a single page, and the name field is
        // already filled.
        intro.findViewById(R.id.llFacebook).performClick();
        Intent next = Screens.settle(intro);
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, next).setup().get();
        Screens.settle(signUp);
        assertEquals(1, ((ViewPager) signUp.findViewById(R.id.vpSignUp)).getAdapter().getCount());
        // The name property "Hana Lee" fills the name field with its first word, "Hana".
        assertEquals("Hana", ((EditText) signUp.findViewById(R.id.etUserName)).getText().toString());
        ((ButtonSex) signUp.findViewById(R.id.btnSex)).setSelection(0);
        signUp.findViewById(R.id.cbCheck).performClick();
        signUp.findViewById(R.id.btnSignUp).performClick();
        Screens.settle(signUp);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        assertEquals("FACEBOOK", customer("hana@lovely.test").profile.get("providetype").getAsString());

        ConfigHelper.setLogin(context, null);
        // The older login screen opens the web login screen, whose WebView first loads the check
        // page under getShopFacebook().
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.llFacebook).performClick();
        Intent web = shadowOf(login).getNextStartedActivity();
        FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class, web).setup().get();
        WebView page = facebook.findViewById(R.id.wbFacebook);
        String check = shadowOf(page).getLastLoadedUrl();
        assertEquals(ConfigHelper.getShopFacebook() + "/facebook/check", check);
        // The WebView follows the check page to the user page; its body goes to the app's bridge.
        String user = fetch(check);
        // The user page's body is cut out between the tags: indexOf("<body>") + 6 skips the six
        // characters of "<body>" itself.
        String body = user.substring(user.indexOf("<body>") + 6, user.indexOf("</body>"));
        // Reporting the user page as started and then finished puts the web client where a real
        // load would leave it before the page's script sends its HTML.
        shadowOf(page).getWebViewClient().onPageStarted(page, ConfigHelper.getShopFacebook() + "/facebook/user", null);
        shadowOf(page).getWebViewClient().onPageFinished(page, ConfigHelper.getShopFacebook() + "/facebook/user");
        // An empty or unreadable user page fails like a bare "error" page, with the message.
        bridge(page, "HtmlViewer", "showHTML", "<html></html>");
        // The first failure's dialog is kept so the second failure can be shown to open a new
        // dialog, not to reuse the old one.
        AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.error_facebook_login), latestDialogMessage());
        bridge(page, "HtmlViewer", "showHTML", "<html><p>Try again later</p></html>");
        assertNotSame(empty, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(context.getString(R.string.error_facebook_login), latestDialogMessage());
        // After two failed pages the screen is still open, so a failure does not end the flow.
        assertFalse(facebook.isFinishing());
        // The real body, wrapped again in html tags, is accepted and the web screen sets
        // RESULT_OK.
        bridge(page, "HtmlViewer", "showHTML", "<html>" + body + "</html>");
        assertEquals(Activity.RESULT_OK, shadowOf(facebook).getResultCode());

        // The web screen's result intent is handed to the login screen, which then stores the
        // login for the returned e-mail.
        shadowOf(login).receiveResult(web, Activity.RESULT_OK, shadowOf(facebook).getResultIntent());
        Screens.settle(login);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("hana@lovely.test", ConfigHelper.getLogin(context).email);
    }

    /**
     * Account edit for the seeded account: fields and avatar are saved, and the password changes
     * only after the current one is given.
     */
    @Test
    public void accountEditSavesFieldsAndAvatarAndChangesThePasswordOnlyWithTheCurrentOne() throws Exception {
        replacements.signIn(context);
        AccountEditActivity edit = Robolectric.buildActivity(AccountEditActivity.class).setup().get();
        Screens.settle(edit);
        // The screen loads the seeded profile, whose first name and phone are shown.
        assertEquals("Demo", text(edit, R.id.etUserName));
        assertEquals("01012345678", text(edit, R.id.etTelNo));

        edit.findViewById(R.id.ivUserImage).performClick();
        Intent gallery = shadowOf(edit).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("PATH", photoFile("demo.png", 0xffcc3366)));
        // An empty first name is refused when Save is clicked, before any server call.
        type(edit, R.id.etUserName, "");
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals(context.getString(R.string.error_msg_blank_first_name), latestDialogMessage());
        type(edit, R.id.etUserName, "Dami");
        type(edit, R.id.etNickName, "dami");
        edit.findViewById(R.id.btnSave).performClick();
        Screens.settle(edit);
        assertEquals(context.getString(R.string.confirm_saved), latestDialogMessage());
        ShopStore.Customer demo = customer(Replacements.EMAIL);
        assertEquals("Dami", demo.profile.get("firstname").getAsString());
        assertEquals("dami", demo.profile.get("nickname").getAsString());
        // The saved image path is built from the customer id 1 with a .jpg ending.
        assertEquals("/image/customer/1.jpg", demo.profile.get("image").getAsString());
        // The avatar was picked as a PNG, but the stored file starts with 0xFF 0xD8, the JPEG
        // start-of-image marker.
        byte[] avatar = fetchBytes(ConfigHelper.getUserImage(Replacements.EMAIL));
        assertEquals((byte) 0xff, avatar[0]);
        assertEquals((byte) 0xd8, avatar[1]);

        // A wrong current password gets its dialog without a settle, and the server's password
        // stays the same.
        type(edit, R.id.etPassword, "not-my-password");
        type(edit, R.id.etNewPassword, "newpass12");
        type(edit, R.id.eConfirmPassword, "newpass12");
        edit.findViewById(R.id.btnChangePassword).performClick();
        assertEquals(context.getString(R.string.error_msg_invalid_current_password), latestDialogMessage());
        assertEquals(Replacements.PASSWORD, demo.password);
        // With the right current password, both the server record and the stored login take
        // "newpass12".
        type(edit, R.id.etPassword, Replacements.PASSWORD);
        edit.findViewById(R.id.btnChangePassword).performClick();
        Screens.settle(edit);
        assertEquals(context.getString(R.string.confirm_saved), latestDialogMessage());
        assertEquals("newpass12", demo.password);
        assertEquals("newpass12", ConfigHelper.getLogin(context).password);
    }

    /**
     * The community main screen's profile tab runs the fragment-based account edit: fields, avatar
     * and a phone check, with the new name shown on the profile tab afterwards.
     */
    @Test
    public void communityProfileEditRunsTheAccountEditFragmentWhichSavesFieldsAndAvatarAndChecksThePhone() throws Exception {
        // Read while the app picks its main screen, so startSignedIn gets MainType2Activity;
        // tearDown clears it.
        System.setProperty("lovely.mainType", "2");
        MainType2Activity main = (MainType2Activity) startSignedIn();
        // The "me" tab shows the profile, whose edit button starts the community
        // AccountEditActivity.
        main.findViewById(R.id.rlMe).performClick();
        Screens.settle(main);
        main.findViewById(R.id.btnEdit).performClick();
        Intent toEdit = Screens.settle(main);
        assertEquals(com.gartavio.core.community.activity.AccountEditActivity.class.getName(), toEdit.getComponent().getClassName());
        FragmentActivity edit = Robolectric.buildActivity(com.gartavio.core.community.activity.AccountEditActivity.class, toEdit).setup().get();
        Screens.settle(edit);
        assertEquals("Demo", text(edit, R.id.etUserName));

        edit.findViewById(R.id.ivUserImage).performClick();
        Intent gallery = shadowOf(edit).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("PATH", photoFile("mina.png", 0xff33cc66)));
        // As in the other edit screen, a name of one space counts as blank.
        type(edit, R.id.etUserName, " ");
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals(context.getString(R.string.error_msg_blank_first_name), latestDialogMessage());
        type(edit, R.id.etUserName, "Mina");
        type(edit, R.id.etNickName, "minami");
        edit.findViewById(R.id.btnSave).performClick();
        Screens.settle(edit);
        assertEquals(context.getString(R.string.confirm_saved), latestDialogMessage());
        ShopStore.Customer demo = customer(Replacements.EMAIL);
        assertEquals("Mina", demo.profile.get("firstname").getAsString());
        assertEquals("minami", demo.profile.get("nickname").getAsString());
        // The second byte of the stored avatar is 0xD8, as in the JPEG marker checked in the other
        // edit test.
        assertEquals((byte) 0xd8, fetchBytes(ConfigHelper.getUserImage(Replacements.EMAIL))[1]);

        // The phone row asks first; the positive button starts the phone check, and answer runs it
        // and returns its result.
        edit.findViewById(R.id.llPhone).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answer(edit, Screens.settle(edit));
        Screens.settle(edit);
        // The verified number is "1012345678", without the leading 0 of the seeded "01012345678",
        // and the server profile holds the same value.
        assertEquals("1012345678", ((TextView) edit.findViewById(R.id.tvPhone)).getText().toString());
        assertEquals("1012345678", demo.profile.get("telephone").getAsString());

        // Back finishes the edit screen, and its result code is handed to the main screen, which
        // refreshes the profile tab.
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        shadowOf(main).receiveResult(toEdit, shadowOf(edit).getResultCode(), null);
        View profile = null;
        // The profile tab is a child fragment of the first fragment in the main screen's manager,
        // so it is found by type among those children.
        for (Fragment tab : main.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments()) {
            if (tab instanceof ProfileFragment) profile = tab.getView();
        }
        assertEquals("Mina", ((TextView) profile.findViewById(R.id.tvName)).getText().toString());
    }

    /**
     * Sign-out from settings: the negative button keeps the session, and the positive one ends it
     * and clears the login, cards and device.
     */
    @Test
    public void signOutFromSettingsEndsTheSessionRemovesTheDeviceAndClearsTheStoredState() throws Exception {
        replacements.signIn(context);
        // A device is registered and a card is stored so that assertSignedOut can show both are
        // gone.
        registerDevice("device-77");
        PaymentStore.setCards(new ArrayList<>(Collections.singletonList(new Card(true))));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.llSignOut).performClick();
        assertEquals(context.getString(R.string.confirm_msg_logout), latestDialogMessage());
        // Cancelling leaves the screen open and the login stored.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.settle(settings);
        assertTrue(!settings.isFinishing() && ConfigHelper.getLogin(context) != null);
        settings.findViewById(R.id.llSignOut).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(settings);

        assertTrue(settings.isFinishing());
        // Once sign-out is confirmed, the settings screen finishes with result code 9900.
        assertEquals(9900, shadowOf(settings).getResultCode());
        assertSignedOut();
    }

    /**
     * Logout from the side menu: the same clearing as sign-out from settings, then a restart of
     * the app from the splash.
     */
    @Test
    public void logoutFromTheMenuSignsOutAndStartsTheAppAgain() throws Exception {
        replacements.signIn(context);
        registerDevice("device-78");
        PaymentStore.setCards(new ArrayList<>(Collections.singletonList(new Card(true))));
        // A plain FragmentActivity hosts the menu fragment, with an empty category list, so the
        // test reaches the logout button without a main screen.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, MenuFragment.newInstance(new ArrayList<Category>())).commitNow();
        View logout = host.findViewById(R.id.btnLogout);
        // The logout button shows because a login is stored.
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming logout starts the splash with FLAG_ACTIVITY_CLEAR_TASK, finishes the host and
        // hides the button.
        Intent restart = Screens.settle(host);

        assertEquals(com.gartavio.lovely.SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(host.isFinishing());
        assertEquals(View.GONE, logout.getVisibility());
        assertSignedOut();
    }

    /**
     * A story information page talks to the app through three JavaScript bridges, which only
     * answer while the story page itself is loaded. The story bridge checks the phone before
     * opening the recorder.
     */
    @Test
    public void storyPageBridgesOpenTermsAndALinkAndTheStoryChecksThePhoneBeforeRecording() throws Exception {
        // Set before sign-in so the stored login starts with an unverified phone.
        customer(Replacements.EMAIL).profile.addProperty("phone_verified", false);
        replacements.signIn(context);
        String address = ConfigHelper.getShopAddress() + "/information/21/language/en";
        Intent intent = new Intent(context, WebViewActivity.class)
                .putExtra(WebViewActivity.WEBVIEW_URL, address).putExtra(WebViewActivity.WEBVIEW_ID, "21");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView view = web.findViewById(R.id.contentView);
        assertEquals(address, shadowOf(view).getLastLoadedUrl());
        // The page's script calls these bridges, and the test then calls them directly through
        // bridge.
        String page = fetch(address);
        assertTrue(page.contains("window.terms.performClick()"));
        assertTrue(page.contains("window.story.performClick()"));
        assertTrue(page.contains("window.link.move('https://lovely.test/events/summer')"));

        // An outside page reached from the story page gets no answer from the bridges.
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://lovely.test/events/summer", null);
        bridge(view, "terms", "performClick");
        bridge(view, "link", "move", "https://lovely.test/elsewhere");
        assertNull(shadowOf(web).getNextStartedActivity());
        // Going back to the story page's own address makes the bridges answer again: terms opens
        // TermsActivity, and link opens the address in an ACTION_VIEW intent.
        shadowOf(view).getWebViewClient().onPageStarted(view, address, null);
        bridge(view, "terms", "performClick");
        assertEquals(TermsActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        bridge(view, "link", "move", "https://lovely.test/events/summer");
        Intent tab = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://lovely.test/events/summer", tab.getDataString());

        // With the phone unverified, story shows the phone dialog. The positive button starts the
        // phone check, and its answer leads to RecordReadyActivity, marking the phone verified
        // both on the server and in the stored login.
        bridge(view, "story", "performClick");
        assertEquals(context.getString(R.string.dialog_cell_auth), latestDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent phoneCheck = Screens.settle(web);
        answer(web, phoneCheck);
        Intent record = Screens.settle(web);
        assertEquals(RecordReadyActivity.class.getName(), record.getComponent().getClassName());
        ShopStore.Customer demo = customer(Replacements.EMAIL);
        assertTrue(demo.profile.get("phone_verified").getAsBoolean());
        assertEquals("1012345678", demo.profile.get("telephone").getAsString());
        assertTrue(ConfigHelper.getLogin(context).phone_verified);

        // Refused by the server, the agreement opens no recorder.
        Replacements.signOutOnServer();
        bridge(view, "story", "performClick");
        assertNull(Screens.settle(web));
    }

    /**
     * Information pages for the terms and the FAQ, and the postcode page, whose picked link
     * returns the address to the caller.
     */
    @Test
    public void termsAndFaqPagesShowTheirInformationAndThePostcodePageAnswersThePickedAddress() throws Exception {
        newToken();
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        // The address is taken from what the terms WebView loaded, not built by the test.
        String termsAddress = shadowOf((WebView) terms.findViewById(R.id.wvTerms)).getLastLoadedUrl();
        assertTrue(fetch(termsAddress).contains("<h2>Terms of use</h2>"));
        assertTrue(fetch(ConfigHelper.getShopAddress() + "/index.php?route=baubox/information&information_id=11").contains("<h2>FAQ</h2>"));

        Intent intent = new Intent(context, PostCodeActivity.class).putExtra(PostCodeActivity.DAUM_POSTCODE, "06");
        PostCodeActivity postCode = Robolectric.buildActivity(PostCodeActivity.class, intent).setup().get();
        WebView view = postCode.findViewById(R.id.contentView);
        // The postcode page is fetched over HTTP so its links can be read as the WebView would see
        // them.
        String page = fetch(shadowOf(view).getLastLoadedUrl());
        // Picks are the hrefs using the postcode scheme; "&amp;" is turned back into "&" because
        // the page writes them HTML-escaped.
        Matcher links = Pattern.compile("href=\"(postcode://[^\"]+)\"").matcher(page);
        List<String> picks = new ArrayList<>();
        while (links.find()) picks.add(links.group(1).replace("&amp;", "&"));
        assertEquals(2, picks.size());

        // Passing the second pick to the web client ends the screen with the postcode, city and
        // first address line as extras.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, picks.get(1));
        assertTrue(postCode.isFinishing());
        Intent address = shadowOf(postCode).getResultIntent();
        assertEquals("06164", address.getStringExtra(PostCodeActivity.DAUM_POSTCODE));
        assertEquals("Seoul", address.getStringExtra(PostCodeActivity.DAUM_CITY));
        assertEquals("513 Yeongdong-daero, Gangnam-gu", address.getStringExtra(PostCodeActivity.DAUM_ADDR1));
    }

    /**
     * The gallery reads MediaStore folders, gives back the picked file, and keeps a photo taken
     * with the camera in the public Pictures folder.
     */
    @Test
    public void galleryShowsMediaStoreFoldersReturnsThePickedPhotoAndKeepsATakenOne() throws Exception {
        newToken();
        // Each row gives bucket name, file path and id, in the column order MediaStoreRows maps
        // its projection from.
        MediaStoreRows.rows = new Object[][]{
                {"Camera", photoFile("a.png", 0xffff0000), 1L},
                {"Camera", photoFile("b.png", 0xff00ff00), 2L},
                {"Screenshots", photoFile("c.png", 0xff0000ff), 3L}};
        // The provider is registered under MediaStore.AUTHORITY, so the gallery's MediaStore
        // queries are answered by these rows.
        Robolectric.buildContentProvider(MediaStoreRows.class).create(MediaStore.AUTHORITY);
        GalleryActivity refused = Robolectric.buildActivity(GalleryActivity.class, new Intent().putExtra("MODE", 0)).setup().get();
        ShadowActivity.PermissionsRequest ask = shadowOf(refused).getLastRequestedPermission();
        // Both permissions denied makes the gallery finish; granting them lets the next gallery
        // load.
        refused.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, new Intent().putExtra("MODE", 0)).setup().get();
        GridView grid = gallery.findViewById(R.id.gvGallery);
        // Four cells for three photos: position 0 is the camera cell that is clicked further down
        // to start a capture.
        assertEquals(4, grid.getAdapter().getCount());

        gallery.getSupportActionBar().getCustomView().findViewById(R.id.tvCategory).performClick();
        PopupMenu folders = ShadowPopupMenu.getLatestPopupMenu();
        // The first menu item counts all three photos, and each bucket follows with its own count.
        assertEquals(context.getString(R.string.actionbar_gallery_all) + " (3)", folders.getMenu().getItem(0).getTitle().toString());
        assertEquals("Camera (2)", folders.getMenu().getItem(1).getTitle().toString());
        assertEquals("Screenshots (1)", folders.getMenu().getItem(2).getTitle().toString());
        // Screenshots has one photo, so the grid shrinks to 2 cells, and position 1 is c.png, the
        // path in rows[2][1].
        shadowOf(folders).getOnMenuItemClickListener().onMenuItemClick(folders.getMenu().getItem(2));
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        assertTrue(gallery.isFinishing());
        assertEquals(MediaStoreRows.rows[2][1], shadowOf(gallery).getResultIntent().getStringExtra("PATH"));

        // A resolvable camera activity is added so the capture intent has somewhere to go.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        GalleryActivity again = Robolectric.buildActivity(GalleryActivity.class, new Intent().putExtra("MODE", 0)).setup().get();
        GridView cells = again.findViewById(R.id.gvGallery);
        cells.performItemClick(null, 0, 0);
        Intent capture = shadowOf(again).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A PNG is renamed to the path the gallery passed as EXTRA_OUTPUT, which is how a camera
        // would leave its shot.
        File shot = new File(again.photoPath);
        new File(photoFile("shot.png", 0xff888888)).renameTo(shot);
        // On RESULT_OK the shot leaves photoPath and one non-empty file appears in the public
        // Pictures folder.
        shadowOf(again).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(!shot.exists());
        File[] kept = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, kept.length);
        assertTrue(kept[0].length() > 0);
        // The taken photo is in no MediaStore folder, so a folder leaves it out.
        again.getSupportActionBar().getCustomView().findViewById(R.id.tvCategory).performClick();
        PopupMenu afterShot = ShadowPopupMenu.getLatestPopupMenu();
        // Item 1 is Camera with two photos, so the grid shows those two plus the camera cell: 3.
        shadowOf(afterShot).getOnMenuItemClickListener().onMenuItemClick(afterShot.getMenu().getItem(1));
        assertEquals(3, cells.getAdapter().getCount());
    }

    /**
     * The shop main screen's menu: feedback needs a message and opens a mail chooser, invite
     * shares a fixed message, and contact us writes to the shown address.
     */
    @Test
    public void feedbackFromTheMenuListsTheTopicsAndPreparesTheMailAndInviteSharesTheMessage() throws Exception {
        // No mainType property is set, so the splash leads to MainType1Activity here.
        MainType1Activity shop = (MainType1Activity) startSignedIn();

        shop.findViewById(R.id.llFeedback).performClick();
        Screens.settle(shop);
        Spinner topics = shop.findViewById(R.id.spinner);
        assertEquals(3, topics.getAdapter().getCount());
        assertEquals("Order and delivery", topics.getSelectedItem().toString());
        // Sending with the first topic and no message gives the feedback error dialog.
        shop.findViewById(R.id.btnSend).performClick();
        assertEquals(context.getString(R.string.confirm_feedback_error_message), latestDialogMessage());
        topics.setSelection(2);
        type(shop, R.id.etMessage, "The cart crashed");
        shop.findViewById(R.id.btnSend).performClick();
        Intent chooser = shadowOf(shop).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Topic 2's subject and the message go into the mailto query, with each space written as
        // %20.
        assertEquals("mailto:" + context.getString(R.string._email_address_code) + "?subject=App%20error&body=The%20cart%20crashed", mail.getDataString());
        // The part of the mail address before '?' must be a well-formed e-mail address.
        assertTrue(android.util.Patterns.EMAIL_ADDRESS.matcher(mail.getData().getSchemeSpecificPart().split("\\?")[0]).matches());
        // When the mail chooser returns, the finish dialog shows; its positive button closes the
        // feedback view, so etMessage is gone.
        shadowOf(shop).receiveResult(chooser, Activity.RESULT_OK, null);
        Screens.settle(shop);
        assertEquals(context.getString(R.string.fragment_feedback_code_finish), latestDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(shop);
        assertEquals(null, shop.findViewById(R.id.etMessage));

        shop.findViewById(R.id.llInvite).performClick();
        Screens.settle(shop);
        shop.findViewById(R.id.btnInvite).performClick();
        Intent share = shadowOf(shop).getNextStartedActivity();
        Intent invite = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals(context.getString(R.string.fragment_invite_message), invite.getStringExtra(Intent.EXTRA_TEXT));

        // Contact us shows the shop's address and writes to it.
        shop.findViewById(R.id.btnContactUs).performClick();
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class, shadowOf(shop).getNextStartedActivity()).setup().get();
        String address = Screens.text(contact, R.id.tvContactEmail);
        assertTrue(address, android.util.Patterns.EMAIL_ADDRESS.matcher(address).matches());
        contact.findViewById(R.id.btnSendMail).performClick();
        Intent write = shadowOf(contact).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + address, write.getDataString());
    }

    //region Helpers

    /** From the launcher with the seeded account's stored login to the main screen the setting picks. */
    private Activity startSignedIn() throws Exception {
        // The stored login has the seeded e-mail and password but no customer id, so the splash
        // logs in from those credentials.
        Login stored = new Login();
        stored.email = Replacements.EMAIL;
        stored.password = Replacements.PASSWORD;
        ConfigHelper.setLogin(context, stored);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent main = Screens.settle(splash);
        // The main screen class is whatever the splash started, so it is loaded by name and built
        // with the splash's intent.
        Activity screen = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
        Screens.settle(screen);
        return screen;
    }

    /** A fresh access token with nobody signed in, as the splash gets it. */
    private void newToken() {
        // The version, the callback context and the client must all be set before the token
        // request.
        ConfigHelper.setVersion(context);
        ApiCallback.setContext(context);
        ApiClient.init(context);
        // A one-element array lets the callback, which may run on another thread, hand back either
        // the token or the error; Replacements.await waits until the slot is filled.
        final Object[] answer = new Object[1];
        ApiClient.instance().getToken(new Token(), new retrofit.Callback<Token>() {
            @Override public void success(Token token, retrofit.client.Response response) { answer[0] = token; }
            @Override public void failure(retrofit.RetrofitError error) { answer[0] = error; }
        });
        // If the request failed, the slot holds a RetrofitError and the cast throws
        // ClassCastException, which stops the test.
        ConfigHelper.setToken((Token) Replacements.await(answer));
    }

    /** The entry pager's last page shows the start button, which opens the login screen. */
    private static Intent startFromLastPage(EntryActivity entry) throws Exception {
        ((ViewPager) entry.findViewById(R.id.vpEntry)).setCurrentItem(2);
        // Settling after moving to page 2 lets the pager's page change run, and that change is
        // what shows the start button.
        Screens.settle(entry);
        View start = entry.findViewById(R.id.btnStart);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        Intent next = Screens.settle(entry);
        assertEquals(LoginNewActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * setText replaces the whole field, so typing twice keeps only the second text.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns null when no customer has that e-mail, which the social sign-up test relies on.
     */
    private ShopStore.Customer customer(String email) {
        return replacements.shop.store().findByEmail(email);
    }


    /** A PNG in the app's files, as a picked or taken photo. */
    private String photoFile(String name, int color) throws Exception {
        // A 64 by 64 bitmap filled with one colour is written to the files directory; the same
        // name overwrites the earlier file.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    private static void tapTag(RecyclerView list, int position) {
        // The holder is null for a position that is not laid out, and the message names the
        // position before any click is tried.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("tag " + position + " not laid out", holder);
        holder.itemView.findViewById(R.id.llTagCloud).performClick();
    }

    private static String fetch(String address) throws Exception {
        // Page bodies are read as UTF-8.
        return new String(fetchBytes(address), "UTF-8");
    }


    /** Runs the screen another one started for a result (a sign-in stand-in) and hands its answer back. */
    private static void answer(Activity caller, Intent started) throws Exception {
        // The started screen is built from its intent, left to set its result during setup, and
        // that code and data go back to the caller as an activity result.
        Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** For work the app runs on its own thread before answering on the main looper. */
    private static void awaitFinish(Activity activity) throws Exception {
        // Settles the looper again and again until the screen finishes or ten seconds pass; on
        // timeout it returns quietly and the caller's next assertion fails.
        long end = System.currentTimeMillis() + 10_000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) Screens.settle(activity);
    }

    /** Calls a method of a JavaScript interface the app added, as the page's script does: on a thread of WebView's. */
    private static void bridge(WebView view, String name, String method, Object... args) throws Exception {
        // Null means the app added no interface under that name on this WebView, and the assertion
        // reports the name.
        Object target = shadowOf(view).getJavascriptInterface(name);
        assertNotNull("no bridge " + name, target);
        // The first declared method with that name is used, whatever its parameters, so args must
        // fit it.
        for (java.lang.reflect.Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                Throwable[] thrown = new Throwable[1];
                // The call runs on a new thread and is joined, so the main looper does not run the
                // method itself. A throw is kept and raised again as an AssertionError naming the
                // bridge and method.
                Thread thread = new Thread(() -> {
                    try {
                        m.invoke(target, args);
                    } catch (Throwable t) {
                        thrown[0] = t;
                    }
                });
                thread.start();
                thread.join();
                if (thrown[0] != null) throw new AssertionError("bridge " + name + "." + method, thrown[0]);
                // What the call hands to the UI thread runs there.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return;
            }
        }
        throw new AssertionError("no method " + method + " on bridge " + name);
    }


    /** Registers a push device as the main screen does after login. */
    private void registerDevice(String guid) {
        // The guid is stored as the device token and sent to the server, which must then map it to
        // customer "1".
        ConfigHelper.setDeviceToken(context, guid);
        final Object[] answer = new Object[1];
        ApiClient.instance().setDevice(guid, new ApiCallback<Void>() {
            @Override public void Finish(boolean success) { answer[0] = success; }
        });
        assertEquals(true, Replacements.await(answer));
        assertEquals("1", replacements.shop.store().devices.get(guid));
    }

    private void assertSignedOut() {
        assertEquals(null, ConfigHelper.getLogin(context));
        assertTrue(PaymentStore.getCards().isEmpty());
        assertTrue(replacements.shop.store().devices.isEmpty());
        // The token is kept without its "Bearer " prefix. After sign-out the server still accepts
        // it, but no customer is linked to it.
        String token = ConfigHelper.getToken().replaceFirst("^Bearer ", "");
        assertTrue(replacements.shop.store().isToken(token));
        assertEquals(null, replacements.shop.store().customerOf(token));
    }

    private static byte[] fetchBytes(String address) throws Exception {
        // getInputStream throws an IOException on an HTTP error status, so a missing page fails
        // the test at this point.
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }


    /** The device's media store as the gallery queries it: bucket, file path and id per image. */
    public static class MediaStoreRows extends ContentProvider {
        /**
         * Static so a test can set the rows before Robolectric creates the provider; empty until
         * set.
         */
        static Object[][] rows = new Object[0][];

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A copy is reversed, so rows keeps its order across queries. A sort order starting
            // with _ID turns ids 1, 2, 3 into 3, 2, 1.
            List<Object[]> sorted = new ArrayList<>(Arrays.asList(rows));
            if (sortOrder != null && sortOrder.startsWith(MediaStore.Images.Media._ID)) Collections.reverse(sorted);
            // The fixed order of each row's values: bucket, file path, id.
            List<String> columns = Arrays.asList(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID);
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : sorted) {
                Object[] values = new Object[projection.length];
                // Each projection column is looked up by name in that fixed order, so a projection
                // of path then id takes row[1] then row[2].
                for (int i = 0; i < projection.length; i++) values[i] = row[columns.indexOf(projection[i])];
                cursor.addRow(values);
            }
            return cursor;
        }

        /**
         * Only query matters for the gallery; create succeeds, and the write calls change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    //endregion
}
