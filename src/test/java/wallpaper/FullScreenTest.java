/*
 * Checks the full-screen pager opened from the grid. It covers page changes counting toward the
 * interstitial and double-tap zoom. It covers setting the wallpaper, saving and sharing the shown
 * image, and hiding the menu. It also covers back with the rating prompt and the connectivity
 * broadcast. openFullScreen starts the app once per test into the main field, taps a grid cell,
 * and waits until the pager page tagged "current" plus the position has its drawable. Button
 * clicks are found through the pager's root view. Saved files land in the app-named folder of
 * external storage.
 */
package wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import iApp.Wallpaper.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wallpaper.Fragments.FullScreenImgesFragment;
import wallpaper.Utils.Const;
import wallpaper.Utils.Preference;

/** Jobs 7 to 12 and 14: the full-screen pager, set wallpaper, save, share, the menu bar, back, network. */
public class FullScreenTest extends AppTest {
    MainActivity main;

    /** Taps the grid's image at position and waits until the pager shows it loaded. */
    ImageView openFullScreen(int position) throws Exception {
        // Reuses the activity when a test opens the pager a second time.
        main = main == null ? launchAndLoad() : main;
        GridView grid = grid(main);
        grid.performItemClick(grid.getChildAt(position), position, position);
        // Waits for both the page view and its drawable, since the page exists before its image
        // arrives.
        waitFor(() -> page(position) != null && page(position).getDrawable() != null);
        return page(position);
    }

    ImageView page(int position) {
        return FullScreenImgesFragment.viewPager.findViewWithTag("current" + position);
    }

    void click(int id) {
        FullScreenImgesFragment.viewPager.getRootView().findViewById(id).performClick();
    }

    File folder() {
        return new File(Environment.getExternalStorageDirectory(), main.getString(R.string.app_name));
    }

    /** A finger down on the view at downTime, and up 50 ms later. */
    static void tap(View view, long downTime) {
        // Down and up are at the same point (40,40), so the detectors see a tap and not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 40, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, 40, 40, 0));
    }

    @Test
    public void swipesCountTowardTheInterstitialAndDoubleTapZooms() throws Exception {
        ImageView image = openFullScreen(0);
        Preference preference = new Preference(main);
        // Six page changes starting from page 0: adCnt reads 1, 2, 3, 4, 5, then 0, resetting
        // after AdClickCnt + 1 changes.
        int[] pages = {1, 2, 1, 0, 1, 2};
        for (int i = 0; i < pages.length; i++) {
            FullScreenImgesFragment.viewPager.setCurrentItem(pages[i]);
            assertEquals((i + 1) % (Const.AdClickCnt + 1), (int) preference.getInteger("adCnt"));
        }

        float[] fitted = new float[9], zoomed = new float[9];
        image.getImageMatrix().getValues(fitted);
        long now = SystemClock.uptimeMillis();
        // Two taps 100 ms apart fall within the double-tap timeout, so the image zooms by 2 around
        // (40,40).
        tap(image, now);
        tap(image, now + 100);
        image.getImageMatrix().getValues(zoomed);
        // From scale 1 the factor 2 is not clamped, so the x scale is exactly double the fitted
        // one.
        assertEquals(2 * fitted[Matrix.MSCALE_X], zoomed[Matrix.MSCALE_X], 0.001);
    }

    /**
     * Records the wallpaper in place of Robolectric's own shadow, which on SDK 35 fails to load
     * (it names android.app.wallpaper.WallpaperDescription, a class of SDK 36).
     */
    @Implements(WallpaperManager.class)
    public static class ShadowWallpaper {
        static Bitmap wallpaper;

