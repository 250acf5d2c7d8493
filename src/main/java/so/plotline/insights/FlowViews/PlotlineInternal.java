/*
 * A lazily created singleton that gives the flow code two helpers: one draws the activity window
 * into a bitmap, the other locates host elements on screen. Element lookup branches on the
 * framework Plotline reports: for NATIVE it walks the view tree by resource id name, for any other
 * value it reads the rectangles the host has reported for each page and element id. Every handler
 * takes a listener but calls it before returning, on the caller's thread.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.FlowManager;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;

public class PlotlineInternal {
    public interface ScreenshotListener {
        void onScreenshotReady(Bitmap bitmap);
    }

    /**
     * Created on the first getInstance call; both handlers live as long as it does.
     */
    public static PlotlineInternal instance;

    public ElementHandler elementHandler = new ElementHandler();
    public ScreenshotHandler screenshotHandler = new ScreenshotHandler();

    public static PlotlineInternal getInstance() {
        if (instance == null) {
            instance = new PlotlineInternal();
        }
        return instance;
    }

    public ElementHandler getElementHandler() {
        return elementHandler;
    }

    public ScreenshotHandler getScreenshotHandler() {
        return screenshotHandler;
    }

    public static class ScreenshotHandler {
        // draws the activity's window into a bitmap
        public void onScreenshot(Activity activity, ScreenshotListener listener) {
            View root = activity.getWindow().getDecorView();
            // Uses the decor view's current size, so the window must already be laid out; a zero
            // width or height makes createBitmap throw IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            listener.onScreenshotReady(bitmap);
        }
    }

    // finds the host's elements: android views, or for other frameworks the coordinates the host reports
    public static class ElementHandler {
        public boolean isNative() {
            // Any framework string other than NATIVE takes the reported-coordinates path.
            return Plotline.getInstance().getFramework().equals("NATIVE");
        }

        // the element's position now, null when it is not on screen
        public ViewPosition findPosition(Activity activity, String clientFragmentId, String clientElementId) {
            if (!isNative()) {
                // Reported rectangles are keyed by current page and element id; the fragment id
                // plays no part, and the Long of the pair is not read.
                Pair<RectF, Long> coordinates = Plotline.getInstance().getComposeCoordinates().get(new Pair<>(Plotline.getInstance().getCurrentPage(), clientElementId));
                return coordinates == null ? null : new ViewPosition(coordinates.first);
            }
            View view = FlowManager.findElement(activity, clientFragmentId, clientElementId);
            // A view that is absent, hidden anywhere up its tree or not yet measured counts as off
            // screen.
            if (view == null || !view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) return null;
            return new ViewPosition(boundsOf(view));
        }

        public static RectF boundsOf(View view) {
            int[] location = new int[2];
            // Window coordinates, e.g. a 200x80 view at (40, 600) yields RectF(40, 600, 240, 680).
            view.getLocationInWindow(location);
            return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        }

        public void getViewPosition(Activity activity, String clientFragmentId, String clientElementId, PlotlineViewPositionCompleteListener listener) {
            listener.onViewReady(findPosition(activity, clientFragmentId, clientElementId));
        }

        public void areViewsPresent(Activity activity, List<ElementSearchObject> searchObjects, PlotlineViewsPresenceListener listener) {
            List<ElementSearchObject> present = new ArrayList<>();
            View window = activity.getWindow().getDecorView();
            for (ElementSearchObject search : searchObjects) {
                ViewPosition position = findPosition(activity, search.clientFragmentId, search.clientElementId);
                if (position == null) continue;
                // The visible area starts as the whole decor view and is rebuilt for each element,
                // since each carries its own margins.
                RectF area = new RectF(0, 0, window.getWidth(), window.getHeight());
                JSONArray margins = search.marginFilter;
                if (margins != null && margins.length() == 4) {
                    // Margins are dp in [top, right, bottom, left] order and shrink each side,
                    // e.g. [100, 0, 50, 0] at density 2 on a 1080x2340 window leaves (0, 200,
                    // 1080, 2240); any other array length leaves the area whole.
                    area.set(area.left + ImageLoader.dpToPx(margins.optInt(3)), area.top + ImageLoader.dpToPx(margins.optInt(0)),
                            area.right - ImageLoader.dpToPx(margins.optInt(1)), area.bottom - ImageLoader.dpToPx(margins.optInt(2)));
                }
                // Any overlap of positive size counts as present, so a partly visible element
                // qualifies; the list keeps the input order.
                if (RectF.intersects(area, position.rect)) present.add(search);
            }
            listener.onViewsPresent(present);
        }

        // every element of the screen with its bounds, for the page registration
        public void getAllElements(Activity activity, PlotlineScreenshotPositionsCompleteListener listener) {
            JSONArray positions = new JSONArray();
            if (!isNative()) {
                for (Map.Entry<Pair<String, String>, Pair<RectF, Long>> entry : Plotline.getInstance().getComposeCoordinates().entrySet()) {
                    // Only elements reported for the current page are sent, each with an empty
                    // fragment id; an element counts as a widget when the host listed its id among
                    // its widgets.
                    if (!entry.getKey().first.equals(Plotline.getInstance().getCurrentPage())) continue;
                    String ref = entry.getKey().second;
                    putElement(positions, ref, "", entry.getValue().first, Plotline.getInstance().getComposeWidgets().contains(ref));
                }
            } else {
                // the root views of the visible fragments name the fragment of the views below them
                Map<View, String> fragmentViews = new HashMap<>();
                if (Plotline.getInstance().getCurrentFragments() != null) {
                    for (Fragment fragment : Plotline.getInstance().getCurrentFragments()) {
                        if (fragment.getView() != null) fragmentViews.put(fragment.getView(), fragment.getClass().getSimpleName());
                        if (fragment instanceof NavHostFragment) {
                            // For a nav host the shown destination's root is mapped too; being
                            // deeper, it overrides the host's name for the views below it.
                            Fragment primary = fragment.getChildFragmentManager().getPrimaryNavigationFragment();
                            if (primary != null && primary.getView() != null) fragmentViews.put(primary.getView(), primary.getClass().getSimpleName());
                        }
                    }
                }
                // The walk starts at the activity's content view with no fragment.
                collectElements(activity.findViewById(android.R.id.content), "", fragmentViews, positions);
            }
            listener.onPositionsReady(positions);
        }

        public void collectElements(View view, String fragmentId, Map<View, String> fragmentViews, JSONArray positions) {
            // A hidden view prunes its whole subtree.
            if (view == null || !view.isShown()) return;
            // The fragment id is passed down by value, so a fragment root relabels only itself and
            // its descendants.
            if (fragmentViews.containsKey(view)) fragmentId = fragmentViews.get(view);
            // Views without an id or with zero size are not recorded, but their children are still
            // walked.
            if (view.getId() != View.NO_ID && view.getWidth() > 0 && view.getHeight() > 0) {
                try {
                    String name = view.getResources().getResourceEntryName(view.getId());
                    putElement(positions, name, fragmentId, boundsOf(view), view instanceof PlotlineWidget);
                } catch (Exception ignored) {
                    // generated ids have no name
                }
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collectElements(((ViewGroup) view).getChildAt(i), fragmentId, fragmentViews, positions);
                }
            }
        }

        /**
         * Bounds are truncated to whole pixels, e.g. RectF(10.7, 20.2, 110.9, 70.5) gives x 10, y
         * 20, width 100, height 50; on a JSON error only this element is skipped.
         */
        public static void putElement(JSONArray positions, String clientElementId, String clientFragmentId, RectF bounds, boolean isWidget) {
            try {
                positions.put(new JSONObject()
                        .put("clientElementId", clientElementId)
                        .put("clientFragmentId", clientFragmentId)
                        .put("x", (int) bounds.left)
                        .put("y", (int) bounds.top)
                        .put("width", (int) bounds.width())
                        .put("height", (int) bounds.height())
                        .put("isWidget", isWidget));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
