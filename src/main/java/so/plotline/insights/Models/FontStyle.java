/*
 * Copies the font fields out of a Styles object and reports whether they are usable; a null Styles
 * leaves every field null.
 */
package so.plotline.insights.Models;

import java.util.List;

public class FontStyle {
    public String fontFamily;
    public List<String> textDecorations;
    public Integer fontWeight;
    public String fontUrl;

    public FontStyle(Styles styles) {
        if (styles == null) return;
        fontFamily = styles.fontFamily;
        textDecorations = styles.textDecorations;
        fontWeight = styles.fontWeight;
        fontUrl = styles.fontUrl;
    }

    public boolean isValid() {
        if (fontFamily == null || textDecorations == null || fontWeight == null || fontUrl == null) {
            return false;
        }
        // All four fields must be non-null, and fontFamily and fontUrl may not both be empty; e.g.
        // an empty family with a URL passes.
        if (fontFamily.equals("") && fontUrl.equals("")) {
            return false;
        }
        return true;
    }
}
