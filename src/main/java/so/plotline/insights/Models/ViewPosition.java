package so.plotline.insights.Models;

import android.graphics.RectF;

import so.plotline.insights.FlowViews.ImageLoader;

public class ViewPosition {
    // where the element is, in window pixels
    public RectF rect;

    public ViewPosition(RectF rect) {
        this.rect = rect;
    }

    // the element's bounds moved by the step's offset (in dp)
    public RectF getBounds(int offsetX, int offsetY) {
        RectF bounds = new RectF(rect);
        // Only the offset is converted from dp. The rect is already in pixels and is copied, so it
        // stays unchanged.
        bounds.offset(ImageLoader.dpToPx(offsetX), ImageLoader.dpToPx(offsetY));
        return bounds;
    }
}
