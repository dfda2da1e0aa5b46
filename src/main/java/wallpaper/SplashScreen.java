/*
 * Splash screen that starts loading a full-screen interstitial, waits on a background thread and
 * then moves on to MainActivity. LoadThread sleeps five seconds when a network is up and one
 * second otherwise, then hands off to the main thread. There the interstitial is shown if it has
 * loaded; otherwise the splash finishes and starts MainActivity at once. When a shown interstitial
 * is closed, the ad listener makes the same switch.
 */
package wallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import iApp.Wallpaper.R;

public class SplashScreen extends Activity {
    AdRequest adRequest;
    private InterstitialAd iad;
    TextView mainTxt;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requests a 32-bit RGBA surface for this window.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override 
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back ends this activity and then the whole process.
        finish();
        System.exit(0);
    }

    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen for the splash, without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash_screen);
        this.mainTxt = findViewById(R.id.mainTxt);
        this.iad = new InterstitialAd(this);
        this.iad.setAdUnitId(getString(R.string.full));
        this.adRequest = new AdRequest.Builder().build();
        // Loading starts here so the ad has the whole wait in which to arrive.
        this.iad.loadAd(this.adRequest);
        new LoadThread().start();
    }

    // Waits longer when online so the interstitial has time to load
    class LoadThread extends Thread {
        @Override 
        public void run() {
            try {
                if (SplashScreen.isNetworkAvailable(SplashScreen.this.getApplicationContext())) {
                    sleep(5000);
                } else {
                    sleep(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // Being in finally, the hand-off is posted even when the sleep is interrupted.
                SplashScreen.this.runOnUiThread(new SubThread());
            }
        }

        class SubThread implements Runnable {
            @Override
            public void run() {
                // iad is touched only on the main thread, where onCreate created it.
                if (SplashScreen.this.iad.isLoaded()) {
                    SplashScreen.this.iad.show();
                } else {
                    SplashScreen.this.finish();
                    SplashScreen.this.startActivity(new Intent(SplashScreen.this, MainActivity.class));
                }
                SplashScreen.this.iad.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        SplashScreen.this.finish();
                        SplashScreen.this.startActivity(new Intent(SplashScreen.this, MainActivity.class));
                    }
                });
            }
        }
    }
}
