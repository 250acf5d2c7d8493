/*
 * Visual style values for boxes and text, parsed from JSON, with isValid marking that every
 * required key was read.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Styles {
    public Boolean isValid = false;

    public String bgColor = "";
    public Integer borderSize = 0;
    public String borderColor = "";
    public Integer borderRadius = 0;

    public Integer fontSize = 0;
    public String fontColor = "";
    public Float fontSpacing = 0f;
    public Integer fontWeight = 0;
    public Integer lineHeight = 0;
    public List<String> textDecorations = new ArrayList<>();
    public String fontFamily = "";
    public String fontUrl = "";

    public Styles(JSONObject style) {
        try {
            bgColor = style.getString("bgColor");
            borderSize = style.getInt("borderSize");
            borderColor = style.getString("borderColor");
            borderRadius = style.getInt("borderRadius");
            fontSize = style.getInt("fontSize");
            fontColor = style.getString("fontColor");
            // Read as a double and narrowed to float.
            fontSpacing = (float) style.getDouble("fontSpacing");
            fontWeight = style.getInt("fontWeight");
            lineHeight = style.getInt("lineHeight");

            // Decorations are kept as strings in their JSON order.
            JSONArray textDecoration = style.getJSONArray("textDecoration");
            textDecorations = new ArrayList<>();
            for (int i=0; i<textDecoration.length(); i++)
                textDecorations.add(textDecoration.getString(i));

            fontFamily = style.getString("fontFamily");

            // Set before the optional fontURL read; note the JSON key is fontURL while the field
            // is fontUrl, and an exception there resets isValid in the catch.
            isValid = true;

            if (style.has("fontURL")) {
                fontUrl = style.getString("fontURL");
            }
        } catch (JSONException e) {
            isValid = false;
            e.printStackTrace();
        }
    }

    /**
     * Gives zeros, empty strings, an empty decoration list and isValid false, which Layout and
     * ThumbnailSettings use as default instances.
     */
    public Styles() {}
}
