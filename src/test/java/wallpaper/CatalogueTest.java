/*
 * Checks the app's start end to end against the catalogue server. It covers the splash delay and
 * the storage permission request. It covers the stored catalogue preferences, and behaviour when
 * the server refuses, fails or the device is offline. It also covers the drawer's categories,
 * opening an image and the share button. Many tests start the app several times with restart,
 * which builds MainActivity directly. State carried between starts lives only in Preference and in
 * the server's folder.
 */
package wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import catalogue.CatalogueServer;

import iApp.Wallpaper.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import wallpaper.Fragments.FragmentList;
import wallpaper.Fragments.FullScreenImgesFragment;
import wallpaper.Utils.Const;
import wallpaper.Utils.Preference;

/** Jobs 1 to 6 and 13: splash, storage permission, the catalogue online and offline, categories, grid, sharing the app. */
public class CatalogueTest extends AppTest {

    @Test
    public void splashWaitsOneSecondOfflineThenOpensMainActivity() throws Exception {
        setOnline(false);
        long start = System.currentTimeMillis();
        MainActivity main = launch();
        long waited = System.currentTimeMillis() - start;
        // The wait is at least the splash's one second, and under five seconds so a hang still
        // fails.
        assertTrue(waited >= 1000 && waited < 5000);
        assertTrue(main.findViewById(R.id.drawer_layout).isShown());
    }

    @Test
    public void storagePermissionIsAskedAndOnlyAFullGrantLoads() throws Exception {
        MainActivity main = launch();
        // 5 is the request code the app uses, and launchAndLoad sends the same code back.
        assertEquals(5, shadowOf(main).getLastRequestedPermission().requestCode);
        // One of the two permissions is denied (-1): nothing loads, so no loading dialog appears
        // and the flag stays false.
        main.onRequestPermissionsResult(5, main.permissions, new int[]{0, -1});
        // Runs the looper once, so any reaction to the result has happened before the checks.
        waitFor(() -> true);
        assertNull(ShadowDialog.getLatestDialog());
        Preference preference = new Preference(main);
        assertFalse(preference.getBoolean(Const.permission));

        main.onRequestPermissionsResult(5, main.permissions, new int[]{0, 0});
        waitFor(() -> grid(main) != null);
        assertTrue(preference.getBoolean(Const.permission));
        // The next start skips the request.
        restart();
        // Storage granted while the flag is not yet stored: the data loads without asking.
        shadowOf(main.getApplication()).grantPermissions(main.permissions);
        // With the flag cleared, the granted permission is the only sign left. restart's wait for
        // a grid then shows that the data still loads.
        preference.setBoolean(Const.permission, false);
        restart();
    }

    @Test
    public void catalogueIsStoredAndShown() throws Exception {
        MainActivity main = launchAndLoad();
        Preference preference = new Preference(main);
        // The stored url is the images path, and FragmentList appends the category and file names
        // to it.
        assertEquals("http://localhost:" + CatalogueServer.PORT + "/images/", preference.getString("url"));
        // The stored list maps each category to its file names exactly as served.
        assertEquals("{\"Abstract\":[\"a.png\",\"b.png\",\"c.png\"],\"Nature\":[\"d.png\"]}", preference.getString("list"));
        // cache must be positive; the refused-call test checks that it changes when the folder
        // changes.
        assertTrue(preference.getInteger("cache") > 0);
        assertTrue(preference.getBoolean(Const.data));
        // Home pressed while a load runs: the grid is put in place behind the stopped screen.
        ActivityController<MainActivity> stopped = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        // A second activity, stopped before its load returns, still gets its fragment put in
        // place.
        waitFor(() -> shown(stopped.get()) != null);
        ListView drawer = main.findViewById(R.id.left_drawer);
        // There are two categories, in the order of the stored list.
        assertEquals(2, drawer.getCount());
        assertEquals("Nature", drawer.getItemAtPosition(1));
        GridView grid = grid(main);
        // Position 1 of the first category's grid holds the full address built by FragmentList.
        assertEquals(preference.getString("url") + "Abstract/b.png", grid.getItemAtPosition(1));
        // Waits until the loader has drawn the second cell.
        waitFor(() -> ((ImageView) grid.getChildAt(1)).getDrawable() != null);
    }

