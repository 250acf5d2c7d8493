/*
 * Callback receiving the URL of a Plotline redirect.
 */
package so.plotline.insights.Listeners;

public interface PlotlineRedirectUrlListener {
    void onPlotlineRedirectUrl(String url);
}
