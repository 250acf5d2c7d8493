/*
 * Builds an Android view hierarchy from a step's tree of Layout nodes, and offers recursive scans
 * over the same tree. createStepView wraps the context in a theme and hands the root node to
 * buildStepView. That method switches on layoutType, recurses into children and returns null when
 * any node cannot be built, so one bad node drops the whole step. Shared helpers put dp sizes,
 * margins, padding, gravity and text styling onto each view, and click listeners forward step
 * actions to the FlowActionListener. The collect and find methods walk the tree depth-first to
 * gather media URLs, video nodes, font styles and template keys, or to locate a PipVideoView among
 * built views.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowManager.FlowActionListener;
import so.plotline.insights.FlowViews.Carousel.CarouselLayout;
import so.plotline.insights.FlowViews.WebView.PlotlineWebView;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.FontManager;
import so.plotline.insights.Models.FontStyle;
import so.plotline.insights.Models.GridSettings;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Models.Styles;
import so.plotline.insights.R;

/**
 * Stateless set of static methods; nothing is kept between calls, so each call builds fresh views.
 */
public class FlowViewFactory {

    /**
     * Entry point for a whole step. Every view below is created with the plotline_modal theme
     * wrapper, so theme attributes resolve from that style. The root is built as if its parent
     * were not a FrameLayout, so a root CONTAINER gets weighted LinearLayout params. Returns null
     * when buildStepView rejects any node.
     */
    public static View createStepView(Context context, Step step, FlowActionListener flowActionListener) {
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, R.style.plotline_modal);
        Layout layout = step.layout;
        return buildStepView(themeWrapper, layout, step, flowActionListener, false);
    }

    /**
     * Recursive builder. isParentFrameLayout matters only to CONTAINER, which then uses
     * FrameLayout params; VIDEO is the only caller that passes true. Unknown layoutType values,
     * and a null from any descendant, yield null, and each caller up the chain returns null in
     * turn instead of adding a partial tree. Margin and padding arrays are read as top, right,
     * bottom, left: index 3 goes to left, 0 to top, 1 to right and 2 to bottom.
     */
    public static View buildStepView(Context context, Layout layout, Step step, FlowActionListener flowActionListener, boolean isParentFrameLayout) {
        Styles styles = layout.styles;
        switch (layout.layoutType) {
            case "TEXT": {
                MaterialTextView textView = new MaterialTextView(context);
                // Weighted LinearLayout params are attached before applySize, because applySize
                // writes into the view's existing layout params.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, layout.layoutWeight);
                textView.setLayoutParams(params);

                applySize(textView, layout.width, layout.height);

                // A templated value that cannot be filled drops this TEXT node, and through the
                // null return its whole ancestor tree.
                String value = resolveTemplate(layout.value, step);
                if (value == null) {
                    return null;
                }
                applyTextStyles(context, layout, styles, textView, value);
                applyLayoutMargins(textView, params, layout);
                return textView;
            }
            case "BUTTON": {
                MaterialTextView textView = new MaterialTextView(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, layout.layoutWeight);
                textView.setLayoutParams(params);

                applySize(textView, layout.width, layout.height);

                String value = resolveTemplate(layout.value, step);
                if (value == null) {
                    return null;
                }

                applyTextStyles(context, layout, styles, textView, value);
                applyLayoutMargins(textView, params, layout);

                // Gravity is set on the same params object that is already attached, so the parent
                // LinearLayout still sees it.
                params.gravity = toGravity(layout.alignX);

                // Every button gets a click listener; without onAction it still reports a click
                // with null action fields. The trailing flags go in as needCloseButtonClick true
                // and isCloseBEAction false, matching the parameter names of the WEBVIEW
                // forwarding lambda.
                if (layout.onAction != null) {
                    textView.setOnClickListener(view -> {
                        if (flowActionListener != null) {
                            flowActionListener.handleAction(step.stepId, layout.onAction.action, layout.onAction.effect, layout.onAction.target, layout.onAction.platform, true, false);
                        }
                    });
                } else {
                    textView.setOnClickListener(view -> {
                        if (flowActionListener != null) {
                            flowActionListener.handleAction(step.stepId, null, null, null, null, true, false);
                        }
                    });
                }

                return textView;
            }
            case "IMAGE": {
                ImageView imageView = new ImageView(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, layout.layoutWeight);
                params.gravity = toGravity(layout.alignX);

                imageView.setLayoutParams(params);

                applyLayoutMargins(imageView, params, layout);

                int vw = layout.width;
                int vh = layout.height;

                // Zero means no size was given, and applySize then leaves that side at
                // WRAP_CONTENT. setAdjustViewBounds lets that side follow the drawable's aspect
                // ratio: width 200 with height 0 gives a 200dp-wide image whose height follows the
                // picture.
                boolean isVWUnspecified = vw == 0;
                boolean isVHUnspecified = vh == 0;

                applySize(imageView, vw, vh);

                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                if (isVWUnspecified || isVHUnspecified) {
                    imageView.setAdjustViewBounds(true);
                }

                if (ColorHelper.isValidColor(styles.bgColor)) {
                    imageView.setBackgroundColor(Color.parseColor(styles.bgColor));
                }

                ImageLoader.loadImage(layout.value, context, imageView);

                imageView.setOnClickListener(view -> {
                    if (flowActionListener != null) {
                        flowActionListener.handleAction(step.stepId, layout.onAction.action, layout.onAction.effect, layout.onAction.target, layout.onAction.platform, true, false);
                    }
                });
                return imageView;
            }
            case "SHAPEABLEIMAGE": {
                ShapeableImageView imageView = new ShapeableImageView(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, layout.layoutWeight);
                params.gravity = toGravity(layout.alignX);
                imageView.setLayoutParams(params);

                applyLayoutMargins(imageView, params, layout);

                applySize(imageView, layout.width, layout.height);

                // Corner rounding goes on the shape appearance model, with the dp radius converted
                // by dpToPx, so the image itself is clipped to the rounded shape.
                if (styles.borderRadius != null) {
                    imageView.setShapeAppearanceModel(imageView.getShapeAppearanceModel()
                            .withCornerSize(ImageLoader.dpToPx(styles.borderRadius)));
                }

                if (ColorHelper.isValidColor(styles.bgColor)) {
                    imageView.setBackgroundColor(Color.parseColor(styles.bgColor));
                }

                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                if (layout.width == 0 || layout.height == 0) {
                    imageView.setAdjustViewBounds(true);
                }

                ImageLoader.loadImage(layout.value, context, imageView);
                return imageView;
            }
            case "VIDEO": {
                // Video views are built only above API 23; at or below it the node returns null,
                // which removes the whole enclosing step.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    return null;
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, layout.layoutWeight);
                params.gravity = toGravity(layout.alignX);

                // A node flagged needsResize is rejected the same way, before any child is built.
                if (layout.videoSettings.needsResize) {
                    return null;
                }

                View firstChild = null;
                // Only the first child is built, as an overlay passed to PipVideoView; further
                // children are ignored. Passing true lets a CONTAINER child create FrameLayout
                // params.
                if (layout.children.size() > 0) {
                    firstChild = buildStepView(context, layout.children.get(0), step, flowActionListener, true);
                    if (firstChild == null) { // If any child has errors then give up
                        return null;
                    }
                    // The child's params are copied as MarginLayoutParams into FrameLayout params,
                    // so its size and margins carry over while gravity comes from the child's own
                    // alignX. Each branch that returns a view has set LinearLayout or FrameLayout
                    // params, both of them MarginLayoutParams, so the cast holds.
                    FrameLayout.LayoutParams childParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) firstChild.getLayoutParams());
                    childParams.gravity = toGravity(layout.children.get(0).alignX);
                    firstChild.setLayoutParams(childParams);
                }
                PipVideoView pipVideoView = new PipVideoView(context, layout, firstChild, step);
                pipVideoView.setLayoutParams(params);
                applyLayoutMargins(pipVideoView, params, layout);
                applySize(pipVideoView, layout.width, layout.height);
                return pipVideoView;
            }
            case "CONTAINER": {
                // Two layers. The outer MaterialCardView carries corner radius, stroke, margins
                // and the optional close button. The inner LinearLayout carries padding,
                // orientation, alignment, background color and the children. The card background
                // is transparent, so only the inner color shows.
                MaterialCardView cardView = new MaterialCardView(context);
                LinearLayout linearLayout = new LinearLayout(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ViewGroup.LayoutParams cardParams;
                // Inside a VIDEO overlay the card sits in a FrameLayout, so it gets FrameLayout
                // params without weight; elsewhere it gets weighted LinearLayout params.
                if (!isParentFrameLayout) {
                    cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, layout.layoutWeight);
                } else {
                    cardParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                linearLayout.setPadding(
                        (int) ImageLoader.dpToPx(layout.padding[3]),
                        (int) ImageLoader.dpToPx(layout.padding[0]),
                        (int) ImageLoader.dpToPx(layout.padding[1]),
                        (int) ImageLoader.dpToPx(layout.padding[2])
                );
                linearLayout.setLayoutParams(params);
                linearLayout.setOrientation(toOrientation(layout.layoutDirection));
                linearLayout.setGravity(toGravity(layout.alignX));

                for (Layout childLayout : layout.children) {
                    View childView = buildStepView(context, childLayout, step, flowActionListener, false);
                    if (childView == null) { // If any child has errors then give up
                        return null;
                    }

                    linearLayout.addView(childView);
                }

                // Explicit dp sizes go to the inner layout only, and the card copies just
                // MATCH_PARENT. Width 300 therefore gives a 300dp inner layout inside a
                // WRAP_CONTENT card.
                applySize(linearLayout, layout.width, layout.height);
                if (layout.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                    cardParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                if (layout.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    cardParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }

                if (ColorHelper.isValidColor(styles.bgColor)) {
                    linearLayout.setBackgroundColor(Color.parseColor(styles.bgColor));
                }

                cardView.setLayoutParams(cardParams);
                cardView.setCardBackgroundColor(context.getResources().getColor(android.R.color.transparent));

                // cardParams has the static type ViewGroup.LayoutParams, so this call picks the
                // margins-only overload. Padding is not repeated on the card, and when the params
                // are FrameLayout ones no margins are applied at all.
                applyLayoutMargins(cardView, cardParams, layout);

                cardView.addView(linearLayout);

                if (styles.borderRadius != null) {
                    cardView.setRadius(ImageLoader.dpToPx(styles.borderRadius));
                }
                if (styles.borderSize != null) {
                    cardView.setStrokeWidth((int) ImageLoader.dpToPx(styles.borderSize));
                }
                if (ColorHelper.isValidColor(styles.borderColor)) {
                    cardView.setStrokeColor(Color.parseColor(styles.borderColor));
                }

                // Elevation is zeroed on API 21 and above so the card draws no shadow.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cardView.setCardElevation(0);
                }

                // The close button is added only to the step's root container, matched by
                // reference identity with step.layout, never to nested containers.
                if (step != null && step.showCloseButton && (step.layout == layout)) {
                    ImageView iv = new ImageView(context);
                    iv.setImageResource(R.drawable.plotline_ic_close);
                    if (ColorHelper.isValidColor(step.closeButtonColor)) {
                        iv.setImageDrawable(ColorHelper.getTintedDrawable(context, R.drawable.plotline_ic_close, Color.parseColor(step.closeButtonColor)));
                    }

                    iv.setAdjustViewBounds(true);
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);

                    MaterialCardView closeButton = new MaterialCardView(context);
                    closeButton.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                    closeButton.setRadius(360);
                    // The button is a square of icon size plus padding on both sides:
                    // closeButtonSize 16 and closeButtonPadding 4 give 24dp, with the icon inset
                    // 4dp on each side. END gravity places it at the top end of the card, and
                    // since it is added after the content it draws above it.
                    FrameLayout.LayoutParams closeButtonParams = new FrameLayout.LayoutParams((int) ImageLoader.dpToPx(step.closeButtonSize + step.closeButtonPadding * 2), (int) ImageLoader.dpToPx(step.closeButtonSize + step.closeButtonPadding * 2));
                    closeButton.setContentPadding((int) ImageLoader.dpToPx(step.closeButtonPadding), (int) ImageLoader.dpToPx(step.closeButtonPadding), (int) ImageLoader.dpToPx(step.closeButtonPadding), (int) ImageLoader.dpToPx(step.closeButtonPadding));

                    closeButtonParams.gravity = Gravity.END;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        closeButton.setElevation(0);
                    }

                    closeButton.setLayoutParams(closeButtonParams);
                    closeButton.addView(iv);
                    // Close clicks report no action and set both trailing flags to true.
                    closeButton.setOnClickListener(view -> {
                        if (flowActionListener != null) {
                            flowActionListener.handleAction(step.stepId, null, null, null, null, true, true);
                        }
                    });
                    cardView.addView(closeButton);
                }
                // For WIDGET steps the whole card becomes clickable, but only when both action and
                // effect are non-empty. This call passes false for both trailing flags.
                if (step.stepType.equals("WIDGET") && !layout.onAction.action.isEmpty() && !layout.onAction.effect.isEmpty()) {
                    cardView.setOnClickListener(view -> {
                        if (flowActionListener != null) {
                            flowActionListener.handleAction(step.stepId, layout.onAction.action, layout.onAction.effect, layout.onAction.target, layout.onAction.platform, false, false);
                        }
                    });
                }
                return cardView;
            }
            case "CAROUSEL": {
                // All children are built before the carousel exists; one null child returns null
                // for the carousel and its ancestors.
                List<View> items = new ArrayList<>();
                int size = layout.children.size();
                for (int i = 0; i < size; i++) {
                    View childView = buildStepView(context, layout.children.get(i), step, flowActionListener, false);
                    if (childView == null) {
                        return null;
                    }
                    items.add(childView);
                }
                RelativeLayout container = new CarouselLayout(context, layout, items);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, layout.layoutWeight);
                container.setLayoutParams(params);
                applyLayoutMargins(container, params, layout);
                applySize(container, layout.width, layout.height);
                return container;
            }
            case "GRID": {
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                GridSettings gridSettings = layout.gridSettings;
                // The grid needs positive rows and columns and at least rows times columns
                // children; surplus children are never built. For example, 2 rows and 3 columns
                // need 6 children, and a seventh is ignored.
                if (gridSettings.rows <= 0 || gridSettings.columns <= 0 || layout.children.size() < gridSettings.columns * gridSettings.rows) {
                    return null;
                }
                for (int i = 0; i < gridSettings.rows; i++) {
                    LinearLayout gridRow = new LinearLayout(context);
                    gridRow.setOrientation(LinearLayout.HORIZONTAL);
                    gridRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    for (int j = 0; j < gridSettings.columns; j++) {
                        // Children are read row by row: with 3 columns, cell row 1, column 2 uses
                        // index 1*3+2 = 5. Each cell gets width 0 and weight 1, so the columns
                        // share the row equally.
                        Layout childLayout = layout.children.get(i * gridSettings.columns + j);
                        LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                        View childView = buildStepView(context, childLayout, step, flowActionListener, false);
                        if (childView == null) {
                            return null;
                        }
                        // When the built child is a ViewGroup, its first child gets FrameLayout
                        // MATCH_PARENT params so it fills the cell; for a CONTAINER card that is
                        // the inner LinearLayout.
                        if (childView instanceof ViewGroup) {
                            ViewGroup parent = (ViewGroup) childView;
                            if (parent.getChildCount() > 0) {
                                View child = parent.getChildAt(0);
                                ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                child.setLayoutParams(params);
                            }
                        }
                        // Spacing goes only before the second and later columns and rows, so outer
                        // edges get none. For example, horizontalSpacing 8 gives columns 1 and 2 a
                        // left margin of dpToPx(8). These params replace the child's own, so any
                        // size, weight or margins its builder set are dropped.
                        childParams.setMargins(j != 0 ? (int) ImageLoader.dpToPx(gridSettings.horizontalSpacing) : 0, i != 0 ? (int) ImageLoader.dpToPx(gridSettings.verticalSpacing) : 0, 0, 0);
                        childView.setLayoutParams(childParams);
                        gridRow.addView(childView);
                    }
                    linearLayout.addView(gridRow);
                }
                // Unlike CONTAINER, the grid puts background and padding on the inner vertical
                // layout, and its card gets no radius or stroke.
                linearLayout.setPadding(
                        (int) ImageLoader.dpToPx(layout.padding[3]),
                        (int) ImageLoader.dpToPx(layout.padding[0]),
                        (int) ImageLoader.dpToPx(layout.padding[1]),
                        (int) ImageLoader.dpToPx(layout.padding[2])
                );

                MaterialCardView cardView = new MaterialCardView(context);
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                if (ColorHelper.isValidColor(styles.bgColor)) {
                    linearLayout.setBackgroundColor(Color.parseColor(styles.bgColor));
                }

                cardView.setLayoutParams(cardParams);
                cardView.setCardBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                applySize(linearLayout, layout.width, layout.height);
                if (layout.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                    cardParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                if (layout.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    cardParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                // Margins only; the padding already sits on the inner layout
                applyLayoutMargins(cardView, (ViewGroup.LayoutParams) cardParams, layout);
                cardView.addView(linearLayout);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cardView.setCardElevation(0);
                }
                return cardView;
            }
            case "WEBVIEW": {
                // Actions raised inside the web view are forwarded unchanged to
                // flowActionListener; when the listener is null they are dropped.
                WebView webView = new PlotlineWebView(context, layout, (stepId, action, effect, targetUrl, platform, needCloseButtonClick, isCloseBEAction) -> {
                    if (flowActionListener != null) {
                        flowActionListener.handleAction(stepId, action, effect, targetUrl, platform, needCloseButtonClick, isCloseBEAction);
                    }
                });
                webView.setBackgroundColor(Color.TRANSPARENT);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, layout.layoutWeight);
                webView.setLayoutParams(params);
                applySize(webView, layout.width, layout.height);

                applyLayoutMargins(webView, params, layout);

                params.gravity = toGravity(layout.alignX);
                return webView;
            }
            default:
                return null;
        }
    }

    /**
     * Returns originalText unchanged when it has no template keys; otherwise it fills the keys
     * from step.properties through ImageLoader.fillTemplate. A null fill result is passed on as
     * null, which the TEXT and BUTTON cases treat as a failed node. step is dereferenced only when
     * keys exist.
     */
    public static String resolveTemplate(String originalText, Step step) {
        List<String> keys = ImageLoader.getTemplateKeys(originalText);
        String newText = originalText;
        if (keys.size() > 0) {
            newText = ImageLoader.fillTemplate(originalText, step.properties);
            if (newText == null) {
                return null;
            }
        }
        return newText;
    }

    /**
     * Maps alignment names to Gravity constants, and any other name gives NO_GRAVITY. A null name
     * throws NullPointerException, as every switch on a null String does.
     */
    public static int toGravity(String gravity) {
        switch (gravity) {
            case "CENTER":
                return Gravity.CENTER;
            case "START":
                return Gravity.START;
            case "END":
                return Gravity.END;
            case "TOP":
                return Gravity.TOP;
            case "BOTTOM":
                return Gravity.BOTTOM;
            default:
                return Gravity.NO_GRAVITY;
        }
    }

    /**
     * Only HORIZONTAL yields a horizontal layout; VERTICAL and any unrecognized value give
     * VERTICAL. A null value throws, as in toGravity.
     */
    public static int toOrientation(String orientation) {
        switch (orientation) {
            case "HORIZONTAL":
                return LinearLayout.HORIZONTAL;
            case "VERTICAL":
                // fall-through
            default:
                return LinearLayout.VERTICAL;
        }
    }

    /**
     * Writes into the view's current layout params, so setLayoutParams must be called first.
     * Positive values are dp converted with dpToPx, and -1 (MATCH_PARENT) is copied as is. Zero
     * and other negatives leave the existing value. For example, width 120 and height -1 give a
     * width of dpToPx(120) and a height of MATCH_PARENT.
     */
    public static void applySize(View view, int width, int height) {
        if (width > 0) {
            view.getLayoutParams().width = (int) ImageLoader.dpToPx(width);
        }
        if (height > 0) {
            view.getLayoutParams().height = (int) ImageLoader.dpToPx(height);
        }
        if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
            view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
            view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * Overload chosen when the static type is LinearLayout.LayoutParams. It sets margins on params
     * and also sets the view's padding, both read top, right, bottom, left and truncated to int
     * after dpToPx.
     */
    public static void applyLayoutMargins(View view, LinearLayout.LayoutParams params, Layout layout) {
        params.setMargins((int) ImageLoader.dpToPx(layout.margin[3]), (int) ImageLoader.dpToPx(layout.margin[0]), (int) ImageLoader.dpToPx(layout.margin[1]), (int) ImageLoader.dpToPx(layout.margin[2]));
        view.setPadding((int) ImageLoader.dpToPx(layout.padding[3]), (int) ImageLoader.dpToPx(layout.padding[0]), (int) ImageLoader.dpToPx(layout.padding[1]), (int) ImageLoader.dpToPx(layout.padding[2]));
    }

    /**
     * Margins-only overload for params typed as ViewGroup.LayoutParams. Padding is untouched, and
     * params that are not LinearLayout params, such as FrameLayout ones, are left unchanged.
     */
    public static void applyLayoutMargins(View view, ViewGroup.LayoutParams params, Layout layout) {
        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) params;
            linearParams.setMargins((int) ImageLoader.dpToPx(layout.margin[3]), (int) ImageLoader.dpToPx(layout.margin[0]), (int) ImageLoader.dpToPx(layout.margin[1]), (int) ImageLoader.dpToPx(layout.margin[2]));
        }
    }

    /**
     * The drawable background is applied only when background color, border size, border radius
     * and border color are all present; missing any one leaves the themed background. Font size is
     * in sp, so it follows the user's text scale. The text is set before the font callback, and a
     * null typeface keeps the current font.
     */
    public static void applyTextStyles(Context context, Layout layout, Styles styles, MaterialTextView textViewObj, String text) {
        if (ColorHelper.isValidColor(styles.bgColor) && styles.borderSize != null && styles.borderRadius != null && ColorHelper.isValidColor(styles.borderColor)) {
            textViewObj.setBackground(ColorHelper.getRoundedDrawable(context,
                    R.drawable.plotline_corner_radius,
                    styles.borderRadius,
                    Color.parseColor(styles.bgColor),
                    styles.borderSize,
                    Color.parseColor(styles.borderColor)
            ));
        }

        if (styles.fontSize != null) {
            textViewObj.setTextSize(TypedValue.COMPLEX_UNIT_SP, styles.fontSize);
        }

        if (ColorHelper.isValidColor(styles.fontColor)) {
            textViewObj.setTextColor(Color.parseColor(styles.fontColor));
        }

        if (styles.fontSpacing != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textViewObj.setLetterSpacing(styles.fontSpacing);
        }

        // Forces mixed case whatever the theme's textAllCaps says.
        textViewObj.setAllCaps(false);

        textViewObj.setGravity(toGravity(layout.alignX));

        setDecoratedText(styles.textDecorations, textViewObj, text);

        FontStyle fontStyle = new FontStyle(styles);
        if (fontStyle.isValid()) {
            FontManager.loadFont(context, fontStyle, (typeface) -> {
                if (typeface != null) {
                    textViewObj.setTypeface(typeface);
                }
            });
        }
    }

    public static void setDecoratedText(List<String> decorations, MaterialTextView tv, String text) {
        tv.setText(decorateText(decorations, text));
    }

    /**
     * Builds opening and closing HTML tags from the BOLD, ITALIC, UNDERLINE and STRIKETHROUGH
     * entries and parses the result with Html.fromHtml. Markup or entities inside text itself are
     * therefore also interpreted, and an empty decorations list still passes text through
     * fromHtml.
     */
    public static CharSequence decorateText(List<String> decorations, String text) {
        StringBuilder startingTags = new StringBuilder();
        StringBuilder endingTags = new StringBuilder();
        for (int i = 0; i < decorations.size(); ++i) {
            if (decorations.contains("BOLD")) {
                startingTags.append("<b>");
                endingTags.append("</b>");
            }
            if (decorations.contains("ITALIC")) {
                startingTags.append("<i>");
                endingTags.append("</i>");
            }
            if (decorations.contains("UNDERLINE")) {
                startingTags.append("<u>");
                endingTags.append("</u>");
            }
            if (decorations.contains("STRIKETHROUGH")) {
                startingTags.append("<s>");
                endingTags.append("</s>");
            }
        }

        String html = startingTags + text + endingTags;

        return Html.fromHtml(html);
    }

    /**
     * Traverses the layout and its children and collects the image urls and the video control icon urls
     *
     * @param layout the layout to traverse
     * @return list of the collected urls
     */
    public static List<String> collectMediaUrls(Layout layout) {
        // Pre-order walk: a node's own URLs come before its descendants', and duplicates are kept.
        // For VIDEO nodes the icon URLs are added in the order pause, play, mute, unmute, expand,
        // minimize, each only when non-empty.
        List<String> urls = new ArrayList<>();
        if (layout.layoutType.equals("IMAGE") || layout.layoutType.equals("SHAPEABLEIMAGE")) {
            urls.add(layout.value);
        }

        if (layout.layoutType.equals("VIDEO") && layout.videoSettings != null) {
            if (layout.videoSettings.pauseButtonUrl != null && !layout.videoSettings.pauseButtonUrl.isEmpty()) {
                urls.add(layout.videoSettings.pauseButtonUrl);
            }
            if (layout.videoSettings.playButtonUrl != null && !layout.videoSettings.playButtonUrl.isEmpty()) {
                urls.add(layout.videoSettings.playButtonUrl);
            }
            if (layout.videoSettings.muteUrl != null && !layout.videoSettings.muteUrl.isEmpty()) {
                urls.add(layout.videoSettings.muteUrl);
            }
            if (layout.videoSettings.unmuteUrl != null && !layout.videoSettings.unmuteUrl.isEmpty()) {
                urls.add(layout.videoSettings.unmuteUrl);
            }

            if (!layout.videoSettings.expandUrl.isEmpty()) {
                urls.add(layout.videoSettings.expandUrl);
            }
            if (!layout.videoSettings.minimizeUrl.isEmpty()) {
                urls.add(layout.videoSettings.minimizeUrl);
            }
        }

        for (Layout child : layout.children) {
            urls.addAll(collectMediaUrls(child));
        }
        return urls;
    }

    public static List<Layout> findVideoLayouts(Layout rootLayout) {
        List<Layout> videoLayouts = new ArrayList<>();
        // A VIDEO node counts only when it has video settings and a value. Matches are returned in
        // pre-order, and children of non-matching nodes are still searched.
        if (rootLayout.layoutType.equals("VIDEO") && rootLayout.videoSettings != null && rootLayout.value != null) {
            videoLayouts.add(rootLayout);
        }
        for (Layout child : rootLayout.children) {
            videoLayouts.addAll(findVideoLayouts(child));
        }
        return videoLayouts;
    }

    /**
     * Depth-first over built views in child order, returning the first PipVideoView, which may be
     * rootView itself. Null input or no match gives null.
     */
    public static PipVideoView findVideoView(View rootView) {
        if (rootView == null) {
            return null;
        }
        if (rootView instanceof PipVideoView) {
            return (PipVideoView) rootView;
        } else if (rootView instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) rootView;
            int count = parent.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = parent.getChildAt(i);
                PipVideoView videoView = findVideoView(child);
                if (videoView != null) {
                    return videoView;
                }
            }
        }
        return null;
    }

    public static List<FontStyle> collectTextStyles(Layout rootStep) {
        List<FontStyle> styles = new ArrayList<>();
        // A node without styles ends the walk for its whole subtree, so fonts below it are not
        // collected. Valid styles are kept in pre-order, duplicates included.
        if (rootStep.styles == null) {
            return styles;
        }
        FontStyle style = new FontStyle(rootStep.styles);
        if (style.isValid()) {
            styles.add(style);
        }
        for (Layout child : rootStep.children) {
            styles.addAll(collectTextStyles(child));
        }
        return styles;
    }

    /**
     * Gathers template keys from TEXT and BUTTON values across the tree, in pre-order with
     * duplicates. These are the same keys that resolveTemplate fills from step.properties when
     * views are built.
     */
    public static List<String> collectTextValues(Layout step) {
        List<String> values = new ArrayList<>();
        if (step.layoutType.equals("TEXT") || step.layoutType.equals("BUTTON")) {
            values.addAll(ImageLoader.getTemplateKeys(step.value));
        }
        for (Layout child : step.children) {
            values.addAll(collectTextValues(child));
        }
        return values;
    }
}
