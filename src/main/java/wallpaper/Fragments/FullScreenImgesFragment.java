/*
 * Shows one category's images full screen in a swipeable pager and lets the user save, share or
 * set the current image as wallpaper. onCreateView reads a JSON array of image names and a
 * category index from the arguments. setupPager turns the names into the list behind
 * CustomPagerAdapter, and each page then loads its image from a URL built from stored preferences,
 * recording success in imageLoaded. The three buttons act only on the page in mypos, and only once
 * imageLoaded says its image arrived; they take the bitmap from the ImageView tagged with that
 * position. Page changes and successful wallpaper sets advance counters in Preference, and those
 * counters decide when an interstitial ad or a rating prompt appears.
 */
package wallpaper.Fragments;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import iApp.Wallpaper.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wallpaper.MainActivity;
import wallpaper.Utils.CDialog;
import wallpaper.Utils.Const;
import wallpaper.Utils.Preference;
import wallpaper.Utils.ZoomableImageView;

public class FullScreenImgesFragment extends Fragment {
    /**
     * Index of the page on screen. It is set after setupPager and on each page selection, and
     * every button uses it to find the view tagged "current" + mypos.
     */
    int mypos;
    /**
     * Both come from the arguments: data is JSON array text of image file names, and categorypos
     * is a decimal string indexing the keys of the stored list object.
     */
    String data, categorypos;
    /**
     * These are static, so the pager, adapter, menu bar and its animations are reachable through
     * the class, and each new view replaces them.
     */
    public static ViewPager viewPager;
    public static CustomPagerAdapter customPagerAdapter;
    public static RelativeLayout menulayout;
    public static
    Animation down, up;
    RelativeLayout  mainlayout;
    View rootView;
    ImageView saveimages, shareimages;
    /**
     * Bitmap last read from the current page for saving or for the wallpaper.
     */
    Bitmap bitmap;
    View background_progress_view ;
    TextView setwallpaper;
    /**
     * Image file names in pager order; its size fixes both the page count and the length of
     * imageLoaded.
     */
    ArrayList<String> imgnamearray;
    /**
     * Page to open first, copied from FragmentList.selectedpos.
     */
    int imagesposition;
    /**
     * One flag per page, set true only by onLoadingComplete and false on start, failure or cancel.
     * The adapter constructor creates it, so it exists only after setupPager.
     */
    boolean [] imageLoaded;
    /**
     * One interstitial serves both page changes and ratingDialog; it is loaded in onCreateView and
     * loaded again each time it is closed.
     */
    private InterstitialAd iad;
       Preference mPreference;
    public FullScreenImgesFragment() {
    }

