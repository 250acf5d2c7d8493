/*
 * Parses story slides from JSON, keeping a slide only when its slideId, duration, slideType and
 * backgroundUrl all read.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Slide {
    public Boolean isValid = false;
    public String slideId;
    public Integer duration;
    public String slideType;
    public String backgroundUrl;
    public Layout overlayLayout = new Layout();

    public Slide(JSONObject slideData) {
        try {
            slideId = slideData.getString("slideId");
            duration = slideData.getInt("duration");
            slideType = slideData.getString("slideType");
            backgroundUrl = slideData.getString("backgroundUrl");
            // isValid is set before the overlay is parsed, so a missing overlay key keeps the
            // default empty Layout and an invalid overlay Layout still leaves the slide valid.
            isValid = true;
            overlayLayout = new Layout(slideData.getJSONObject("overlayLayout"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps input order and drops invalid slides and entries that are not objects.
     */
    public static List<Slide> parseSlides(JSONArray slidesData) {
        List<Slide> slides = new ArrayList<>();
        for (int i=0; i<slidesData.length(); i++) {
            try {
                JSONObject slideData = slidesData.getJSONObject(i);
                Slide slide = new Slide(slideData);
                if (slide.isValid) slides.add(slide);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return slides;
    }
}
