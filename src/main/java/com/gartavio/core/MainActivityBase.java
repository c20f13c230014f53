/*
 * Abstract base for the app's main screen. onCreate(Bundle) inflates a layout id that a subclass
 * must first pass to onCreate(int), starts a version check, hides the action bar, and registers
 * for push messages in the background when a sender id is set. It then either calls the subclass's
 * loadMainContent or opens the entry screen for a result. Child screens report back through
 * onActivityResult, which maps the request code to an ActivityType and then reloads content,
 * refreshes the menu drawer, logs out, restarts or exits. showFragments fills the main container
 * and both drawers and pushes the main fragment onto fragmentStack; email and invite results cast
 * the top of that stack. Finishing clears the API client and ends the whole process.
 */
package com.gartavio.core;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.widget.Toast;

import gartavio.library.utility.VersionChecker;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.fragment.FeedbackFragment;
import com.gartavio.core.fragment.InviteFragment;
import com.gartavio.core.fragment.MenuFragment;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.LoginHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.repository.MainConfigStore;
import com.gartavio.lovely.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Stack;

import retrofit.client.Response;

public abstract class MainActivityBase extends AbstractBaseActivity {
    /**
     * Same key the splash screen uses when it passes the deeplink path to the main screen class.
     */
    public static final String TAG_DEEPLINK = "deeplink";
    /**
     * Set to Main by showFragments once the fragments are committed.
     */
    protected ActivityType activityType;
    /**
     * Created in onCreate only when a sender id is configured, and registerInBackground reads it,
     * so calling that method earlier throws NullPointerException.
     */
    protected GoogleCloudMessaging gcm;
    /**
     * Written on the background thread by doRegister. registerDevice also runs after a successful
     * entry or intro result, so it sends whatever is held at that moment: null if registration has
     * not finished or no sender id is set.
     */
    protected String registrationId;

    /**
     * showFragments begins its transaction on this, so a subclass must assign it before calling
     * showFragments.
     */
    protected FragmentManager fragmentManager;
    /**
     * Filled by showFragments; onActivityResult refreshes leftFragment only when it is a
     * MenuFragment.
     */
    Fragment mainFragment,
            leftFragment,
            rightFragment;
    /**
     * showFragments pushes the main fragment here. Email and Outer_Invite results cast the top
     * element to FeedbackFragment or InviteFragment, so the top must be that type at that moment
     * or a ClassCastException follows.
     */
    protected Stack<Fragment> fragmentStack = new Stack<>();
    protected Stack<FragmentRecord> fragmentRecords = new Stack<>();
    /**
     * Pairs an ActivityType with a text label.
     */
    class FragmentRecord{
        ActivityType activityType;
        String label;
        FragmentRecord(ActivityType activityType,String lebel){
            this.activityType =activityType;
            this.label = lebel;
        }
    }

    /**
     * Time in milliseconds of the back press that last showed the exit toast. It starts at zero,
     * so the first press always shows the toast.
     */
    private long lastBackPressTime;

    /**
     * Zero until onCreate(int) runs; onCreate(Bundle) passes it straight to setContentView.
     */
    private int layoutId;
    /**
     * Called directly from onCreate when already logged in, and posted to the main looper after an
     * Entry or Intro screen returns RESULT_OK.
     */
    protected abstract void loadMainContent();

    /**
     * gcm.register does network I/O, so it runs in doInBackground. doRegister stores the id and
     * calls registerDevice on that worker thread. Every path returns an empty string, and
     * onRegistered ignores it.
     */
    protected void registerInBackground() {

        new AsyncTask<Void, Void, String>(){

            @Override
            protected String doInBackground(Void... params) {
                return this.doRegister(params);
            }
            @Override
            protected void onPostExecute(String msg) {
                this.onRegistered(msg);
            }

            protected String doRegister(Void... params) {
                try {
                    registrationId = gcm.register(ConfigHelper.getSenderId());
                    registerDevice();
                } catch (IOException ex) {

                }
                return "";
            }

            protected void onRegistered(String msg) {

            }
        }.execute(null, null, null);
    }

