/*
 * Drives MainActivity from system properties as a scripted session, not an assertion test. run
 * splits the key string and, for each token, either recreates the activity through the controller
 * or hands the label to press. press resolves each label with find, a depth-first search of the
 * window's decor view. The only state carried between steps is the toast count read before each
 * key, so a toast is printed only when that key raised the count. press is static so
 * MainActivityTest reuses the same lookup.
 */
package fate.of.culator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

// The start: Robolectric hosts MainActivity, presses the keys given in -Dkeys (labels separated by
// spaces, "rotate" recreates the activity), prints both displays after each key and renders the
// screen to target/screen.png. -Dqualifiers sets the device before the start.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Launch {

    @Test
    public void run() throws Exception {
        // Qualifiers are applied before buildActivity so the first inflation and layout already
        // use that device.
        String qualifiers = System.getProperty("qualifiers", "");
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // An unset or blank property splits into one empty token, e.g. "" gives [""], which the
        // check below skips.
        for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
            if (key.isEmpty()) {
                continue;
            }
            // The count is read before the key, so the toast printed below belongs to this key and
            // not to an earlier one.
            int toasts = ShadowToast.shownToastCount();
            if (key.equals("rotate")) {
                controller.recreate();
            } else {
                press(controller.get(), key);
            }
            // Read from the controller again because recreate replaces the activity instance.
            MainActivity activity = controller.get();
            System.out.println(key + "  input=" + activity.input.getText() + "  output=" + activity.output.getText()
                    + (ShadowToast.shownToastCount() > toasts ? "  toast=" + ShadowToast.getTextOfLatestToast() : ""));
        }
        // Runs pending main-looper work so layout and text changes from the last key are done
        // before the view is measured for the bitmap.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target does not exist there,
        // FileOutputStream throws.
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    // Presses each key by its label, found among the views that take clicks, not the displays.
    static void press(MainActivity activity, String keys) {
        // Labels are clicked in order; an unknown label throws, but the clicks before it have
        // already happened.
        for (String label : keys.trim().split("\\s+")) {
            View key = find(activity.getWindow().getDecorView(), label);
            if (key == null) {
                throw new IllegalArgumentException("No key " + label);
            }
            key.performClick();
        }
    }

    /**
     * Pre-order search in child order, so the first clickable TextView with an exactly equal label
     * wins and any later duplicate is never reached; Button is a TextView, so keys match.
     */
    private static View find(View view, String label) {
        if (view instanceof TextView && view.hasOnClickListeners() && ((TextView) view).getText().toString().equals(label)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
