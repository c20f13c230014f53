/*
 * Robolectric tests that run SplashActivity against the shop replacement and check which main
 * screen it opens, what the hand-over intent carries, and which error dialog closes it. Every test
 * starts with fresh replacements, a loaded shop address, no token, and reset category and client
 * state, and tearDown clears the screen-type property. startSplash and assertSplashError both
 * build the splash and let Screens.settle run it. The first expects a next intent and a finishing
 * splash. The second expects no next intent and a dialog whose positive button closes the splash.
 */
package com.gartavio.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.models.Token;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.repository.CategoryStore;
import com.gartavio.core.repository.CountryStore;
import com.gartavio.core.repository.ProductCache;
import com.gartavio.lovely.R;
import com.gartavio.lovely.Replacements;
import com.gartavio.lovely.Screens;
import com.gartavio.lovely.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the launcher through the splash chain to the main screen the setting picks, and the
 * splash's error dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Context context;
    private Replacements replacements;

    @Before
    public void setUp() throws Exception {
        // The token, category store and ApiClient are static and outlive a single test, so they
        // are reset here; otherwise a token or client from an earlier test would carry into the
        // next.
        context = RuntimeEnvironment.getApplication();
        replacements = Replacements.start(context);
        ConfigHelper.loadShopAddress(context);
        ConfigHelper.setToken(null);
        CategoryStore.reset();
        ApiClient.clear();
    }

    @After
    public void tearDown() {
        // The community test sets this property to "2"; without clearing it, later tests would
        // open MainType2Activity instead of the shop screen.
        System.clearProperty("lovely.mainType");
        replacements.stop();
    }

    @Test
    public void storedLoginIsReplayedAndTheShopScreenShowsItsHomeTabs() throws Exception {
        // Only email and password are stored; the customer_id of "1" asserted below can only have
        // come from the splash replaying this login.
        storeLogin(Replacements.PASSWORD);

        Intent main = startSplash(new Intent(context, SplashActivity.class));

        assertEquals(MainType1Activity.class.getName(), main.getComponent().getClassName());
        // A plain launch still carries the extra, as an empty string rather than null.
        assertEquals("", main.getStringExtra("deeplink"));
        Login replayed = ConfigHelper.getLogin(context);
        assertEquals("1", replayed.customer_id);
        assertEquals(Replacements.PASSWORD, replayed.password);
        // Before handing over, the splash has already filled the country list and the hot-product
        // cache.
        assertTrue(CountryStore.getCountries().size() > 0);
        assertTrue(ProductCache.getInstance().getProduct(ProductCache.getInstance().hotProductKey).size() > 0);

        MainType1Activity shop = Robolectric.buildActivity(MainType1Activity.class, main).setup().get();
        Screens.settle(shop);
        ViewPager pager = shop.findViewById(R.id.pager);
        // Five tabs, and the first is titled with the feed string.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(context.getString(R.string.main_title_feed), pager.getAdapter().getPageTitle(0).toString());
        // The shop keeps its bar: the tab's title, search and cart.
        assertTrue(shop.getSupportActionBar().isShowing());
        assertEquals(context.getString(R.string.main_title_feed), shop.getSupportActionBar().getTitle().toString());
        assertTrue(shop.findViewById(R.id.action_search).isShown());
        assertTrue(shop.findViewById(R.id.action_cart).isShown());

        // A screen the system brings back in a new process, before the start has run, hands over to the start.
        ReflectionHelpers.setStaticField(ImageLoader.class, "appContext", null);
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        assertTrue(terms.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void communitySettingOpensTheFeedAndADeepLinkIsCarriedAsShare() throws Exception {
        storeLogin(Replacements.PASSWORD);
        // "2" selects MainType2Activity; tearDown clears it again.
        System.setProperty("lovely.mainType", "2");

        // The view link carries product_id=3, which the splash turns into the deeplink extra
        // "/share/3" for the main screen.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:18480/benine/?product_id=3"));
        link.setClass(context, SplashActivity.class);
        Intent main = startSplash(link);

        assertEquals(MainType2Activity.class.getName(), main.getComponent().getClassName());
        assertEquals("/share/3", main.getStringExtra("deeplink"));
        MainType2Activity community = Robolectric.buildActivity(MainType2Activity.class, main).setup().get();
        Screens.settle(community);
        assertNotNull(community.getSupportFragmentManager().getFragments());
        assertFalse(community.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void errorDialogsTellNetworkMaintenanceAndInnerErrorsAndCloseTheSplash() throws Exception {
        // With the shop stopped, no call can connect, so the splash shows the network message.
        replacements.shop.stop();
        assertSplashError(context.getString(R.string.error_msg_network));

        // Maintenance at a fresh start: the token is issued, the calls after it answer 503.
        replacements = Replacements.start(context);
        ApiClient.clear();
        replacements.shop.setMaintenance(true);
        assertSplashError(context.getString(R.string.error_msg_maintenance));

        replacements.shop.setMaintenance(false);
        // A token the running server never issued makes it answer 401, which appears as the
        // inner-error text followed by "(401)".
        Token stale = new Token();
        stale.setToken_type("Bearer");
        stale.setAccess_token("stale-token-of-an-earlier-server");
        ConfigHelper.setToken(stale);
        assertSplashError(context.getString(R.string.error_msg_inner_error) + "(401)");
    }

    private void assertSplashError(String message) throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(context, SplashActivity.class)).setup().get();
        // A null result from settle means the splash opened no main screen.
        assertNull(Screens.settle(splash));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // A "%" left in the expected text would mean a format argument was never filled in.
        assertFalse("an unfilled placeholder: " + message, message.contains("%"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click handler runs only once the main looper is idled, and only after that is the
        // splash expected to be finishing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    private Intent startSplash(Intent intent) throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        Intent next = Screens.settle(splash);
        assertNotNull("the splash opened no main screen", next);
        assertTrue(splash.isFinishing());
        return next;
    }

    private void storeLogin(String password) {
        Login login = new Login();
        login.email = Replacements.EMAIL;
        login.password = password;
        ConfigHelper.setLogin(context, login);
    }
}
