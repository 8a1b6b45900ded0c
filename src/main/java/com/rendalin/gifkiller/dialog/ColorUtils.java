/*
 * Holds a fixed color palette read by index, an alpha-aware color blend, and factories for the
 * drawables used as backgrounds. The factories make plain or rounded fills with an optional
 * stroke, and pressed/normal selectors built on createSelector. The corner-radius helpers build
 * the eight-value arrays that GradientDrawable takes, which selectorDrawable passes straight
 * through.
 */
package com.rendalin.gifkiller.dialog;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class ColorUtils {

    /**
     * 主题色板, by index: 8 panel, 9 panel text, 10 primary, 11 input text, 12 hint,
     * 13 dialog panel, 14 dialog text, 30 title, 31 tag. Unused slots are transparent.
     */
    private static final int[] PALETTE = new int[32];

    static {
        PALETTE[8] = 0xFFFAFAFA;
        PALETTE[9] = 0xFF1E88E5;
        PALETTE[10] = 0xFF1E88E5;
        PALETTE[11] = 0xFF212121;
        PALETTE[12] = 0xFF9E9E9E;
        PALETTE[13] = 0xFFFFFFFF;
        PALETTE[14] = 0xFF424242;
        PALETTE[30] = 0xFF212121;
        PALETTE[31] = 0xFF616161;
    }

    public static int getThemeColor(int index) {
        // There is no bounds check: an index outside 0 to 31 throws
        // ArrayIndexOutOfBoundsException, and an unassigned slot in range returns 0.
        return PALETTE[index];
    }

    public static class ColorBlender {
        /**
         * Paints overlay over base (source over), alpha included.
         */
        public static int blend(int overlay, int base) {
            float overlayAlpha = Color.alpha(overlay) / 255f;
            // The base shows only through the part the overlay leaves uncovered, so its weight is
            // scaled by 1 minus the overlay's alpha.
            float baseAlpha = Color.alpha(base) / 255f * (1 - overlayAlpha);
            float a = overlayAlpha + baseAlpha;
            // When both colors are fully transparent the divisions below would divide by zero, so
            // that case returns transparent directly.
            if (a == 0) {
                return Color.TRANSPARENT;
            }
            // Each channel is the alpha-weighted mean of the two colors; e.g. 0x80FFFFFF over
            // opaque black gives weights of about 0.502 and 0.498 and a = 1, so red = round(128.0)
            // = 128 and the result is 0xFF808080.
            int r = Math.round((Color.red(overlay) * overlayAlpha + Color.red(base) * baseAlpha) / a);
            int g = Math.round((Color.green(overlay) * overlayAlpha + Color.green(base) * baseAlpha) / a);
            int b = Math.round((Color.blue(overlay) * overlayAlpha + Color.blue(base) * baseAlpha) / a);
            return Color.argb(Math.round(a * 255), r, g, b);
        }
    }

    public static int dp2px(int dp) {
        // Uses the system resources' density rather than a Context's, so it can be called without
        // one; adding 0.5 rounds to the nearest pixel.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static Drawable createBackground(int pressedColor, int normalColor) {
        return createSelector(new ColorDrawable(pressedColor), new ColorDrawable(normalColor));
    }

    public static Drawable roundRectDrawable(int strokeWidth, float radius, int strokeColor, int fillColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        drawable.setColor(fillColor);
        // A width of 0 or less leaves the shape as a fill only, and strokeColor is then ignored.
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    public static Drawable createDrawable(int color, int radius) {
        // Passes a stroke width of 0, so the shape is a rounded fill with no stroke.
        return roundRectDrawable(0, radius, 0, color);
    }

    public static Drawable createStrokeDrawable(int strokeWidth, float radius, int strokeColor, int fillColor) {
        return roundRectDrawable(strokeWidth, radius, strokeColor, fillColor);
    }

    /**
     * The first drawable shows while pressed, the second otherwise.
     */
    public static Drawable createSelector(Drawable pressed, Drawable normal) {
        StateListDrawable selector = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, and the empty set matches every
        // state, so the pressed entry must be added first.
        selector.addState(new int[]{android.R.attr.state_pressed}, pressed);
        selector.addState(new int[]{}, normal);
        return selector;
    }

    public static Drawable selectorDrawable(int pressedColor, int normalColor, float[] radii) {
        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(pressedColor);
        pressed.setCornerRadii(radii);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(normalColor);
        normal.setCornerRadii(radii);
        return createSelector(pressed, normal);
    }

    public static float[] cornerRadii(float r) {
        // GradientDrawable reads these as x/y radius pairs for the top-left, top-right,
        // bottom-right and bottom-left corners, in that order.
        return new float[]{r, r, r, r, r, r, r, r};
    }

    public static float[] topCornerRadii(float r) {
        // The first four values cover the top-left and top-right corners; the bottom corners stay
        // square.
        return new float[]{r, r, r, r, 0, 0, 0, 0};
    }

    public static float[] bottomCornerRadii(float r) {
        // Only the bottom-right and bottom-left corners are rounded.
        return new float[]{0, 0, 0, 0, r, r, r, r};
    }
}
