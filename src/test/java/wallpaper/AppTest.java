/*
 * Base of the app's Robolectric tests. Each test gets a temporary folder of four small PNGs in two
 * category folders, served by CatalogueServer on its fixed port; the server and the app's static
 * state are torn down afterwards. Tests drive the app through the real launcher path with launch
 * or launchAndLoad. They then call waitFor for every step whose work happens on another thread or
 * after a delay. grid and shown read the fragment currently in the container, so checks follow
 * whatever screen is current.
 */
package wallpaper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import catalogue.CatalogueServer;

import com.nostra13.universalimageloader.core.ImageLoader;

import iApp.Wallpaper.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import wallpaper.Fragments.FullScreenImgesFragment;
import wallpaper.Utils.CDialog;

/**
 * Starts the catalogue server's replacement on a folder of small images, and the app from its
 * launcher activity, as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The server is started with this password. Tests that start it with another one see the
     * catalogue call refused.
     */
    static final String PASSWORD = "PASSWORD_PLACEHOLDER";
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();
    CatalogueServer server;
    File images;

    @Before
    public void startServer() throws Exception {
        // Abstract gets three images and Nature gets one; the tests' grid counts of 3 and 1 rely
        // on this.
        images = temporaryFolder.newFolder("images");
        image("Abstract/a.png", 0xFF0000);
        image("Abstract/b.png", 0x00FF00);
        image("Abstract/c.png", 0x0000FF);
        image("Nature/d.png", 0xFFFF00);
        server = new CatalogueServer(images, PASSWORD, CatalogueServer.PORT);
    }

    @After
    public void stopServer() {
        server.stop();
        // The app's singletons outlive a test here, as they outlive an activity on a device.
        ImageLoader.getInstance().destroy();
        CDialog.hideLoading();
        // The adapter is reset so that the next test's pager builds a new one.
        FullScreenImgesFragment.customPagerAdapter = null;
    }

    void image(String name, int rgb) throws Exception {
        // Each image is 16x12 pixels with only the top-left pixel set to the given value, so each
        // file differs in content.
        BufferedImage image = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        File file = new File(images, name);
        // Creates the category folder the first time one of its images is written.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    static void setOnline(boolean online) {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null network info means no active network, which the app's check reads as offline; a
        // connected Wi-Fi info reads as online.
        shadowOf(connectivityManager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Runs the main looper, in real time, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // The wait lasts ten seconds of real time. Each turn advances the looper's clock by 20 ms
        // and then sleeps 20 ms, so background threads such as the image loader and HTTP calls can
        // finish.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The condition is checked after the looper runs, so waitFor(() -> true) runs the
            // looper exactly once.
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** The launcher activity from the manifest, then the activity it opens. */
    static MainActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class is cast to SplashScreen, so the tests fail at once if the manifest
        // names another launcher. setup() takes the activity through to resumed.
        SplashScreen splash = (SplashScreen) Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(SplashScreen.class), launcher).setup().get();
        waitFor(splash::isFinishing);
        // MainActivity is built from the intent the splash actually started.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /** The user grants storage at the prompt; the catalogue loads and the first grid shows. */
    static MainActivity launchAndLoad() throws Exception {
        MainActivity main = launch();
        // The grant is first recorded with the shadow so later permission checks pass. The result
        // is then delivered by hand with request code 5, the code the app asks with; 0 is
        // PERMISSION_GRANTED for both permissions.
        shadowOf(main.getApplication()).grantPermissions(main.permissions);
        main.onRequestPermissionsResult(5, main.permissions, new int[]{0, 0});
        // Clears the activities started so far, so a test's getNextStartedActivity or peek sees
        // only what that test triggers.
        shadowOf(main).clearNextStartedActivities();
        waitFor(() -> grid(main) != null && grid(main).getCount() > 0);
        return main;
    }

    /**
     * Opens the drawer with its button and taps the category at position; waits, drawing the
     * window as a device's frames do (that runs the drawer's slide), until its grid of count shows.
     */
    static void chooseCategory(MainActivity main, int position, int count) {
        DrawerLayout drawerLayout = main.findViewById(R.id.drawer_layout);
        View window = main.getWindow().getDecorView();
        // An off-screen 320x480 canvas; drawing the decor view into it advances the drawer's
        // slide.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        main.findViewById(R.id.toggle).performClick();
        waitFor(() -> {
            window.draw(canvas);
            return drawerLayout.isDrawerOpen(Gravity.START);
        });
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Child index equals position only while the list has not scrolled, which holds for this
        // short category list.
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        waitFor(() -> {
            window.draw(canvas);
            return grid(main).getCount() == count;
        });
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentcontainer);
    }

    static GridView grid(MainActivity main) {
        Fragment fragment = shown(main);
        // Returns null until a fragment is in the container and its view exists, so waitFor
        // conditions can call this early.
        return fragment == null || fragment.getView() == null ? null : (GridView) fragment.getView().findViewById(R.id.gridview);
    }
}