    @Test
    public void refusedOrFailedCallKeepsTheStoredCatalogue() throws Exception {
        // On a very first start a refused call leaves nothing to show, and nothing is shown.
        server.stop();
        // A password other than the one the app sends, so the server refuses the catalogue call.
        server = new CatalogueServer(images, "another", CatalogueServer.PORT);
        MainActivity first = launch();
        first.onRequestPermissionsResult(5, first.permissions, new int[]{0, 0});
        // The loading dialog has appeared and been dismissed, so the call has ended.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shown(first));
        server.stop();
        server = new CatalogueServer(images, PASSWORD, CatalogueServer.PORT);
        // A successful start stores the list and cache values that the later steps compare
        // against.
        MainActivity main = restart();
        Preference preference = new Preference(main);
        String list = preference.getString("list");
        int cache = preference.getInteger("cache");
        // A new image changes the folder, so any successful call from here would change both list
        // and cache.
        image("Nature/e.png", 0xFFFFFF);
        server.stop();
        server = new CatalogueServer(images, "another", CatalogueServer.PORT);
        // The call is refused, and the stored list stays as it was.
        restart();
        assertEquals(list, preference.getString("list"));
        server.stop();
        // No server is listening, so the call fails outright and cache stays as it was.
        restart();
        assertEquals(cache, (int) preference.getInteger("cache"));

        // The right password and a changed folder bring the new catalogue.
        server = new CatalogueServer(images, PASSWORD, CatalogueServer.PORT);
        restart();
        assertTrue(preference.getString("list").contains("e.png"));
        // The changed folder gives a cache value different from the stored one.
        assertTrue(cache != preference.getInteger("cache"));
    }

    static MainActivity restart() {
        // Builds MainActivity without the splash. The wait for a grid relies on the permission
        // flag, or the granted permission, from earlier in the same test.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> grid(main) != null);
        return main;
    }

    @Test
    public void offlineShowsTheNoticeAndTheStoredListIfAny() throws Exception {
        setOnline(false);
        MainActivity first = launch();
        // Offline at a first start with nothing stored: a dialog shows, no grid appears, and the
        // offline icon is visible.
        first.onRequestPermissionsResult(5, first.permissions, new int[]{0, 0});
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertNull(shown(first));
        assertEquals(View.VISIBLE, first.findViewById(R.id.network_check).getVisibility());

        setOnline(true);
        // Goes online once, so the catalogue is stored before going offline again.
        launchAndLoad();
        setOnline(false);
        MainActivity main = restart();
        // The offline notice is the latest dialog. It shows the check_net text and is not
        // cancelable, and the grid still shows the stored first category's three images.
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals(main.getString(R.string.check_net), ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        assertFalse(shadowOf(notice).isCancelable());
        assertEquals(View.VISIBLE, main.findViewById(R.id.network_check).getVisibility());
        assertEquals(3, grid(main).getCount());
    }

    @Test
    public void drawerChoosesACategory() throws Exception {
        MainActivity main = launchAndLoad();
        // Position 1 with a count of 1 is the Nature category and its single image.
        chooseCategory(main, 1, 1);
        // Choosing a category closes the drawer.
        assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerVisible(Gravity.START));
        ListView drawer = main.findViewById(R.id.left_drawer);
        assertTrue(grid(main).getItemAtPosition(0).toString().endsWith("Nature/d.png"));
        // The chosen row is coloured.
        waitFor(() -> ((TextView) drawer.getChildAt(1).findViewById(R.id.nav_text)).getCurrentTextColor() == main.getColor(R.color.tabLayoutColor));
    }

    @Test
    public void gridTapOpensTheFullScreenAtThatImage() throws Exception {
        MainActivity main = launchAndLoad();
        GridView grid = grid(main);
        // Taps the third image of the first category.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        waitFor(() -> shown(main) instanceof FullScreenImgesFragment && FullScreenImgesFragment.viewPager.getChildCount() > 0);
        assertEquals(2, FragmentList.selectedpos);
        assertEquals(2, FullScreenImgesFragment.viewPager.getCurrentItem());
        // pos is copied from the grid's own arguments, and the default grid is category 0.
        assertEquals("0", shown(main).getArguments().getString("pos"));
        // While the pager shows, the toggle is hidden and the drawer is locked closed, and the tap
        // added one back stack entry.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.toggle).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(main.findViewById(R.id.nevigation_rel)));
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void shareButtonOffersTheAppsLink() throws Exception {
        MainActivity main = launchAndLoad();
        main.findViewById(R.id.shareBtn).performClick();
        // The started activity is a chooser, and its EXTRA_INTENT carries the text share.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is the share-link string followed by the package name.
        assertEquals(main.getString(R.string.menu_share_link) + main.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
