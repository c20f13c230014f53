/*
 * Checks whether the Play Store lists a newer version of a package than the one installed. As an
 * AsyncTask it downloads the store page on a background thread in doInBackground and pulls the
 * version text out of the HTML. In onPostExecute it compares that text with the installed
 * versionName through AppVersion, then calls the listener with the result. A network exception, a
 * non-200 response or a page without the marker all report false.
 */
package gartavio.library.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import gartavio.library.AppVersion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class VersionChecker extends AsyncTask<Object, Void, Object> {

    public interface VersionCheckListener{
        void result(boolean newVersion);
    }

    public static final String TAG = "";

    private Context context;
    private String packageName;
    private VersionCheckListener listener;

    public VersionChecker(Context context, String packageName){
        this.context = context;
        this.packageName = packageName;
    }

    /**
     * Set this before execute. deliverResult reads it when the task finishes and skips the call if
     * it is null.
     */
    public void setVersionCheckCallback(VersionCheckListener callback){
        this.listener = callback;
    }

    @Override
    protected Object doInBackground(Object ... params) {
        return fetchMarketVersion();
    }

    @Override
    protected void onPostExecute(Object marketVersion) {
        deliverResult((String)marketVersion);
    }

    protected String fetchMarketVersion(String... pkg) {
        return scrapeMarketVersion(this.packageName);
    }

    protected void deliverResult(String marketVersion) {
        boolean newFound = false;
        if (marketVersion != null) {
            String installedVersion = getInstalledVersion(context);
            AppVersion market = new AppVersion(marketVersion);
            AppVersion installed = new AppVersion(installedVersion);

            // A compare result of 1 or more counts as newer. Equal versions or an older store
            // version leave newFound false.
            if (market.compareTo(installed) >= 1)
            {
                newFound = true;
            }
        }

        if(listener != null) listener.result(newFound);
    }

    private String getInstalledVersion(Context context) {
        try {
            PackageInfo packageInfo;
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An uninstalled package yields an empty version string, which is still handed to
            // AppVersion for the comparison.
            return "";
        }
    }

    private String scrapeMarketVersion(String packageName){
        String mVer = null;
        String mData = "";

        try {
            URL mUrl = new URL( "https://play.google.com/store/apps/details?id="+packageName);

            HttpURLConnection mConnection = (HttpURLConnection) mUrl.openConnection();
            if (mConnection == null){
                return mVer;
            }

            // The connect timeout is 5000 ms. With a status other than 200 the body is not read,
            // mData stays empty and the method returns null.
            mConnection.setConnectTimeout(5000);
            mConnection.setUseCaches(false);
            mConnection.setDoOutput(false);

            if (mConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader mReader = new BufferedReader( new InputStreamReader( mConnection.getInputStream() ) );

                while (true){
                    String line = mReader.readLine();
                    if(line == null) break;
                    // Lines are joined without separators, so the marker is searched across the
                    // whole page as one string.
                    mData += line;
                }

                mReader.close();
            }

            mConnection.disconnect();
        }
        catch (Exception ex){
            ex.printStackTrace();
            return mVer;
        }


        String startToken = "softwareVersion\">";
        String endToken = "<";

        int idx = mData.indexOf( startToken );

        if ( idx == -1 )
            mVer = null;
        else{
            // Example: a page holding softwareVersion"> 1.2.3 </div> gives a 100-character window
            // starting " 1.2.3 </div>". That window is cut at the first '<' to " 1.2.3 " and
            // trimmed to "1.2.3".
            mVer = mData.substring( idx + startToken.length(), idx + startToken.length() + 100 );

            idx = mVer.indexOf( endToken );

            mVer = mVer.substring( 0, idx ).trim();
        }
        return mVer;
    }
}
