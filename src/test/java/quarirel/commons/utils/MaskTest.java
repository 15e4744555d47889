/*
 * Checks the formatting that Mask's text watchers apply to an EditText as characters arrive, plus
 * one currency case. Each test attaches a watcher built from one, two or three patterns. Text is
 * entered through type, which inserts one character at a time at the cursor, so the watcher reacts
 * to every keystroke as it would to a keyboard.
 */
package quarirel.commons.utils;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Masks on a real EditText, text typed one key at a time. */
@RunWith(RobolectricTestRunner.class)
public class MaskTest {

    /**
     * A new field per test, so a watcher added by one test never acts on another test's text.
     */
    private EditText et;

    @Before
    public void setUp() {
        et = new EditText(RuntimeEnvironment.getApplication());
    }

    private void type(String keys) {
        // Inserting at getSelectionEnd puts each character after the cursor, which the watcher may
        // have moved past a separator it inserted.
        for (char c : keys.toCharArray()) {
            et.getText().insert(et.getSelectionEnd(), String.valueOf(c));
        }
    }

    @Test
    public void oneMask_insertsSeparatorsAndStopsAtItsEnd() {
        et.addTextChangedListener(Mask.insert("###.###.###-##", et));
        // Twelve digits meet eleven placeholders, so the twelfth digit, 1, is dropped and the text
        // stops at 123.456.789-09.
        type("123456789091");
        assertEquals("123.456.789-09", et.getText().toString());
    }

    @Test
    public void oneMask_deletingLeavesNoDanglingSeparator() {
        et.addTextChangedListener(Mask.insert("#####-###", et));
        type("13015");
        type("9");
        // Typing 130159 gives 13015-9; removing the 9 must also drop the hyphen, which leaves
        // 13015.
        et.getText().delete(et.length() - 1, et.length());
        assertEquals("13015", et.getText().toString());
    }

    @Test
    public void twoMasks_switchByNumberOfDigits() {
        et.addTextChangedListener(Mask.insert("(##) ####-####", "(##) #####-####", et));
        // Ten digits fit the first pattern; the eleventh switches the text to the second pattern.
        type("1934567890");
        assertEquals("(19) 3456-7890", et.getText().toString());
        type("1");
        assertEquals("(19) 34567-8901", et.getText().toString());
    }

    @Test
    public void threeMasks_tare() {
        et.addTextChangedListener(Mask.insert("###", "#.###", "##.###", et));
        type("150");
        assertEquals("150", et.getText().toString());
        // Five digits in all, 15000, select the ##.### pattern.
        type("00");
        assertEquals("15.000", et.getText().toString());
    }

    @Test
    public void plate_upperCasesLetters() {
        et.addTextChangedListener(Mask.insertPlate2("###-####", et));
        type("abc1234");
        assertEquals("ABC-1234", et.getText().toString());
    }

    @Test
    public void chassis_acceptsLetters() {
        et.addTextChangedListener(Mask.insert("#################", et));
        type("9BWZZZ377VT004251");
        assertEquals("9BWZZZ377VT004251", et.getText().toString());
    }

    @Test
    public void currency_keepsTheLeadingZero() {
        // The text the offer screens show after "R$ " (coupon, trip cost).
        assertEquals("0,50", CurrencyUtils.getCurrencyStringFormatted(0.5, 2));
        // The decimal separator is a comma, and a value under 1 keeps its 0 before the comma.
        assertEquals("12,30", CurrencyUtils.getCurrencyStringFormatted(12.3, 2));
    }
}
