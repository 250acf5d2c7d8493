/*
 * Callback taking a width and a height in dp.
 */
package so.plotline.insights.FlowViews;

public interface PlotlineWidgetListener {
    void onWidgetReady(int widthDp, int heightDp);
}
