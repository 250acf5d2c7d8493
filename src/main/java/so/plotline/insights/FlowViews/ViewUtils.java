package so.plotline.insights.FlowViews;

import android.content.res.Resources;

public class ViewUtils {
    // px to dp, the inverse of ImageLoader.dpToPx
    public static float pxToDp(float px) {
        // For example, 300px at density 2 gives 150dp; like dpToPx, it uses the system density.
        return px / Resources.getSystem().getDisplayMetrics().density;
    }
}
