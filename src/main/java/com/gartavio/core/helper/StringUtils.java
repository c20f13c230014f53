/*
 * Adds app-level helpers to the library's CommonUtils, whose IsNullOrWhiteSpace the other helpers
 * use. They are a Gson limited to @Expose fields, a full restart through the launcher intent, and
 * a lookup of a string resource by its name at run time.
 */
package com.gartavio.core.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import gartavio.library.utility.CommonUtils;

/**
 * The app's string and misc helpers on top of the library's CommonUtils.
 */
public class StringUtils extends CommonUtils {

    /**
     * Gson for the API and stored JSON: only fields marked @Expose are read and written.
     */
    public static Gson CreateGsonBuilder() {
        // Makes a new Gson on each call; fields without @Expose are skipped when reading and when
        // writing, so a new field needs the annotation to reach JSON.
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
    }

    /**
     * Starts the app again from its launcher activity in a fresh task.
     */
    public static void restart(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            // CLEAR_TASK together with NEW_TASK removes every activity of the old task before the
            // launcher activity starts.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        // The activity finishes even when there is no launch intent, so then only this screen
        // closes.
        activity.finish();
    }

    /**
     * The string resource with this name, or "" when there is none.
     */
    public static String getStringResourceByName(Context context, String name) {
        if (IsNullOrWhiteSpace(name))
            return "";

        // getIdentifier returns 0 for a name it doesn't know, which ends in "" below.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id == 0)
            return "";

        return context.getString(id);
    }
}