        /**
         * Records the bitmap instead of setting a wallpaper, and returns 1 as the wallpaper id.
         */
        @Implementation
        protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
            wallpaper = fullImage;
            return 1;
        }
    }

    @Test
    @Config(shadows = ShadowWallpaper.class)
    public void setWallpaperSetsTheShownImageThenAsksForARating() throws Exception {
        Bitmap shown = ((BitmapDrawable) openFullScreen(1).getDrawable()).getBitmap();
        Preference preference = new Preference(main);
        // Set to 4 first, so this wallpaper set makes the count 5 and the next set makes it the
        // sixth.
        preference.setInteger("ratingCnt", 4);
        click(R.id.setwallpaper);
        waitFor(() -> main.getString(R.string.set_wallpaper).equals(ShadowToast.getTextOfLatestToast()));
        // assertSame checks that the wallpaper is the very bitmap the page shows.
        assertSame(shown, ShadowWallpaper.wallpaper);
        // Back within the second before the fragment's ratingDialog: it doesn't run.
        main.onBackPressed();
        // Advances one second of looper time, so a pending prompt would have run by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(5, (int) preference.getInteger("ratingCnt"));

        // Else it runs, here on the sixth count, and asks for a rating; Ok opens this app's page.
        openFullScreen(1);
        click(R.id.setwallpaper);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the button's pending work, so the started activity is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void saveWritesAJpegIntoTheAppsFolder() throws Exception {
        Bitmap shown = ((BitmapDrawable) openFullScreen(2).getDrawable()).getBitmap();
        // Saving completes within the click, so the file and toast are checked without waiting.
        click(R.id.saveimages);
        File[] saved = folder().listFiles();
        // Exactly one file is found, because the folder starts empty in each test.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
        assertEquals(main.getString(R.string.photo_save), ShadowToast.getTextOfLatestToast());
        // Leaving the screen keeps the loader's bitmap, which it may show again.
        main.onBackPressed();
        assertFalse(shown.isRecycled());
    }

    @Test
    public void shareWritesAPngAndOffersIt() throws Exception {
        openFullScreen(0);
        click(R.id.shareimages);
        // Sharing completes after the click, so the test waits for the started activity.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        File png = new File(folder(), main.getString(R.string.app_name) + ".png");
        // The stream is a file Uri for app_name.png, in the same folder that saving uses.
        assertEquals(Uri.fromFile(png), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(png.length() > 0);
    }

    @Test
    public void tapOnTheImageHidesAndShowsTheMenu() throws Exception {
        ImageView image = openFullScreen(1);
        View menu = FullScreenImgesFragment.menulayout;
        for (int visibility : new int[]{View.INVISIBLE, View.VISIBLE}) {
            // A single tap is confirmed only after the double-tap timeout, which waitFor's looper
            // time provides. The first tap hides the menu and the second shows it again.
            tap(image, SystemClock.uptimeMillis());
            waitFor(() -> menu.getVisibility() == visibility);
        }
    }

    @Test
    public void setSaveAndShareIgnoreAPageThatHasNotLoaded() throws Exception {
        main = launchAndLoad();
        // Nothing has asked for the second category's image yet; now it can't be had.
        new File(images, "Nature/d.png").delete();
        chooseCategory(main, 1, 1);
        // Passes a null view; the position alone picks the image.
        grid(main).performItemClick(null, 0, 0);
        // The page exists, but its drawable never arrives because the file is gone.
        waitFor(() -> page(0) != null);
        click(R.id.setwallpaper);
        click(R.id.saveimages);
        click(R.id.shareimages);
        // No toast, no started activity and no folder: listFiles on a folder that does not exist
        // returns null.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).peekNextStartedActivity());
        assertArrayEquals(null, folder().listFiles());
    }

    @Test
    public void backReturnsToTheGridAndEverySixthAsksForARating() throws Exception {
        main = launchAndLoad();
        Preference preference = new Preference(main);
        DrawerLayout drawerLayout = main.findViewById(R.id.drawer_layout);
        // Six round trips from grid to pager and back; ratingCnt follows i % 6, so the sixth back
        // resets it to 0.
        for (int i = 1; i <= 6; i++) {
            GridView grid = grid(main);
            grid.performItemClick(grid.getChildAt(0), 0, 0);
            waitFor(() -> shown(main) instanceof FullScreenImgesFragment);
            main.onBackPressed();
            assertEquals(i % 6, (int) preference.getInteger("ratingCnt"));
            assertEquals(View.VISIBLE, main.findViewById(R.id.toggle).getVisibility());
            assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawerLayout.getDrawerLockMode(main.findViewById(R.id.nevigation_rel)));
        }
        // The sixth press shows the rating dialog and stays; Later goes back.
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing() && shown(main) instanceof FullScreenImgesFragment);
        rating.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> grid(main) != null);

        // Ok opens the store, and marks the rating given only when online.
        for (boolean online : new boolean[]{false, true}) {
            setOnline(online);
            // Shows the rating dialog directly, without counting backs.
            main.dialogBox();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // ratingGiven is false after the offline Ok and true after the online one; both open
            // the store page.
            assertEquals(online, preference.getBoolean("ratingGiven"));
            assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void connectivityBroadcastShowsTheOfflineIconAndRefreshesThePager() throws Exception {
        main = launchAndLoad();
        View icon = main.findViewById(R.id.network_check);
        setOnline(false);
        // A connectivity broadcast while offline shows the icon, and the next one, sent online,
        // hides it again.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, icon.getVisibility());
        setOnline(true);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, icon.getVisibility());

        // With the pager open, a broadcast replaces page 1 with a new view, so the view taken
        // before differs.
        ImageView before = openFullScreen(1);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> page(1) != null && page(1) != before);
    }
}
