/*
 * Builds the image grid for one category from the fragment's arguments and the stored preferences,
 * and opens the full-screen pager when an image is tapped. onCreateView turns the category's JSON
 * list of file names into full addresses and feeds them to an ArrayAdapter whose getView draws
 * each cell with the shared ImageLoader. On a tap it records the position in the static
 * selectedpos, then replaces itself with FullScreenImgesFragment. That fragment receives the same
 * "data" and "pos" arguments.
 */
package wallpaper.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import iApp.Wallpaper.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wallpaper.MainActivity;
import wallpaper.Utils.Const;
import wallpaper.Utils.Preference;

/**
 * The grid of one category's wallpapers. Arguments: "data", the JSON array of file names, and
 * "pos", the category index as a string.
 */
public class FragmentList extends Fragment {
    /**
     * The image last tapped; FullScreenImgesFragment opens at it.
     */
    public static int selectedpos = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        Preference mPreference = new Preference(getActivity());
        ArrayList<String> imageurls = new ArrayList<>();
        // A JSONException leaves the list as far as it was filled, so the grid may show fewer
        // cells or none.
        try {
            // The same address FullScreenImgesFragment builds: url + category name + "/" + file name.
            String folder = mPreference.getString("url") + new JSONObject(mPreference.getString("list")).names().getString(Integer.parseInt(getArguments().getString("pos"))) + "/";
            JSONArray jsonArray = new JSONArray(getArguments().getString("data"));
            for (int i = 0; i < jsonArray.length(); i++) {
                imageurls.add(folder + jsonArray.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        GridView gridview = view.findViewById(R.id.gridview);
        // The resource 0 is never inflated, because getView below builds every cell itself.
        gridview.setAdapter(new ArrayAdapter<String>(getActivity(), 0, imageurls) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled cells are always ImageViews made in this method, so the cast holds.
                // Only new cells get the fixed 300-pixel height and centre crop.
                ImageView img = (ImageView) convertView;
                if (img == null) {
                    img = new ImageView(getContext());
                    img.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
                    img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                ImageLoader.getInstance().displayImage(getItem(position), img, Const.optionsviewpager);
                return img;
            }
        });
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long l) {
                selectedpos = position;
                MainActivity.hideMain();
                FullScreenImgesFragment fragment = new FullScreenImgesFragment();
                // The arguments are copied into a new Bundle, so the pager reads the same "data"
                // and "pos" without holding this fragment's own Bundle.
                fragment.setArguments(new Bundle(getArguments()));
                // addToBackStack lets back return to this grid. The tests count one back stack
                // entry after a tap.
                getFragmentManager().beginTransaction().replace(R.id.fragmentcontainer, fragment).addToBackStack(null).commit();
            }
        });
        return view;
    }
}