    /**
     * Always saves the token locally, but sends it to the server only when a saved login exists.
     * Both callbacks ignore the outcome.
     */
    protected void registerDevice() {
        LogHelper.writeLog("MainActivity", "RegId = " + registrationId);
        ConfigHelper.setDeviceToken(getApplicationContext(), registrationId);
        Login login = ConfigHelper.getLogin(getApplicationContext());
        if (login != null) {
            ApiClient client = ApiClient.instance();
            client.setDevice(registrationId, new ApiCallback<Void>() {
                @Override
                public void Success(Void aVoid, Response response) {

                }

                @Override
                public void Failure(ApiError error) {

                }
            });
        }
    }

    /**
     * Plain overload, not a lifecycle callback: a subclass calls it before super.onCreate(Bundle)
     * so that setContentView gets a real layout.
     */
    public void onCreate(int id) {
        layoutId = id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);

        // The same hold animation is used for both enter and exit.
        overridePendingTransition(R.anim.activity_hold, R.anim.activity_hold);

        // Two version paths. When the main config enables checking, the server's version is
        // compared with the local version code, and the config decides whether the update is
        // required. For example, local 41 and server 42 shows the dialog. Otherwise the library
        // VersionChecker decides, and an optional update points to the store page of this package.
        if (MainConfigStore.getMainConfig().isVersion_check()) {
            ConfigHelper.setVersionCode(getApplicationContext());
            ApiClient client = ApiClient.instance();
            client.getVersion(new ApiCallback<Integer>() {
                @Override
                public void Success(Integer version, Response response) {
                    LogHelper.writeLogDebug("MainActivity", "setVersionCheckCallback -> " + version + ", " + ConfigHelper.getVersionCode());

                    if (ConfigHelper.getVersionCode() < version)
                        showUpdateDialog(MainConfigStore.getMainConfig().getVersion_url(), MainConfigStore.getMainConfig().isVersion_requisite());
                }

            });
        } else {
            VersionChecker versionCheck = new VersionChecker(getApplicationContext(), getPackageName());
            versionCheck.execute();
            versionCheck.setVersionCheckCallback(new VersionChecker.VersionCheckListener() {
                @Override
                public void result(boolean bVersionCheck) {
                    LogHelper.writeLogDebug("MainActivity", "setVersionCheckCallback");
                    if (bVersionCheck) {
                        String strVersionUrl = "market://details?id=" + getPackageName();
                        showUpdateDialog(strVersionUrl, false);
                    }
                }
            });
        }

        // Cancel pending notifications
        NotificationManager notificationManager =  (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
        notificationManager.cancel(100);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.hide();
        }

        if(!StringUtils.IsNullOrWhiteSpace(ConfigHelper.getSenderId())) {
            gcm = GoogleCloudMessaging.getInstance(this);
            registerInBackground();
        }

