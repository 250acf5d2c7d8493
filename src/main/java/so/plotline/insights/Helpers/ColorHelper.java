/*
 * Holds colour overrides keyed by the names below and builds tinted or bordered drawables and
 * widget tints. apply parses a JSON object of colour strings into the colors map, skipping any
 * string Color.parseColor rejects; getColor reads that map from Plotline's shared instance and
 * falls back to a colour resource. The drawable helpers mutate before changing, so other uses of
 * the same resource drawable are left untouched.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.CompoundButtonCompat;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import so.plotline.insights.FlowViews.ImageLoader;
import so.plotline.insights.Plotline;

public class ColorHelper {
    // keys of the product colours (Plotline.setColor and the init answer's productColors)
    public static final String backgroundKey = "background";
    public static final String titleKey = "title";
    public static final String descriptionKey = "description";
    public static final String progressValueKey = "progressValue";
    public static final String progressBackgroundKey = "progressBackground";
    public static final String optionTextKey = "optionText";
    public static final String optionBorderKey = "optionBorder";
    public static final String optionBackgroundKey = "optionBackground";
    public static final String buttonTextKey = "buttonText";
    public static final String buttonBackgroundKey = "buttonBackground";

    /**
     * Parsed ARGB ints; a later apply overwrites keys but never removes ones absent from the new
     * JSON.
     */
    public Map<String, Integer> colors = new HashMap<>();

    // keeps each valid colour of the json under its key
    public void apply(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns non-string values into text, e.g. a number becomes digits without #,
            // which parseColor rejects, so the key is skipped.
            String value = json.optString(key);
            if (isValidColor(value)) colors.put(key, Color.parseColor(value));
        }
    }

    // the colour set for the key, else the colour resource
    public static int getColor(Context context, String key, int defaultRes) {
        // Reads the map held by Plotline's instance, not that of any other ColorHelper.
        Integer color = Plotline.getInstance().colorHelper.colors.get(key);
        return color != null ? color : ContextCompat.getColor(context, defaultRes);
    }

    public static boolean isValidColor(String color) {
        if (color == null || color.isEmpty()) return false;
        // Valid means Color.parseColor accepts it: #RRGGBB, #AARRGGBB or a named colour such as
        // red.
        try {
            Color.parseColor(color);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static int toColorInt(String color) {
        // Throws for any string isValidColor rejects, so check first.
        return Color.parseColor(color);
    }

    public static Drawable getTintedDrawable(Context context, int drawableRes, int color) {
        // mutate gives this drawable its own state so the tint does not reach other uses of the
        // resource; wrap makes tinting work on older versions.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    // a <shape> drawable with the given stroke (dp) and fill
    public static Drawable getBorderedDrawable(Context context, int drawableRes, int borderColor, int borderWidth, int backgroundColor) {
        // The resource must be a shape (GradientDrawable), or the cast throws.
        GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(context, drawableRes).mutate();
        // Border width is dp, e.g. 2 dp at density 3 gives a 6 px stroke.
        drawable.setStroke((int) ImageLoader.dpToPx(borderWidth), borderColor);
        drawable.setColor(backgroundColor);
        return drawable;
    }

    public static Drawable getOutlinedDrawable(Context context, int drawableRes, int borderColor, int borderWidth) {
        return getBorderedDrawable(context, drawableRes, borderColor, borderWidth, Color.TRANSPARENT);
    }

    public static Drawable getRoundedDrawable(Context context, int drawableRes, int radius, int backgroundColor, int borderWidth, int borderColor) {
        GradientDrawable drawable = (GradientDrawable) getBorderedDrawable(context, drawableRes, borderColor, borderWidth, backgroundColor);
        // Radius is dp too, e.g. 8 dp at density 2.5 gives 20 px corners.
        drawable.setCornerRadius(ImageLoader.dpToPx(radius));
        return drawable;
    }

    public static void setProgressColor(ProgressBar progressBar, int color) {
        progressBar.setProgressTintList(ColorStateList.valueOf(color));
    }

    public static void setProgressBackgroundColor(ProgressBar progressBar, int color) {
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(color));
    }

    public static void tintCheckBox(CheckBox checkBox, int color) {
        CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(color));
    }
}
