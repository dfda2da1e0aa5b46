/*
 * Exposes one permission name as a string constant nested under permission.
 */
package iApp.Wallpaper;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "animoca.inc.iwallpapers.permission.C2D_MESSAGE";
    }
}
