/*
 * Renders the launch screen under Robolectric with native graphics and dumps it as text and as an
 * image. start seeds the accounts, builds the activity and runs its queued work, then prints the
 * screen and any dialog still showing over it. print walks the view tree depth first, skipping
 * hidden views: empty-labelled switches print as [on] or [off], views with text print the text,
 * and containers recurse into their children.
 */
package it.prinodor.syncmail;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import it.prinodor.syncmail.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, kept out of the test run: it adds the accounts of the "accounts" property
 * (see Device.addAccounts), launches MainActivity as Android does, prints what the screen shows
 * and saves the screen as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // With no "accounts" property the empty string is used.
        Device.addAccounts(System.getProperty("accounts", ""));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what the launch posted to the main looper before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        System.out.println("---- screen ----");
        print(screen);
        // Only a dialog that is still showing is printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("---- dialog over it ----");
            print(dialog.getWindow().getDecorView());
        }
        // The bitmap takes the size of the laid-out decor view, and the native graphics mode draws
        // real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if the target directory is missing, this
        // throws FileNotFoundException.
        FileOutputStream png = new FileOutputStream("target/main-screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        System.out.println("---- saved target/main-screen.png ----");
    }

    private static void print(View view) {
        // A hidden view is skipped together with all of its children.
        if (!view.isShown()) {
            return;
        }
        // Every CompoundButton is also a Button, so only an empty one prints [on]/[off]. One with
        // a label, such as a day toggle, falls through to the text branch.
        if (view instanceof CompoundButton && !(view instanceof android.widget.Button && ((TextView) view).length() > 0)) {
            System.out.println("[" + (((CompoundButton) view).isChecked() ? "on" : "off") + "]");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // Children are printed in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
