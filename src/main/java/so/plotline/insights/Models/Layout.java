/*
 * Parses a layout node, and recursively its child layouts, from JSON into a tree with styles, an
 * optional action and optional video, carousel, grid and floater settings. isValid becomes true
 * only after every required key is read, every child is valid and the styles are valid. Any
 * failure leaves it false. Keys that are optional, or that are never reached, keep the defaults
 * from the field initializers.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Layout {
    public Boolean isValid = false;
    public Integer offsetX = 0;
    public Integer offsetY = 0;
    public int[] margin = new int[4];
    public int[] padding = new int[4];
    public Integer width = 0;
    public Integer height = 0;
    public Integer landscapeWidth = 400;
    public String alignX = "";
    public String alignY = "";
    public String layoutDirection = "";
    public String value = "";
    public String layoutType = "";
    public Styles styles = new Styles();
    public Integer layoutWeight = 1;
    public List<Layout> children = new ArrayList<>();
    public Action onAction = new Action();

    public PlayerSettings videoSettings = new PlayerSettings();
    public CarouselSettings carouselSettings = new CarouselSettings();
    public GridSettings gridSettings = new GridSettings();
    public CloseButtonConfig floaterSettings = new CloseButtonConfig();

    public Layout(JSONObject layoutData) {
        try {
            offsetX = layoutData.getInt("offsetX");
            offsetY = layoutData.getInt("offsetY");

            JSONArray margins = layoutData.getJSONArray("margin");
            margin = new int[4];
            // Entries are copied by position into four slots, so a shorter array leaves the
            // trailing slots at 0.
            for (int i=0; i<margins.length(); i++)
                margin[i] = margins.getInt(i);

            JSONArray paddings = layoutData.getJSONArray("padding");
            padding = new int[4];
            for (int i=0; i<paddings.length(); i++)
                padding[i] = paddings.getInt(i);

            width = layoutData.getInt("width");
            height = layoutData.getInt("height");
            // landscapeWidth is optional and otherwise stays 400.
            if (layoutData.has("landscapeWidth")) {
                landscapeWidth = layoutData.getInt("landscapeWidth");
            }
            alignX = layoutData.getString("alignX");
            alignY = layoutData.getString("alignY");
            layoutDirection = layoutData.getString("layoutDirection");
            value = layoutData.getString("value");
            layoutType = layoutData.getString("layoutType");
            layoutWeight = layoutData.getInt("layoutWeight");
            // Required and fetched here, although the children themselves are parsed after
            // onAction.
            JSONArray childLayouts = layoutData.getJSONArray("layouts");

            try {
                // A broken onAction is ignored and keeps the empty default Action without
                // invalidating the layout.
                if (layoutData.has("onAction"))
                    onAction = new Action(layoutData.getJSONObject("onAction"));
            } catch (JSONException ignore) {}

            children.clear();
            Layout childLayout;
            for (int i=0; i<childLayouts.length(); i++) {
                childLayout = new Layout(childLayouts.getJSONObject(i));
                // One invalid child invalidates this node and stops parsing, leaving children
                // partly filled and the styles and settings at their defaults.
                if (!childLayout.isValid) {
                    isValid = false;
                    return;
                }
                children.add(childLayout);
            }

            // Styles are checked only after all children have parsed.
            styles = new Styles(layoutData.getJSONObject("styles"));
            if (!styles.isValid) {
                isValid = false;
                return;
            }

            // Each settings block is optional; an absent one keeps its default instance.
            if (layoutData.has("videoSettings"))
                videoSettings = new PlayerSettings(layoutData.getJSONObject("videoSettings"));
            if (layoutData.has("carouselSettings"))
                carouselSettings = new CarouselSettings(layoutData.getJSONObject("carouselSettings"));
            if (layoutData.has("gridSettings"))
                gridSettings = new GridSettings(layoutData.getJSONObject("gridSettings"));
            if (layoutData.has("floaterSettings"))
                floaterSettings = new CloseButtonConfig(layoutData.getJSONObject("floaterSettings"));

            isValid = true;
        } catch (JSONException e) {
            isValid = false;
            e.printStackTrace();
        }
    }

    public Layout() {}
}
