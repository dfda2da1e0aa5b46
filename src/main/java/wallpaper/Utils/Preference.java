/*
 * Wraps one private shared-preferences file with typed getters and setters; each instance opens
 * the file and one editor, and every setter or clear writes at once with a synchronous commit.
 */
package wallpaper.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Preference{
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    // Only this app reads the file.
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    private static final String PREF_NAME = "dev.instapicaso";

    public Preference (Context context) {

        this.pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        this.editor = pref.edit();
    }

    //    set boolean values
    public void setBoolean(String kName, Boolean kValue) {
        this.editor.putBoolean(kName, kValue);
        this.editor.commit();
    }

    //     get boolean values

    public Boolean getBoolean(String kName) {
        // A missing key reads as false, so unset and false look the same.
        return pref.getBoolean(kName, false);
    }

    //    set integer values

    public void setInteger(String kName, Integer kValue) {
        this.editor.putInt(kName, kValue);
        this.editor.commit();
    }

    //    get integer values

    public Integer getInteger(String kName) {
        return pref.getInt(kName, 0);
    }

    //    set string values

    public void setString(String kName, String kValue) {
        this.editor.putString(kName, kValue);
        this.editor.commit();
    }

    //    get string values

    public String getString(String kName) {
        // Returns null when the key was never set, so callers must check.
        return pref.getString(kName, null);
    }

//    clear preference

    public void clearPrefrence() {
        // Removes every key in the file, not only ones set through this class.
        editor.clear();
        editor.commit();
    }
}
