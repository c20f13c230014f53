package gartavio.library.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * 자주 사용되는 Common한 메서드들을 모아놓았다.
 *
 */
public abstract class CommonUtils {

    /**
     * 문자열이 Null인지 공백인지 체크한다<br>
     * <input>
     * <textarea>등의 문자열은 trim()을 거쳐서 공백문자를 체크한다.
     * @param str 검사할 문자열
     * @see #IsNullOrEmpty(String)
     */
    public static boolean IsNullOrWhiteSpace(String str) {
        // Null or empty returns before trim() is reached.
        if (str == null || str.isEmpty())
            return true;

        // trim() drops all characters up to U+0020, so strings of only tabs or newlines count as
        // blank.
        return str.trim().equals("");
    }

    /**
     * 문자열이 Null인지 빈 문자열인지 체크한다
     * @see #IsNullOrWhiteSpace(String)
     */
    public static boolean IsNullOrEmpty(String str) {
        if(str == null)
            return true;
        else
            return str.isEmpty();
    }

    /**
     * DP를 픽셀값으로 변환한다.
     * @param dip density-independent pixel 단위
     * @return pixel단위
     */
    public static int DpToPixel(Context context, int dip)
    {
        // A null context yields 0 instead of throwing.
        if(context == null)
            return 0;

        // The cast truncates: 10dp at density 1.5 gives 15, but 1dp at density 1.5 gives 1.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dip,
                context.getResources().getDisplayMetrics());
    }

    /**
     * DP를 픽셀값으로 변환한다.
     * @param dip density-independent pixel 단위
     * @return pixel단위
     */
    public static double DpToPixel(Context context, float dip)
    {
        if(context == null )
            return 0;
        return  TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dip,
                context.getResources().getDisplayMetrics());
    }

    /**
     * SP를 픽셀값으로 변환한다.
     * @param sp Scale-independent pixel 단위
     * @return pixel단위
     */
    public static float SpToPixel(Context context, float sp) {
        if (context == null)
            return 0;

        // scaledDensity includes the user's font size setting, unlike density.
        float scale = context.getResources().getDisplayMetrics().scaledDensity;

        return sp * scale;
    }

    /**
     * ExifInterface.GetAttribute("Orientation")의 값을 이미지를 회전시킬 각도로 변환한다.<br>
     * ExifInterface.GetAttribute("Orientation")이 가지는 값들 중,
     * 중요한 몇개만 변환시키기 위해서 아래와 같은 값으로 제한했다.
     *
     * @param exifOrientation Exif에서 읽은 각도값 0(0도) 3(180도) 6(90도) 8(270도)
     * @return 각도를 반환
     */
    public static int exifOrientationToDegrees(int exifOrientation)
    {
        // Only these three EXIF values map to a rotation; every other value, including mirrored
        // ones, gives 0.
        if(exifOrientation == 6)
            return 90;
        else if(exifOrientation == 3)
            return 180;
        else if(exifOrientation == 8)
            return 270;
        else
            return 0;
    }


    /**
     *   3rd  Application Launch
     *
     * Launch a 3rd application
     * If the application is not installed, Android Market will be opened and the application will use a logo to download the application
     */
    @SuppressLint("NewApi")

    public static void launch3rdApp(Activity activity, String packageNameToLaunch) {
        Intent iLaunch = new Intent(Intent.ACTION_MAIN, null);
        iLaunch.addCategory(Intent.CATEGORY_LAUNCHER);

        // Only packages with a launcher activity count as installed here.
        List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(iLaunch, 0);

        boolean isIntalled = false;
        for(ResolveInfo ri : activities) {
            if(ri.activityInfo.packageName.equals(packageNameToLaunch)) {
                isIntalled = true;
                break;
            }
        }

        if(isIntalled) {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
                ActivityManager actvityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RecentTaskInfo> recentTaskInfos = actvityManager.getRecentTasks(Integer.MAX_VALUE, 2);
                ActivityManager.RecentTaskInfo appAppTask = null;

                for(int i = 0; i < recentTaskInfos.size(); i++) {
                    if(recentTaskInfos.get(i).baseIntent.getComponent().getPackageName().equals(packageNameToLaunch)) {
                        appAppTask = recentTaskInfos.get(i);
                        break;
                    }
                }

                // A recent task with an id of 0 or more is still running, so it is brought to the
                // front by its persistentId instead of starting again.
                if(appAppTask!=null && appAppTask.id > -1) {  //Running
                    actvityManager.moveTaskToFront(appAppTask.persistentId,ActivityManager.MOVE_TASK_WITH_HOME);
                    return;
                }
            }

            // Not running: start the launch intent in a new task, since the caller's task is not
            // the target app's.
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageNameToLaunch);
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    //Didn't run
                activity.startActivity(intent);
            }
        }
        else {
            // Tries the store app first, then the web page. If both fail, nothing happens.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageNameToLaunch)));
            }
            catch (ActivityNotFoundException anfe) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageNameToLaunch)));
                }
                catch(Exception e) {

                }
            }
        }
    }

    /**
     *   App Installed Check
     *
     * Check App Installed Situation
     * Returns
     * True : Does not verify the situation judged by whether the application has returned true is installed
     * False : The application has not been installed status
     */
    public static boolean isPackageInstalled(Object pkg, Context context) {
        // A null pkg returns false. Any other object is looked up by its toString().
        boolean hasRule = false;

        if(pkg != null) {
            PackageManager pm = context.getPackageManager();

            try {
                pm.getPackageInfo(pkg.toString(), PackageManager.GET_ACTIVITIES);
                hasRule = true;

            }
            catch(PackageManager.NameNotFoundException e) {
                hasRule = false;
            }
        }

        return hasRule;
    }

    /**
     * This overload starts from true and only a NameNotFoundException turns it false.
     */
    public static boolean isPackageInstalled(String appId, Context context){
        boolean isAppInstalled = true;
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(appId, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            isAppInstalled = false;
        }
        return isAppInstalled;
    }

    /**
     * Logs the Base64 SHA-1 digest of each signing certificate. Nothing is returned, and lookup or
     * digest errors are silently ignored.
     */
    public static void getHashKey(Activity activity, String packageName){
        try {
            Log.d("CommonUtils", packageName);
            PackageInfo info = activity.getPackageManager().getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("CommonUtils", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }
}
