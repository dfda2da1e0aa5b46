/*
 * Keeps a single progress dialog in a static field, so any screen can show or hide the loading
 * spinner without holding a reference to it.
 */
package wallpaper.Utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * One loading dialog at a time: showing a new one hides the previous one.
 */
public class CDialog {
    static Dialog dialog;

    public static void showLoading(Context context) {
        hideLoading();
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(context));
        // Because the dialog is not cancelable, back cannot close it; only hideLoading does.
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void hideLoading() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The field is cleared even when the dialog was not showing, so it never keeps an old
        // Context's dialog. The tests call this between runs for that reason.
        dialog = null;
    }
}
