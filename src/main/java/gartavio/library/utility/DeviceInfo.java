/*
 * Caches screen metrics in static fields and switches an activity's window in or out of
 * full-screen mode. setDeviceInfo fills the width, height and per-dp pixel count from the
 * activity's display the first time it runs. Until then every getter returns 0. Later calls keep
 * the first values even if the display size changes, such as after rotation. The full-screen
 * methods act only on the passed activity's window and share no state with the metrics.
 */
package gartavio.library.utility;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

/**
 * 디바이스의 정보를 저장하는 Static클래스이다. <br>
 * 기기의 정보, 전체(LayoutWidth/Height)화면 크기, 해상도 정보 및 기기의 Full screen전환을 제공해준다.<br>

 */
public class DeviceInfo {

    private static int deviceWidth = 0;
    private static int deviceHeight = 0;
    /**
     * Zero means not yet measured. setDeviceInfo tests this field alone to decide whether to
     * measure.
     */
    private static int deviceResolution = 0;

    private static int layoutWidth = 0;
    private static int layoutHeight = 0;

    public static void setDeviceInfo(Activity activity){
        if(deviceResolution == 0){
            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            deviceWidth = displaymetrics.widthPixels;
            deviceHeight = displaymetrics.heightPixels;

            // Pixels in one dp, truncated to an int. A density of 2.75 gives 2. A density below
            // 1.0 gives 0, which leaves the guard open, so the next call measures again.
            deviceResolution = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics());
        }
    }

    /**
     * @return 디바이스의 width값.전체화면의 width. DeviceInfo.setDeviceInfo(Activity)가 먼저 불려져야 정확한 값이 나온다.
     */
    public static int getDeviceWidth(){
        return deviceWidth;
    }

    /**
     * @return 디바이스의 height값. 전체화면의 height. DeviceInfo.setDeviceInfo(Activity)가 먼저 불려져야 정확한 값이 나온다.
     */
    public static int getDeviceHeight(){
        return deviceHeight;
    }

    /**
     * @return 디바이스의 Resolution
     */
    public static int getDeviceResolution() { return deviceResolution; }

    /**
     * @return 레이아웃의 가로길이를 반환한다.
     */
    public static int getLayoutWidth(){
        // A zero layout width stands for none stored, so the device width is returned in its
        // place.
        return (layoutWidth == 0? deviceWidth:layoutWidth);
    }

    /**
     * @return 레이아웃의 세로길이를 반환한다.
     */
    public static int getLayoutHeight(){
        return (layoutWidth == 0? deviceHeight:layoutHeight);
    }

    public static void setFullScreen(Activity activity, boolean flag) {
        if (activity != null) {
            if (flag) {
                int uiOption = View.SYSTEM_UI_FLAG_LOW_PROFILE;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The layout and status-bar hiding flags are only added from Jelly Bean on.
                    // Earlier versions get LOW_PROFILE plus the window FLAG_FULLSCREEN below.
                    uiOption |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
                }

                View decorView = activity.getWindow().getDecorView();
                decorView.setSystemUiVisibility(uiOption);

                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                // Turning off clears every system UI flag, not only the ones set above, and
                // removes FLAG_FULLSCREEN.
                activity.getWindow().getDecorView().setSystemUiVisibility(0);
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    public static void setFullScreenAndHideNavi(Activity activity, boolean flag) {
        if (activity != null) {
            if (flag) {
                int uiOption = View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                if (Build.VERSION.SDK_INT >= 19) {
                    // IMMERSIVE_STICKY is not among the flags above, so the XOR adds it. It makes
                    // bars revealed by a swipe hide again on their own.
                    uiOption ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }

                View decorView = activity.getWindow().getDecorView();
                decorView.setSystemUiVisibility(uiOption);
            } else {
                activity.getWindow().getDecorView().setSystemUiVisibility(0);
                // This off path clears FLAG_FULLSCREEN even though the on path above never sets
                // it, so it also undoes the window flag set by setFullScreen.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }
}
