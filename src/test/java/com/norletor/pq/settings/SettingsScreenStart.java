/*
 * Opens MainActivity over the default service, idles so that the bind fills the rows, then prints
 * the service database, each shown row and each shown button. It then draws the window's decor
 * view into a bitmap of the same size and writes it as a PNG. The NATIVE graphics mode makes that
 * drawing produce real pixels.
 */
package com.norletor.pq.settings;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the settings screen as the board would (PQ service stand-in bound, advanced
 * settings provider registered), prints what it shows and saves target/settings-screen.png.
 * Run: mvn -q test -Dtest=SettingsScreenStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsScreenStart {
    @Test
    public void showSettingsScreen() throws Exception {
        PqBoard.install();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without this idle the rows would not yet hold the service's values.
        shadowOf(Looper.getMainLooper()).idle();
        final View decor = activity.getWindow().getDecorView();
        System.out.println("Picture quality settings (service database " + activity.mPqManager.getDatabase() + ")");
        print(activity.findViewById(R.id.controls_container));
        for (int id : new int[] {R.id.advanced, R.id.reset_button, R.id.cancel_button, R.id.ok_button}) {
            final TextView button = activity.findViewById(id);
            // Only buttons that are on screen are printed, so the output shows which ones the
            // current state offers.
            if (button.isShown()) {
                System.out.println("  [" + button.getText() + "]");
            }
        }
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        final File out = new File("target/settings-screen.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screen saved to " + out.getAbsolutePath());
    }

    /** Prints each shown row as its title and value. */
    private static void print(View view) {
        // A shown TableRow is printed and not descended into; a hidden row is skipped together
        // with its children.
        if (view instanceof TableRow && view.isShown()) {
            final TableRow row = (TableRow) view;
            // The leading space plus the space before each text gives a two-space indent.
            final StringBuilder line = new StringBuilder(" ");
            for (int i = 0; i < row.getChildCount(); ++i) {
                // Buttons are TextViews too, so they are excluded here to keep only the title and
                // value texts.
                if (row.getChildAt(i) instanceof TextView && !(row.getChildAt(i) instanceof Button)) {
                    line.append(' ').append(((TextView) row.getChildAt(i)).getText());
                }
            }
            System.out.println(line);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
