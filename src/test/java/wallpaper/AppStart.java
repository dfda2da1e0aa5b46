/*
 * Runs the app against a catalogue built from a real folder of images. It prints the categories
 * and the first category's grid to standard output for a person to read, without asserting
 * anything.
 */
package wallpaper;

import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import catalogue.CatalogueServer;

import iApp.Wallpaper.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/**
 * The app's start in its host here: serves the folder given as -Dimages through the catalogue
 * server's replacement, starts the launcher activity, grants storage at the prompt and prints what
 * the screen then shows. Run by name, as the README says.
 */
public class AppStart extends AppTest {

    @Override
    @Before
    public void startServer() throws Exception {
        // This override replaces AppTest's setup, so no temporary images are made and the images
        // field stays unset. The "images" system property must be given, or new File fails on
        // null.
        server = new CatalogueServer(new File(System.getProperty("images")), PASSWORD, CatalogueServer.PORT);
    }

    @Test
    public void start() throws Exception {
        MainActivity main = launchAndLoad();
        GridView grid = grid(main);
        // Waits until the first cell has its drawable, so at least one image has come through the
        // loader before anything is printed.
        waitFor(() -> grid.getChildCount() > 0 && ((ImageView) grid.getChildAt(0)).getDrawable() != null);
        ListView drawer = main.findViewById(R.id.left_drawer);
        System.out.println("Drawer, categories:");
        for (int i = 0; i < drawer.getCount(); i++) {
            System.out.println("  " + drawer.getItemAtPosition(i));
        }
        System.out.println("Grid of " + drawer.getItemAtPosition(0) + ":");
        for (int i = 0; i < grid.getCount(); i++) {
            // Only cells that have a child view can be marked shown. Child i matches position i
            // because the grid has not scrolled.
            boolean shown = i < grid.getChildCount() && ((ImageView) grid.getChildAt(i)).getDrawable() != null;
            System.out.println("  " + grid.getItemAtPosition(i) + (shown ? " (shown)" : ""));
        }
    }
}
