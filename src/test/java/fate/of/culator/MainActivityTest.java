/*
 * Robolectric tests that each start from a freshly set-up MainActivity and press keys by label
 * through Launch.press, then check both displays, the latest toast text, typefaces or text sizes.
 * Many tests chain several sequences, often with C between them, so each assertion depends on the
 * state the earlier presses left.
 */
package fate.of.culator;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so tests can recreate the activity; activity must then be reassigned because press and
     * the asserts read it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void press(String keys) {
        Launch.press(activity, keys);
    }

    private void assertDisplays(String input, String output) {
        assertEquals(input, activity.input.getText().toString());
        assertEquals(output, activity.output.getText().toString());
    }

    /**
     * Checks only the latest toast, so a test that needs no new toast must compare shownToastCount
     * instead.
     */
    private void assertToast(int message) {
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /**
     * getTextSize is in pixels, so the expected 68, 102 and 48 are pixel sizes at the configured
     * density.
     */
    private float size(int id) {
        return ((TextView) activity.findViewById(id)).getTextSize();
    }

    @Test
    public void opensEmptyWithAssetFontsAndActionBar() {
        assertNotNull(activity.getSupportActionBar());
        assertDisplays("", "");
        // assertSame needs the identical Typeface instances, so the keys and displays share the
        // two static fonts.
        assertNotNull(MainActivity.fontButtons);
        assertNotSame(MainActivity.fontButtons, MainActivity.fontOperand);
        assertSame(MainActivity.fontButtons, ((TextView) activity.findViewById(R.id.b7)).getTypeface());
        assertSame(MainActivity.fontButtons, activity.output.getTypeface());
        assertSame(MainActivity.fontOperand, ((TextView) activity.findViewById(R.id.bplus)).getTypeface());
    }

    @Test
    public void digitsReplaceALeadingZeroAndAppend() {
        press("0 5 7");
        assertDisplays("57", "");
    }

    @Test
    public void digitRules() {
        // A digit after a closing group gets an implied x: "(2)" then 3 gives "(2)x3".
        press("() 2 () 3");
        assertDisplays("(2)x3", "");
        // Sixteen digits are pressed but fifteen kept; the sixteenth is refused with checkNumber.
        press("C 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6");
        assertDisplays("123456789012345", "");
        assertToast(R.string.checkNumber);
        press("C 2 + 3 = 4");
        assertDisplays("4", "");
    }

    @Test
    public void dotStartsWithZeroAndStaysOnePerNumber() {
        press(". 5 + . 2 . + 1 .");
        assertDisplays("0.5+0.2+1.", "");
    }

    @Test
    public void dotAfterAResult() {
        press("2 + 3 = .");
        assertDisplays("5.", "");
        // 5/2 gives 2.5, which is not a whole number, so dot starts a fresh "0."; after +/- the
        // -2.5 result goes to input and the dot is refused, since that number has one.
        press("C 5 / 2 = .");
        assertDisplays("0.", "");
        press("C 2 . 5 = 3 .");
        assertDisplays("3.", "");
        press("C 5 / 2 = +/- .");
        assertDisplays("-2.5", "");
    }

    @Test
    public void operatorsAppend() {
        press("8 + 2 x 3 / 1 -");
        assertDisplays("8+2x3/1-", "");
    }

    @Test
    public void operatorRules() {
        // An operator on empty input or right after another operator is refused, each with its own
        // toast.
        press("+");
        assertDisplays("", "");
        assertToast(R.string.checkFormatOperand);
        press("5 + -");
        assertDisplays("5+", "");
        assertToast(R.string.checkFormat);
        // After the earlier "5+", = gives 8 and the operator continues from that result as "8x".
        press("3 = x");
        assertDisplays("8x", "");
    }

    @Test
    public void oneKeyOpensAndClosesGroups() {
        // The one key opens "((", closes both after 2, opens after +, closes after 3; after a
        // digit with nothing open it adds "x(".
        press("() () 2 () () + () 3 ()");
        assertDisplays("((2))+(3)", "");
        press("C 4 ()");
        assertDisplays("4x(", "");
    }

    @Test
    public void plusMinusTogglesTheWholeExpressionAndAResult() {
        press("3 + 4 +/-");
        assertDisplays("-3+4", "");
        press("+/-");
        assertDisplays("3+4", "");
        press("= +/-");
        assertDisplays("-7", "");
    }

    @Test
    public void clearEmptiesDisplaysAndState() {
        press("5 x 5 = C");
        assertDisplays("", "");
        // C also resets the open-group count, so () after 2 opens a group instead of closing one.
        press("() 1 C 2 ()");
        assertDisplays("2x(", "");
    }

    @Test
    public void equalsShowsTheRoundedResult() {
        press("2 x () 1 + 1 () =");
        assertDisplays("2x(1+1)", "4");
        press("C 2 / 3 =");
        // Results are rounded to eight decimals: 2/3 shows 0.66666667.
        assertDisplays("2/3", "0.66666667");
    }

    @Test
    public void equalsAgainRepeatsTheLastOperation() {
        press("2 + 3 = =");
        // The second = reapplies "+3" to the result 5, rewriting input to "5+3" and giving 8.
        assertDisplays("5+3", "8");
    }

    @Test
    public void equalsErrors() {
        press("=");
        assertDisplays("", "");
        assertEquals(0, ShadowToast.shownToastCount());
        press("() 2 + =");
        assertDisplays("(2+", "");
        assertToast(R.string.checkFormat);
        press("C 1 / 0 =");
        assertDisplays("1/0", "");
        assertToast(R.string.checkInfinity);
        press("+/- =");
        assertDisplays("-1/0", "");
        assertToast(R.string.checkInfinity);
        // After "(2+3)" = 5, pressing = again reduces input to "5"; the total of 3 toasts shows C
        // and successful = raise none.
        press("C () 2 + 3 () = =");
        assertDisplays("5", "5");
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void rotationKeepsDisplaysAndTheShownResult() {
        press("2 + 3 =");
        // Displays and the last operation survive recreation, so = still repeats +3.
        activity = controller.recreate().get();
        assertDisplays("2+3", "5");
        press("=");
        assertDisplays("5+3", "8");
        press("+");
        assertDisplays("8+", "");
        press("C () 2 . 5");
        // Recreating mid-number keeps the dot and the open group: "." is refused and () closes
        // "(2.5".
        activity = controller.recreate().get();
        press(". ()");
        assertDisplays("(2.5)", "");
    }

    @Test
    public void longTextShrinks() {
        assertEquals(68f, size(R.id.input), 0.01f);
        assertEquals(102f, size(R.id.output), 0.01f);
        // The 11-character input keeps 68px while the result 9999800001 drops output to 68; the
        // 15-character input then drops to 48.
        press("9 9 9 9 9 x 9 9 9 9 9 =");
        assertEquals(68f, size(R.id.input), 0.01f);
        assertEquals(68f, size(R.id.output), 0.01f);
        press("C 1 2 3 4 5 6 7 8 + 1 2 3 4 5 6");
        assertEquals(48f, size(R.id.input), 0.01f);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletLimits() {
        // With sw600dp the same kinds of input stay at full size until longer expressions, as
        // below, shrink them.
        press("1 2 3 4 5 6 7 8 9 0 x 1 2 3 4 5 6 7 8 9 0 =");
        assertEquals(68f, size(R.id.input), 0.01f);
        assertEquals(102f, size(R.id.output), 0.01f);
        press("x 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 =");
        assertEquals(48f, size(R.id.input), 0.01f);
        assertEquals(68f, size(R.id.output), 0.01f);
    }
}