        // Without a login, the entry screen is started with Entry's value as the request code.
        // onActivityResult then loads content on RESULT_OK or finishes on RESULT_CANCELED.
        if(ConfigHelper.isLogin()) {
            loadMainContent();
        }
        else {
            Intent intent = new Intent(getApplicationContext(), EntryActivity.class);
            startActivityForResult(intent, ActivityType.Entry.getValue());
        }
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Two presses within 3500 ms exit. With a toast shown at 10000, a press at 12000 (gap
        // 2000) finishes, while a press at 14000 (gap 4000) shows the toast again and resets the
        // time.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastBackPressTime > 3500) {
            Toast.makeText(getBaseContext(), R.string.exit_message, Toast.LENGTH_LONG).show();
            lastBackPressTime = currentTime;
        } else {
            finish();
        }
    }

    @Override
    public void finish(){
        // Every finish of this screen ends the process as well, so nothing held in static stores
        // carries over to the next launch.
        ApiClient.clear();

        super.finish();
        try {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // The request code maps back to the ActivityType each child screen was started with.
        ActivityType type = ActivityType.ConvertInt(requestCode);

        LogHelper.writeLogDebug("MainActivity", "onActivityResult:" + type.name()
                + ", requestCode:" + requestCode);

        //call back at email
        if(type == ActivityType.Email && !fragmentStack.isEmpty()) {
            // Relies on the top of fragmentStack being a FeedbackFragment when an Email result
            // arrives.
            FeedbackFragment feedbackFragment = (FeedbackFragment) fragmentStack.lastElement();
            if(feedbackFragment != null)
                feedbackFragment.complete();
        }
        if(type == ActivityType.Outer_Invite && !fragmentStack.isEmpty()) {
            InviteFragment inviteFragment = (InviteFragment) fragmentStack.lastElement();
            if(inviteFragment != null)
                inviteFragment.complete();
        }
        // Three separate checks follow: RESULT_OK, RESULT_CANCELED, and then result code 9900 from
        // Setting, which restarts the app.
        if(resultCode == Activity.RESULT_OK) {
            switch (type) {
                case Entry:
                {
                    // A zero-delay post runs loadMainContent on a later main-loop turn, after this
                    // callback and the rest of the result handling have returned.
                    Handler handlerInit = new Handler(Looper.getMainLooper());
                    handlerInit.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadMainContent();
                        }
                    }, 0);
                    registerDevice();
                }
                break;
                case Intro:
                    if(data != null) {
                        // Each special extra returns early, which skips the menu refresh and the
                        // content reload below. When the IntroActivity extra names
                        // TagCloudActivity, onBackPressed runs one second later and either shows
                        // the exit toast or finishes, depending on the last back press time.
                        int nExitCode = data.getIntExtra("exit_code", 0);
                        if(nExitCode == 9800) {
                            LogHelper.writeLog("MainActivity", "exit_code");
                            finish();
                            return;
                        }

                        int nCode = data.getIntExtra("exit_restart", 0);
                        if(nCode == 9900) {
                            // Force restart;
                            StringUtils.restart(this);
                            return;
                        }

                        String strClassName = data.getStringExtra("IntroActivity");
                        if(strClassName.equals("TagCloudActivity")) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onBackPressed();
                                }
                            }, 1000);
                        }
                    }
                    // After the extras are handled, the menu drawer is refreshed and content is
                    // reloaded, as in the Entry case.
                    if(leftFragment != null && leftFragment instanceof MenuFragment)
                        ((MenuFragment)leftFragment).refresh();

                    Handler handlerInit = new Handler(Looper.getMainLooper());
                    handlerInit.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadMainContent();
                        }
                    }, 0);
                    registerDevice();
                    break;
                case AccountEdit:
                {
                    if(leftFragment != null && leftFragment instanceof MenuFragment)
                        ((MenuFragment)leftFragment).refresh();
                }
                break;
                case AddressDetail:
                    // A successful address detail result makes LoginHelper log the user out and
                    // back in.
                    LoginHelper.logoutAndLogin(this);
                    break;
                case Payment:
                    // Has an effect only when the configured main screen is MainType1Activity,
                    // where it acts like a back press.
                    if(ConfigHelper.getMainType() == MainType1Activity.class) {
                        onBackPressed();
                    }
                    break;
            }
        }else if (resultCode == Activity.RESULT_CANCELED) {
            // Cancelling entry or intro finishes this screen and so ends the process.
            switch (type) {
                case Entry:
                case Intro:
                    finish();
                    break;
            }
        }
        if(resultCode == 9900) {
            switch (type) {
                case Setting:
                    StringUtils.restart(this);
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The main fragment goes into flContainer and onto fragmentStack; each drawer is added only
     * when non-null, and all of it goes in one commit. These are adds, not replaces, so a second
     * call stacks another main fragment and pushes it too.
     */
    protected void showFragments(Fragment inFragment, Fragment lFragment, Fragment rFragment) {
        mainFragment = inFragment;
        leftFragment = lFragment;
        rightFragment = rFragment;

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.flContainer, mainFragment);
        fragmentStack.push(mainFragment);

        if(leftFragment != null)
            ft.add(R.id.flLeftDrawer, leftFragment);
        if(rightFragment != null)
            ft.add(R.id.flRightDrawer, rightFragment);
        ft.commit();

        activityType = ActivityType.Main;
    }

    /**
     * A required update shows only a yes button; an optional one shows yes and no. The dialog
     * cannot be cancelled, and confirming opens the url with ACTION_VIEW and then finishes, which
     * ends the process.
     */
    protected void showUpdateDialog(final String url, final boolean strVerReq){
        ConfirmDialog confirmDialog = new ConfirmDialog(this);
        if(strVerReq) {
            confirmDialog.show(getString(R.string.app_update_text), getString(R.string.dialog_yes));
        }else{
            confirmDialog.show(getString(R.string.app_update_text), getString(R.string.dialog_yes), getString(R.string.dialog_no), true);
        }
        confirmDialog.setCancelable(false);
        confirmDialog.setConfirmListener(new ConfirmListenerAdapter() {
            @Override
            public void confirm()
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                MainActivityBase.this.startActivity(intent);
                finish();
            }
        });
    }
}
