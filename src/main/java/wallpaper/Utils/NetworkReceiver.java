/*
 * Reacts to each received broadcast by refreshing the full-screen pager and toggling the main
 * screen's offline indicator, both reached through static fields that may be null.
 */
package wallpaper.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import wallpaper.Fragments.FullScreenImgesFragment;
import wallpaper.MainActivity;

public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (FullScreenImgesFragment.customPagerAdapter!=null)
            FullScreenImgesFragment.customPagerAdapter.notifyDataSetChanged();

        if (MainActivity.network_check!=null){
            // The indicator shows only while Const.isOnline reports false.
            if (Const.isOnline(context)){
                MainActivity.network_check.setVisibility(View.INVISIBLE);
            }else {
                MainActivity.network_check.setVisibility(View.VISIBLE);
            }
        }

    }


}