    AdView adView;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removememory();
        // Calls the activity's own trim callback directly at the strongest level once the view is
        // gone; onCreateView makes the matching call at a lighter level.
        getActivity().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
    }

    /**
     * Drops the bitmap last taken for saving or the wallpaper. It is called when the view is
     * destroyed. The bitmap is the image loader's, which may show it again, so it is not recycled.
     */
    public void removememory() {
        bitmap = null;
    }


    /**
     * Writes the bitmap as a full-quality JPEG into a folder named after the app at the external
     * storage root, creating the folder when needed, and returns the file or null. The file name
     * is the app name, an underscore and the current time in milliseconds, so successive saves get
     * distinct files.
     */
    private File createDirectoryAndSaveFile(Bitmap imageToSave) {

        File direct = new File(Environment.getExternalStorageDirectory()
                + "/" + getContext().getResources().getString(R.string.app_name));

        if (!direct.exists()) {
            direct.mkdirs();
        }

        File file = new File(direct,
                getContext().getResources().getString(R.string.app_name) + "_"
                        + System.currentTimeMillis() + ".jpg"
        );


        // Only a file saved in the same millisecond can already exist, and it is replaced.
        if (file.exists()) {
            file.delete();
        }
        // A failed write is logged and gives null; the stream is closed either way.
        try (FileOutputStream out = new FileOutputStream(file)) {
            imageToSave.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(
                R.layout.fullscreenimagesfragment, container, false);
        // Invokes the activity's onTrimMemory directly at the running-low level while the
        // full-screen view is built.
        getActivity().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // The interstitial starts loading now, so it may be ready by the first page-change
        // threshold or wallpaper set.
        iad = new InterstitialAd(getContext());
        iad.setAdUnitId(getString(R.string.full));
        iad.loadAd(new AdRequest.Builder().build());
        mPreference = new Preference(getActivity());

        mainlayout = rootView.findViewById(R.id.fullscreen_main_layout);
        // Read before setupPager, which jumps the pager to this index.
        imagesposition = FragmentList.selectedpos;

        // The caller must supply both "data" and "pos" as string arguments.
        data = this.getArguments().getString("data");
        categorypos = this.getArguments().getString("pos");

        viewPager = rootView.findViewById(R.id.viewpager);
        // setupPager must run first so the pager already sits on imagesposition when mypos is read
        // below.
        setupPager();
        viewPager.setTag(0);
        mypos = viewPager.getCurrentItem();

       down = AnimationUtils.loadAnimation(getContext(), R.anim.down);
      up = AnimationUtils.loadAnimation(getContext(), R.anim.up);

        // The listener is added only after setCurrentItem in setupPager, so the initial jump to
        // imagesposition neither counts toward adCnt nor shows an ad.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mypos = viewPager.getCurrentItem();

                // Show an interstitial every Const.AdClickCnt page changes
                if (mPreference.getInteger("adCnt") == Const.AdClickCnt) {
                    if (iad.isLoaded()) {
                        iad.show();
                    }
                    // On close, the listener loads a fresh interstitial so the next threshold has
                    // one; each pass replaces the previous listener.
                    iad.setAdListener(new AdListener() {
                        public void onAdOpened() {
                            super.onAdOpened();

                        }
                        @Override
                        public void onAdClosed() {
                            iad.loadAd(new AdRequest.Builder().build());
                        }
                    });

                    // The counter resets here whether or not an ad was ready. With
                    // Const.AdClickCnt at 3 and the counter at 0, three page changes raise it to 3
                    // and the fourth shows the ad. The count is kept in Preference under adCnt
                    // rather than in a field of this fragment.
                    mPreference.setInteger("adCnt",0);
                } else {
                    mPreference.setInteger("adCnt",mPreference.getInteger("adCnt") + 1);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        setwallpaper = rootView. findViewById(R.id.setwallpaper);

        setwallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawable is read only after the loader has reported this page complete; a
                // tap before that does nothing.
                if(imageLoaded[mypos])
                {
                new SetWallpaper().execute();
                }
            }
        });

        saveimages = rootView.findViewById(R.id.saveimages);
        saveimages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveOperation();
            }
        });
        shareimages = rootView.findViewById(R.id.shareimages);
        shareimages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageLoaded[mypos]) {
                    new ShareOperation().execute();
                }
            }
        });
        menulayout = rootView.findViewById(R.id.menulayout);

        background_progress_view = inflater.inflate(R.layout.background_process, mainlayout, false);
        mainlayout.addView(background_progress_view);
        background_progress_view.setVisibility(View.GONE);


        return rootView;

    }

    /**
     * Saves the current page's bitmap on the UI thread, has the media scanner index the new JPEG
     * so galleries list it, and confirms with a toast. Nothing happens if the image has not loaded
     * yet, and no toast appears when the write fails.
     */
    public void saveOperation()
    {
        if(imageLoaded[mypos])
        {

            ImageView currentImage = rootView.findViewWithTag("current" + mypos);
            bitmap = ((BitmapDrawable) currentImage.getDrawable()).getBitmap();
                File savedFileLocation = createDirectoryAndSaveFile(bitmap);
                if (savedFileLocation != null) {
                MediaScannerConnection.scanFile(getContext(), new String[]{savedFileLocation.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
                Toast.makeText(getContext(), getActivity().getResources().getString(R.string.photo_save), Toast.LENGTH_SHORT).show();
                }
        }

    }



    /**
     * Parses data into imgnamearray. Invalid JSON is logged and leaves the list empty, giving a
     * pager with no pages. The adapter must be built after the list is filled, because its
     * constructor sizes imageLoaded from it.
     */
    public void setupPager() {

        imgnamearray = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(data);

            for(int i=0;i<jsonArray.length();i++)
            {
                imgnamearray.add(jsonArray.get(i).toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        customPagerAdapter = new CustomPagerAdapter();
        viewPager.setAdapter(customPagerAdapter);
        viewPager.setCurrentItem(imagesposition);

    }



    /**
     * Builds one page per image name. Each page is inflated fresh and tagged "current" + position
     * so the buttons can find the shown one. The inflated layout itself is returned as the page
     * key, which isViewFromObject compares by identity.
     */
    public class CustomPagerAdapter extends PagerAdapter {

        LayoutInflater inflater;

        public CustomPagerAdapter() {
            imageLoaded = new boolean[imgnamearray.size()];
            inflater = LayoutInflater.from(getContext());

        }

        @Override
        public Object instantiateItem(ViewGroup collection, final int position) {
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.viewpager_item, collection,
                    false);

            ZoomableImageView img = layout.findViewById(R.id.fullscreenimages);
            img.setTag("current" + position);
            // A tap on the image slides the menu bar down out of sight, and the next one back up.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (menulayout.getVisibility() == View.VISIBLE) {
                        menulayout.startAnimation(down);
                        // INVISIBLE rather than GONE keeps the bar's space, so the layout does not
                        // shift.
                        menulayout.setVisibility(View.INVISIBLE);
                    } else {
                        menulayout.setVisibility(View.VISIBLE);
                        menulayout.startAnimation(up);
                    }
                }
            });

            // Clears any previous image before the loader fills the view.
            img.setImageResource(0);
            img.setImageDrawable(null);
            MainActivity.network_check.setVisibility(View.INVISIBLE);
            try {
                // The URL is the stored url prefix, then the key at index categorypos of the
                // stored list object, a slash and the file name. For example, prefix base/, key
                // nature and name a.jpg give base/nature/a.jpg. Bad list JSON skips loading,
                // leaving the page blank and its flag false.
                JSONObject jsonObject=new JSONObject(mPreference.getString("list"));
                ImageLoader.getInstance().displayImage(mPreference.getString("url") + jsonObject.names().getString(Integer.parseInt(categorypos)) + "/" + imgnamearray.get(position), img, Const.optionsviewpager, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // The loading dialog appears only when online; the completion, failure and
                        // cancel callbacks each hide it.
                        if (Const.isOnline(getActivity())) {
                            CDialog.showLoading(getActivity());
                            MainActivity.network_check.setVisibility(View.INVISIBLE);
                        }
                        imageLoaded[position] = false;
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        CDialog.hideLoading();
                        imageLoaded[position] = false;
                        if (Const.isOnline(getActivity())) {
                            MainActivity.network_check.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        Log.e("Error", "Complete");
                        imageLoaded[position] = true;
                        CDialog.hideLoading();
                        MainActivity.network_check.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        CDialog.hideLoading();

                        if (Const.isOnline(getActivity())) {
                            MainActivity.network_check.setVisibility(View.INVISIBLE);
                        }
                        imageLoaded[position] = false;
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
            collection.addView(layout);

            // The offline indicator reflects the page on screen, not this one, because
            // neighbouring pages are built too. It shows only when offline and the current page
            // has not loaded.
            if(Const.isOnline(getActivity())){
                MainActivity.network_check.setVisibility(View.INVISIBLE);
            }else
            if(imageLoaded[viewPager.getCurrentItem()])
            {
                MainActivity.network_check.setVisibility(View.INVISIBLE);
            }else {
                MainActivity.network_check.setVisibility(View.VISIBLE);
            }

            return layout;




        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Removed pages are not kept; swiping back rebuilds them and asks the loader for the
            // image again.
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {

            return imgnamearray.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * POSITION_NONE makes the pager rebuild every page whenever the adapter reports a data
         * change.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }



    /**
     * Sets the current page's image as the system wallpaper. onPreExecute reads the bitmap on the
     * UI thread, doInBackground runs the blocking setBitmap call, and onPostExecute reports
     * success and schedules ratingDialog.
     */
    class SetWallpaper extends AsyncTask<Void,Void,Void>
    {
        WallpaperManager myWallpaperManager;
        /**
         * Set by the background step and read in onPostExecute, which runs after it.
         */
        boolean failed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CDialog.showLoading(getActivity());
            myWallpaperManager = WallpaperManager.getInstance(getActivity());

            ImageView currentImage = rootView.findViewWithTag("current" + mypos);
            bitmap = ((BitmapDrawable) currentImage.getDrawable()).getBitmap();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                // An IOException is logged, and onPostExecute then shows no success and no rating.
                myWallpaperManager.setBitmap(bitmap);
            }catch(IOException e){
                e.printStackTrace();
                failed = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (failed) {
                CDialog.hideLoading();
                return;
            }

            // The view's context outlives a fragment that the user has left meanwhile.
            Toast.makeText(rootView.getContext(), rootView.getResources().getString(R.string.set_wallpaper), Toast.LENGTH_SHORT).show();
            CDialog.hideLoading();

            // The rating prompt or ad comes one second after the loading dialog is hidden and the
            // toast appears, unless the user has left the screen by then.
            new Handler().postDelayed(
                                 new Runnable() {
                                     public void run() {
                                          if (isAdded()) {
                                          ratingDialog();
                                          }
                                     }
                                 },
                1000);


        }
    }

    /**
     * With ratingCnt at 0, each of five successful sets raises it and shows an ad if one is
     * loaded. On the sixth set it is 5, so it resets and the rating dialog appears instead. Once
     * ratingGiven is true, every call only shows the ad.
     */
    public void ratingDialog()
    {
        // Ask for a rating every sixth call until given, otherwise show an interstitial
        if (!mPreference.getBoolean("ratingGiven")) {
            if (mPreference.getInteger("ratingCnt") == 5) {
                mPreference.setInteger("ratingCnt",0);
                dialogBox();
            } else {
                mPreference.setInteger("ratingCnt",mPreference.getInteger("ratingCnt") + 1);
                if (iad.isLoaded()) {
                    iad.show();
                }
                // Each call replaces the previous listener with one that loads a fresh ad when the
                // shown one closes.
                iad.setAdListener(new AdListener() {
                    public void onAdOpened() {
                        super.onAdOpened();

                    }
                    @Override
                    public void onAdClosed() {
                        iad.loadAd(new AdRequest.Builder().build());
                    }
                });

            }
        } else {
            if (iad.isLoaded()) {
                iad.show();
            }
            iad.setAdListener(new AdListener() {
                public void onAdOpened() {
                    super.onAdOpened();

                }
                @Override
                public void onAdClosed() {
                    iad.loadAd(new AdRequest.Builder().build());
                }
            });
        }
    }

    /**
     * Asks for a store rating. Ok records ratingGiven only when a network is connected, so after
     * an offline tap the prompt returns after five more wallpaper sets. Ok then opens the store
     * app's page, falling back to the web store page when no app handles the market scheme. Later
     * does nothing, since ratingDialog has already reset the counter.
     */
    public void dialogBox()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Rate " + getResources().getString(R.string.app_name));
        alertDialogBuilder.setMessage("If you Enjoyed using app, would you mind taking a moment to rate it? Thanks for your support!");
        alertDialogBuilder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        if (isNetworkAvailable()) {
                            mPreference.setBoolean("ratingGiven",true);
                        }
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));

                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                        }

                    }
                });

        alertDialogBuilder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * True only when there is an active network and it reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Writes the current page's image to a PNG and offers it to other apps. The constructor runs
     * on the caller's thread, here the UI click, so the bitmap is read before execute. This field
     * shadows the fragment's bitmap, so removememory leaves it alone.
     */
    class ShareOperation extends  AsyncTask<String,Void,String>{

        Bitmap bitmap;

        public ShareOperation()
        {
            ImageView currentImage = rootView.findViewWithTag("current" + mypos);
            bitmap = ((BitmapDrawable) currentImage.getDrawable()).getBitmap();
        }


        @Override
        protected void onPreExecute() {
            CDialog.showLoading(getActivity());


        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is hidden first, so it also closes on the early returns below.
            CDialog.hideLoading();
            // Nothing to share when the file could not be written or the user has left.
            if (result == null || !isAdded()) {
                return;
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            // A file: URI for the path that doInBackground returned.
            Uri uri = Uri.fromFile(new File(result));
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_TEXT, "Wallpaper");
            startActivity(Intent.createChooser(share,"Share "+getActivity().getResources().getString(R.string.app_name)));
        }


        @Override
        protected String doInBackground(String... params) {

            // Every share writes the same name, the app name plus .png, into the app's folder,
            // replacing the previously shared image; mkdir creates only that one folder level.
            File myDir = new File(Environment.getExternalStorageDirectory().toString() + "/" + getResources().getString(R.string.app_name));
            myDir.mkdir();
            String fname = getResources().getString(R.string.app_name)+".png";
            File file = new File(myDir, fname);
            if (file.exists()) file.delete();
            try (FileOutputStream output = new FileOutputStream(file)) {

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                output.flush();
            } catch (Exception e) {
                e.printStackTrace();
                // A failed write returns null, which makes onPostExecute skip the share sheet.
                return null;
            }

            return file.getAbsolutePath();

        }
    }
}
