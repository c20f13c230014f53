/*
 * Mutes and unmutes the system sound stream, and claims audio focus for the music stream so that
 * other playback is interrupted.
 */
package com.gartavio.core.helper;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Build;

public class SoundHelper {

    public static void systemSoundMute(Activity activity) {
        AudioManager mgr = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
        // From API 23 muting is done with adjustStreamVolume and ADJUST_MUTE, and setStreamMute is
        // used only below that level; flags of 0 mean no volume UI is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mgr.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
        } else {
            mgr.setStreamMute(AudioManager.STREAM_SYSTEM,true);
        }
    }

    public static void systemSoundUnMute(Activity activity) {
        AudioManager mgr = (AudioManager)  activity.getSystemService(Activity.AUDIO_SERVICE);
        // Mirrors systemSoundMute with ADJUST_UNMUTE, so calls to the two methods should be
        // paired.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mgr.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
        } else {
            mgr.setStreamMute(AudioManager.STREAM_SYSTEM,false);
        }
    }

    public static void otherSoundOff(Activity activity) {
        AudioManager am = (AudioManager)  activity.getSystemService(Activity.AUDIO_SERVICE);
        // Requesting permanent AUDIOFOCUS_GAIN on STREAM_MUSIC tells other players that hold focus
        // that they have lost it.
        am.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
            }
                                 },
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    public static void otherSoundOn(Activity activity) {
    }
}
