/*
 * Builds TextWatchers that reformat an EditText after every change. The text is stripped to
 * letters and digits, a mask is chosen by how many there are, and the chosen mask is applied
 * again. Each watcher is tied to one EditText, and the caller must still add it with
 * addTextChangedListener.
 */
package quarirel.commons.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Input masks for EditText. In a mask each '#' takes one typed letter or digit, and every other
 * character is put in by the mask itself, only once a typed character follows it (so deleting
 * works). Characters beyond the mask are dropped.
 */
public class Mask {

    public static TextWatcher insert(String mask, EditText et) {
        return new MaskWatcher(new String[]{mask}, false, et);
    }

    /**
     * The short mask is used while the typed characters fit in it, then the long one, e.g.
     * "(##) ####-####" up to 10 digits and "(##) #####-####" for 11.
     */
    public static TextWatcher insert(String maskShort, String maskLong, EditText et) {
        return new MaskWatcher(new String[]{maskShort, maskLong}, false, et);
    }

    /**
     * The masks should be ordered by number of slots: the first one that fits is used, and the
     * last is the fallback.
     */
    public static TextWatcher insert(String mask1, String mask2, String mask3, EditText et) {
        return new MaskWatcher(new String[]{mask1, mask2, mask3}, false, et);
    }

    /**
     * Same as insert(mask, et) for vehicle plates: letters are shown upper case.
     */
    public static TextWatcher insertPlate2(String mask, EditText et) {
        return new MaskWatcher(new String[]{mask}, true, et);
    }

    /**
     * Only the letters and digits of the text.
     */
    private static String unmask(String text) {
        // Drops every mask character, so formatted text unmasks back to the raw input: "(11)
        // 9876-5432" gives "1198765432".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The number of '#' positions, which is how many typed characters the mask can hold.
     */
    private static int slots(String mask) {
        int n = 0;
        for (int i = 0; i < mask.length(); i++) {
            if (mask.charAt(i) == '#') {
                n++;
            }
        }
        return n;
    }

    private static String apply(String mask, String typed) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        // Stops as soon as the typed characters run out, so no literal is added after the last
        // typed one. With mask "(##) ####-####", "119" gives "(11) 9" and "11" gives "(11". Typed
        // characters beyond the mask's slots are dropped, because the loop also ends with the
        // mask.
        for (int m = 0; m < mask.length() && i < typed.length(); m++) {
            char c = mask.charAt(m);
            if (c == '#') {
                sb.append(typed.charAt(i++));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static class MaskWatcher implements TextWatcher {
        private final String[] masks;
        private final boolean upperCase;
        private final EditText et;
        /**
         * True while this watcher writes its own result. The afterTextChanged call that setText
         * triggers then returns at once instead of recursing.
         */
        private boolean updating;

        MaskWatcher(String[] masks, boolean upperCase, EditText et) {
            this.masks = masks;
            this.upperCase = upperCase;
            this.et = et;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (updating) {
                return;
            }
            // Working from the whole text rather than the edited range sends pasting, inserting
            // and deleting through the same path.
            String typed = unmask(s.toString());
            if (upperCase) {
                typed = typed.toUpperCase();
            }
            // The first mask with room for every typed character, else the last (longest) one.
            String mask = masks[masks.length - 1];
            // Ten typed digits fit "(##) ####-####", which has 10 slots; eleven fall through to
            // the last mask.
            for (String m : masks) {
                if (typed.length() <= slots(m)) {
                    mask = m;
                    break;
                }
            }
            String masked = apply(mask, typed);
            // When the text is already in shape, nothing is rewritten and the cursor stays where
            // the user put it. This check is also what ends the cycle after a rewrite.
            if (masked.equals(s.toString())) {
                return;
            }
            updating = true;
            et.setText(masked);
            // A maxLength filter may have cut the text, so the cursor goes to the end of what is shown.
            et.setSelection(et.getText().length());
            updating = false;
        }
    }
}
