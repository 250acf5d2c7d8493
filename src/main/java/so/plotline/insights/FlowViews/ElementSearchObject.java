package so.plotline.insights.FlowViews;

import org.json.JSONArray;

// an element a page's flow (or the running step) waits for
public class ElementSearchObject {
    public String flowId;
    public String page;
    public String clientFragmentId;
    public String clientElementId;
    // [top, right, bottom, left] in dp: the element must show inside the window less these margins
    public JSONArray marginFilter;
    /**
     * False until setActiveFlow(true) is called.
     */
    public boolean activeFlow = false;

    public ElementSearchObject(String flowId, String page, String clientFragmentId, String clientElementId, JSONArray marginFilter) {
        this.flowId = flowId;
        this.page = page;
        this.clientFragmentId = clientFragmentId;
        this.clientElementId = clientElementId;
        this.marginFilter = marginFilter;
    }

    public void setActiveFlow(boolean activeFlow) {
        this.activeFlow = activeFlow;
    }

    public boolean getActiveFlow() {
        return activeFlow;
    }

    /**
     * Fields are joined with ':' and a null field shows as "null", e.g. "f1:home:null:cta". The
     * flow id is part of the key, so the same element searched by two flows gets two ids.
     */
    public String getSearchId() {
        return flowId + ":" + page + ":" + clientFragmentId + ":" + clientElementId;
    }
}
