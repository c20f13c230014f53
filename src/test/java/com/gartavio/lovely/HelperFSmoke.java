package com.gartavio.lovely;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.models.usersModel.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelperFSmoke {
    @Test
    public void screens() throws Exception {
        Replacements r = Replacements.start(RuntimeEnvironment.getApplication());
        try {
            ConfigHelper.loadShopAddress(RuntimeEnvironment.getApplication()); com.gartavio.core.backend.ApiClient.clear(); com.gartavio.core.backend.ApiClient.init(RuntimeEnvironment.getApplication()); com.gartavio.core.backend.callback.ApiCallback.setContext(RuntimeEnvironment.getApplication());
            if (!ImageLoader.isInit()) ImageLoader.init(RuntimeEnvironment.getApplication());
            Login login = new Login();
            login.customer_id = "1"; login.bean_unit = "0"; login.diamond_unit = "0";
            ConfigHelper.setLogin(RuntimeEnvironment.getApplication(), login);
            String only = System.getProperty("smoke.only");
            String[] names = {"com.gartavio.core.TermsActivity", "com.gartavio.core.AddressInfoActivity",
                    "com.gartavio.core.BraintreeCardActivity", "com.gartavio.core.BraintreeCardInfoActivity",
                    "com.gartavio.core.BrandProfileActivity", "com.gartavio.core.ContactUsActivity",
                    "com.gartavio.core.DiamondActivity", "com.gartavio.core.StreamingActivity",
                    "com.gartavio.core.community.activity.BeanActivity", "com.gartavio.core.community.activity.FollowingActivity",
                    "com.gartavio.core.community.activity.FansActivity", "com.gartavio.core.community.activity.LevelActivity",
                    "com.gartavio.core.community.activity.BlockListActivity", "com.gartavio.core.community.activity.FeedbackActivity"};
            for (String n : names) {
                if (only != null && !n.endsWith(only)) continue;
                Intent intent = new Intent();
                intent.putExtra("customer_id", "1");
                intent.putExtra("code_vendor", "{\"vendor_id\":\"1\",\"firstname\":\"Brand\"}");
                intent.putExtra("braintree_token", "tok");
                try {
                    Activity a = Robolectric.buildActivity(Class.forName(n).asSubclass(Activity.class), intent).setup().get();
                    for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50); }
                    System.out.println("SMOKE OK " + n + " finishing=" + a.isFinishing() + " next=" + shadowOf(a).getNextStartedActivity());
                } catch (Throwable t) {
                    System.out.println("SMOKE FAIL " + n + ": " + t);
                    t.printStackTrace(System.out);
                }
            }
        } finally {
            r.stop();
        }
    }
}
