/*
 * Holds app-wide constants: the catalogue address, two preference keys, the interstitial interval
 * and the image loader's display options. Its network check defers to SplashScreen.
 */
package wallpaper.Utils;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import wallpaper.SplashScreen;

public class Const {
    /**
     * The catalogue server; the replacement in stubs/ listens here on this machine.
     */
    public static final String DataCallingURL = "http://localhost:8642/catalogue";
    // Preference keys of the flags for a stored catalogue and granted storage permission
    public static final String data = "data";
    public static final String permission = "permission";
    // Page changes between two interstitial requests in the full-screen pager
    public static final int AdClickCnt = 5;
    /**
     * One options object is shared by every displayImage call that passes it, including
     * FragmentList's grid cells. It caches each image both in memory and on disk.
     */
    public static final DisplayImageOptions optionsviewpager = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).build();

    public static boolean isOnline(Context context) {
        return SplashScreen.isNetworkAvailable(context);
    }
}
