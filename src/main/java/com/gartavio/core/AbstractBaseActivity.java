/*
 * Base activity that the app's screens extend: it logs each lifecycle step, styles the action-bar
 * title with a thin Roboto face, and offers helpers that wire a layout's own toolbar with a tinted
 * back arrow and a title text view. On create, start and restart it checks whether ImageLoader has
 * been initialized. If it has not, it calls StringUtils.restart and records that a restart is
 * pending. When such an activity later finishes, it logs out through ApiClient and clears the
 * client once that call completes. Subclasses call setupToolbar, setTitleResource or initToolbar
 * after setContentView, because those methods look up views by id.
 */
package com.gartavio.core;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import com.gartavio.core.app.ShopApplication;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.helper.CustomTypefaceSpan;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.lovely.R;

import retrofit.client.Response;

abstract public class AbstractBaseActivity extends AppCompatActivity
{
    /**
     * Assigned only in onCreate, and only when the support action bar exists and already has a
     * title; otherwise it stays null.
     */
    private ShopApplication app;
    /**
     * Set once restartIfUninitialized triggers a restart and never cleared, so it decides whether
     * finish() performs the logout.
     */
    private boolean restartPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogHelper.writeLogDebug("AbsBaseActivity", "onCreate");

        // Runs before the title styling; triggering a restart here does not stop the rest of
        // onCreate from running.
        this.restartIfUninitialized();

        if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null)
        {
            this.app = (ShopApplication) getApplication();
            String title = getSupportActionBar().getTitle().toString();
            this.applyTitleFont(title);
        }
    }

    protected void applyTitleFont(String title)
    {
        try
        {
            // The whole title, from index 0 to its length, gets the typeface span; any exception
            // falls back to setting the plain text title.
            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");

            SpannableString s = new SpannableString(title);
            s.setSpan(new CustomTypefaceSpan("", tf), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            getSupportActionBar().setTitle(s);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            getSupportActionBar().setTitle(title);
        }
    }

    protected void initToolbar()
    {
        this.setupToolbar("");
    }

    protected void setTitleResource(int titleResourceId)
    {
        this.setupToolbar(this.getText(titleResourceId).toString());
    }

    protected void setupToolbar(String title)
    {
        // Needs a layout with views whose ids are toolbar and toolbarTitle; this lookup and the
        // one in setToolbarTitle assume both are present.
        Toolbar toolbar = findViewById(R.id.toolbar);

        // Wrapping the drawable lets DrawableCompat apply the theme font colour tint on older
        // platform versions.
        Drawable icon = DrawableCompat.wrap(getResources().getDrawable(R.drawable.actionbar_back_24dp));
        DrawableCompat.setTint(icon, getResources().getColor(R.color.theme_font_color));

        toolbar.setNavigationIcon(icon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        setToolbarTitle(title);
    }

    protected void setToolbarTitle(String title)
    {
        TextView textView = findViewById(R.id.toolbarTitle);
        textView.setText(title);
        textView.setTextColor(getResources().getColor(R.color.theme_font_color));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        LogHelper.writeLogDebug("AbsBaseActivity", "onStart");
        this.restartIfUninitialized();
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        LogHelper.writeLogDebug("AbsBaseActivity", "onPostResume");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        LogHelper.writeLogDebug("AbsBaseActivity", "onPause");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        LogHelper.writeLogDebug("AbsBaseActivity", "onStop");
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        LogHelper.writeLogDebug("AbsBaseActivity", "onRestart");

        if (!this.restartIfUninitialized())
        {
        }
    }

    @Override
    public void finish()
    {
        super.finish();

        // Only activities that triggered a restart log out; the empty Success and Failure handlers
        // mean the client is cleared in Finish whatever the outcome.
        if (this.restartPending)
        {
            ApiClient.instance().logout("", new ApiCallback<Void>()
            {
                @Override
                public void Success(Void aVoid, Response response)
                {

                }

                @Override
                public void Failure(ApiError error)
                {

                }

                @Override
                public void Finish(boolean resultSuccess)
                {
                    ApiClient.clear();
                }
            });
        }
    }

    /**
     * Returns true when ImageLoader reports it is not initialized, after asking
     * StringUtils.restart to restart from this activity and flagging restartPending; otherwise it
     * returns false and changes nothing.
     */
    private boolean restartIfUninitialized()
    {
        boolean result = false;

        if (!ImageLoader.isInit())
        {
            StringUtils.restart(this);
            this.restartPending = true;

            result = true;
        }

        return result;
    }
}
