/*
 * Holds the listener interface that receives a page name.
 */
package so.plotline.insights;

public class Callbacks {
    public interface PageListener {
        void onPageChanged(String page);
    }
}
