/*
 * Main wallpaper screen: it fetches a category catalogue, caches it in preferences and shows each
 * category's images in a FragmentList placed in the fragment container. Startup goes through the
 * storage-permission check and then loadCatalogue. Online, loadCatalogue runs GetData in the
 * background; offline, it shows the cached catalogue if one exists. Both paths end in
 * showCatalogue, which splits the cached JSON into per-category entries keyed "list" plus the
 * index and fills the drawer. Picking a drawer row records its index in selected and sets
 * itemSelected, and the fragment swap waits until the drawer has closed. Back presses refresh the
 * offline indicator, restore the main controls and pass through a counter that now and then asks
 * for a rating.
 */
package wallpaper;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import iApp.Wallpaper.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wallpaper.Fragments.FragmentList;
import wallpaper.Utils.CDialog;
import wallpaper.Utils.Const;
import wallpaper.Utils.HttpServiceHandler;
import wallpaper.Utils.Preference;

public class MainActivity extends AppCompatActivity {
    /**
     * Static so that the static hideMain can reach it; like shareBtn and toggle, it holds the view
     * of the most recently created instance.
     */
    static DrawerLayout mDrawerLayout;
    /**
     * Index of the chosen category, read both by the row highlight in Navigationadapter and by the
     * fragment built in onDrawerClosed.
     */
    public static int selected = 0;
    static ImageView shareBtn;
    static ImageView toggle;
    AdView adView;
    /**
     * Category names in the order JSONObject.names() returned them; drawer row i corresponds to
     * preference key "list" + i.
     */
    String[] category_array;
    ListView listview;
    /**
     * Offline indicator: shown when loading finds no connection, and set again on each back press.
     */
    public static ImageView network_check;
    RelativeLayout nevigation_rel;
    Preference mPreference;
    /**
     * Both storage permissions are requested together under request code 5.
     */
    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Set by a drawer row click and cleared in onDrawerClosed, so only a close that follows a pick
     * replaces the fragment; closing the drawer with the toggle changes nothing.
     */
    boolean itemSelected = false;
    // Message 0 starts loading the data once storage permission is available
    Handler loadHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            // Returning false also lets the Handler's own handleMessage run, which here is the
            // default no-op.
            if (msg.what != 0) {
                return false;
            }
            MainActivity.this.loadCatalogue();
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.mPreference = new Preference(this);
        // The grid and the pager load their images through it; a second init is ignored.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        this.adView = findViewById(R.id.adView1);
        // The banner starts loading at once; the listener makes it visible on load and gone on
        // failure.
        this.adView.loadAd(new AdRequest.Builder().build());
        this.adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                MainActivity.this.adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                MainActivity.this.adView.setVisibility(View.GONE);
            }
        });
        network_check = findViewById(R.id.network_check);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        this.listview = findViewById(R.id.left_drawer);
        this.nevigation_rel = findViewById(R.id.nevigation_rel);
        toggle = findViewById(R.id.toggle);
        // Opens or closes the drawer holding nevigation_rel, depending on its current state.
        toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (MainActivity.mDrawerLayout.isDrawerOpen(MainActivity.this.nevigation_rel)) {
                    MainActivity.mDrawerLayout.closeDrawer(MainActivity.this.nevigation_rel);
                } else {
                    MainActivity.mDrawerLayout.openDrawer(MainActivity.this.nevigation_rel);
                }
            }
        });
        shareBtn = findViewById(R.id.shareBtn);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The shared text is the menu_share_link string with the package name appended
                // directly after it.
                shareIntent.putExtra(Intent.EXTRA_TEXT, MainActivity.this.getResources().getString(R.string.menu_share_link) + MainActivity.this.getPackageName());
                MainActivity.this.startActivity(Intent.createChooser(shareIntent, "Share App using"));
            }
        });
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float v) {
            }

            @Override
            public void onDrawerOpened(View view) {
                // Moves the list to the top of its parent's drawing order, then forces the drawer
                // to redraw.
                MainActivity.this.listview.bringToFront();
                MainActivity.mDrawerLayout.invalidate();
            }

            // The selected category is shown only after the drawer has finished closing
            public void onDrawerClosed(View view) {
                if (MainActivity.this.itemSelected) {
                    FragmentList fragment = new FragmentList();
                    Bundle args = new Bundle();
                    args.putString("pos", MainActivity.selected + "");
                    // The key "list" + index matches the per-category entries written by
                    // showCatalogue. Appending "" passes a string even for a null stored value, which
                    // then becomes "null".
                    args.putString("data", MainActivity.this.mPreference.getString("list" + MainActivity.selected) + "");
                    fragment.setArguments(args);
                    MainActivity.this.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentcontainer, fragment).commit();
                    MainActivity.this.itemSelected = false;
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        // From API 23 storage is a runtime permission, and the saved Const.permission flag skips
        // the request once a grant has been recorded; earlier versions hold it from install, so
        // loading starts straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.mPreference.getBoolean(Const.permission)) {
                // Going through the handler runs loadCatalogue on the main thread after onCreate has
                // returned.
                this.loadHandler.sendEmptyMessage(0);
            } else {
                requestPermission();
            }
        } else {
            loadCatalogue();
        }
    }

    /**
     * On every offline path it shows a non-cancelable notice and the network indicator, even when
     * a cached catalogue has just been displayed.
     */
    public void loadCatalogue() {
        if (Const.isOnline(getApplicationContext())) {
            new GetData().execute();
        } else {
            if (this.mPreference.getBoolean(Const.data)) {
                showCatalogue();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.notificationDialog);
            builder.setMessage(getResources().getString(R.string.check_net)).setCancelable(false).setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            network_check.setVisibility(View.VISIBLE);
        }
    }

    // Splits the cached category list into one stored entry per category and shows the first one
    public void showCatalogue() {
        try {
            // Expects "list" to hold a JSON object that maps each category name to an array; a
            // malformed value throws JSONException, which is caught below.
            JSONObject jsonObject = new JSONObject(this.mPreference.getString("list"));
            this.category_array = new String[jsonObject.length()];
            // Example: {"A":[..],"B":[..]} gives two names in names() order and writes list0 and
            // list1, each holding the text of that category's array; entries from a longer earlier
            // list are not removed.
            for (int i = 0; i < jsonObject.length(); i++) {
                this.category_array[i] = jsonObject.names().getString(i);
                JSONArray images = jsonObject.getJSONArray(jsonObject.names().getString(i));
                this.mPreference.setString("list" + i, images.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The adapter keeps this array itself, so the rows show exactly the names collected above.
        this.listview.setAdapter(new Navigationadapter(this, R.layout.list_item, this.category_array));
        this.listview.setOnItemClickListener(new DrawerItemClickListener());
        // Opens the first category with its cached array as data, the same argument layout
        // onDrawerClosed builds.
        FragmentList fragment = new FragmentList();
        Bundle args = new Bundle();
        args.putString("pos", "0");
        args.putString("data", this.mPreference.getString("list0") + "");
        fragment.setArguments(args);
        // A load may end after the screen has stopped, when a plain commit throws.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentcontainer, fragment).commitAllowingStateLoss();
    }

    /**
     * Hides the share and drawer buttons (INVISIBLE keeps their layout space) and locks the drawer
     * closed.
     */
    public static void hideMain() {
        // The visibility checks leave a GONE button untouched, so only buttons that are currently
        // shown get hidden.
        if (shareBtn.getVisibility() == View.VISIBLE) {
            shareBtn.setVisibility(View.INVISIBLE);
        }
        if (toggle.getVisibility() == View.VISIBLE) {
            toggle.setVisibility(View.INVISIBLE);
        }
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Undoes hideMain: the buttons become visible again and the drawer is unlocked.
     */
    public void showMain() {
        // Only INVISIBLE buttons are restored, so a button set to GONE elsewhere stays hidden.
        if (shareBtn.getVisibility() == View.INVISIBLE) {
            shareBtn.setVisibility(View.VISIBLE);
        }
        if (toggle.getVisibility() == View.INVISIBLE) {
            toggle.setVisibility(View.VISIBLE);
        }
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override 
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // Checks the row and records the index, then closes the drawer; the fragment itself is
            // swapped later, in onDrawerClosed.
            MainActivity.this.listview.setItemChecked(position, true);
            MainActivity.selected = position;
            // Rebinds the rows, so that the highlight moves to the chosen one.
            MainActivity.this.listview.invalidateViews();
            MainActivity.this.itemSelected = true;
            MainActivity.mDrawerLayout.closeDrawer(MainActivity.this.nevigation_rel);
        }
    }

    /**
     * Asks for both storage permissions unless both are already held.
     */
    public void requestPermission() {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is non-zero when either
        // is missing; for example, granted plus denied gives -1. Request code 5 must match the
        // case in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) + ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(this.permissions, 5);
        } else {
            // Already granted: load as a granted request does.
            this.loadHandler.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
    }

    /**
     * Context.getColor exists only from API 23; older versions use the Resources lookup.
     */
    public static int getColorWrapper(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(id);
        }
        return context.getResources().getColor(id);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 5:
                // allgranted ends true only if every result is granted. For example, [0, 0] gives
                // true, and [0, -1] stops at the second entry with false. An empty array, as a
                // cancelled request returns, leaves it false.
                boolean allgranted = false;
                int i = 0;
                while (true) {
                    if (i < grantResults.length) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            allgranted = true;
                            i++;
                        } else {
                            allgranted = false;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (allgranted) {
                    // The grant is remembered so that later launches go straight to loading in
                    // onCreate; a refusal stores nothing, so the next launch asks again.
                    this.loadHandler.sendEmptyMessage(0);
                    this.mPreference.setBoolean(Const.permission, true);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Drawer row adapter: the row at selected gets tabLayoutColor text on dark_black, and every
     * other row gets white text on a transparent background.
     */
    class Navigationadapter extends ArrayAdapter<String> {
        private String[] categories;

        public Navigationadapter(@NonNull Context context, @LayoutRes int resource, String[] objects) 
        {
            super(context, resource, objects);
            this.categories = objects;
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Reuses a recycled row when one is given; otherwise a fresh row is inflated without a
            // parent.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_item, null);
            }
            RelativeLayout itemLayout = v.findViewById(R.id.item_main);
            TextView navText = v.findViewById(R.id.nav_text);
            navText.setText(this.categories[position]);
            // Both branches set text colour and background, so a recycled row never keeps the
            // highlight of the row it showed before.
            if (MainActivity.selected == position) {
                navText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.tabLayoutColor));
                itemLayout.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.dark_black));
            } else {
                itemLayout.setBackgroundColor(Color.TRANSPARENT);
                navText.setTextColor(Color.WHITE);
            }
            return v;
        }
    }

    @Override
    public void onBackPressed() {
        // Whether the activity actually goes back is left to ratingDialog.
        if (Const.isOnline(this)) {
            network_check.setVisibility(View.GONE);
        } else {
            network_check.setVisibility(View.VISIBLE);
        }
        showMain();
        ratingDialog();
    }

    // Every fifth back press asks for a rating until one has been given
    public void ratingDialog() {
        if (!this.mPreference.getBoolean("ratingGiven")) {
            // A press that finds the count at 5 resets it and shows the dialog instead of going
            // back; any other press adds one and goes back. Starting from 0, presses one to five
            // go back and the sixth shows the dialog.
            if (this.mPreference.getInteger("ratingCnt") == 5) {
                this.mPreference.setInteger("ratingCnt", 0);
                dialogBox();
            } else {
                this.mPreference.setInteger("ratingCnt", this.mPreference.getInteger("ratingCnt") + 1);
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Rating prompt opened by ratingDialog in place of a back press.
     */
    public void dialogBox() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Rate " + getResources().getString(R.string.app_name));
        alertDialogBuilder.setMessage("If you Enjoyed using app, would you mind taking a moment to rate it? Thanks for your support!");
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
        	public void onClick(DialogInterface arg0, int arg1) {
                // ratingGiven is stored only while a network is up, so a tap made offline lets the
                // prompt return later; either way the store listing is opened.
                if (MainActivity.this.isNetworkAvailable()) {
                    MainActivity.this.mPreference.setBoolean("ratingGiven", true);
                }
                try {
                    // Tries the market: scheme first; if no app handles it, opens the same listing
                    // over http.
                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MainActivity.this.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + MainActivity.this.getPackageName())));
                }
            }
        });
        alertDialogBuilder.setNegativeButton("Later", new DialogInterface.OnClickListener() { 
        	public void onClick(DialogInterface arg0, int arg1) {
                // Later carries out the back press the dialog interrupted; Ok does not, so the
                // activity stays where it is.
                MainActivity.super.onBackPressed();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Fetches the catalogue behind a loading dialog; preferences written in the background are
     * read back on the main thread in onPostExecute.
     */
    private class GetData extends AsyncTask<Void, Void, Void> {
        /**
         * Raw server reply, or null when the call returned nothing.
         */
        String response;

        protected void onPreExecute() {
            super.onPreExecute();
            CDialog.showLoading(MainActivity.this);
        }

        protected Void doInBackground(Void... params) {
            // Runs off the main thread. Sends the stored cache value, and on a reply whose success
            // is 1 saves url, list and the new cache value; any other reply or a parse error
            // leaves the saved data as it was.
            Integer cache = MainActivity.this.mPreference.getInteger("cache");
            List<NameValuePair> data = new ArrayList<>(2);
            data.add(new BasicNameValuePair("password", "PASSWORD_PLACEHOLDER"));
            data.add(new BasicNameValuePair("cache", cache + ""));
            this.response = new HttpServiceHandler().makeServiceCall(Const.DataCallingURL, HttpServiceHandler.POST, data);
            if (this.response != null) {
                try {
                    JSONObject jsonObj = new JSONObject(this.response);
                    if (jsonObj.getInt("success") == 1) {
                        MainActivity.this.mPreference.setString("url", jsonObj.getString("url"));
                        MainActivity.this.mPreference.setString("list", jsonObj.getString("list"));
                        MainActivity.this.mPreference.setInteger("cache", jsonObj.getInt("cache"));
                        // Marks that a list has been saved, which lets loadCatalogue show it while
                        // offline.
                        MainActivity.this.mPreference.setBoolean(Const.data, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs even when the request failed, showing the cached list if one was ever saved.
            if (MainActivity.this.mPreference.getBoolean(Const.data)) {
                MainActivity.this.showCatalogue();
            }
            // The loading dialog opened in onPreExecute is closed only after the catalogue has
            // been shown.
            CDialog.hideLoading();
        }
    }
}
