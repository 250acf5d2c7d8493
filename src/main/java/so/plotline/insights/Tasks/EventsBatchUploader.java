/*
 * Buffers metric events as JSON objects with name, properties and timestamp, and sends them when
 * the buffer reaches maxBatchLen or a fixed-rate timer fires. Both paths go through the
 * synchronized upload, which skips an empty buffer. clear shuts down the timer of the uploader
 * held by the Plotline singleton and unsets it there.
 */
package so.plotline.insights.Tasks;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Network.PlotlineApi;
import so.plotline.insights.Plotline;

// Sends metric events to the server in batches of maxBatchLen, or every maxWaitTime seconds
public class EventsBatchUploader {
    public final int maxBatchLen;
    public final int maxWaitTime;
    public JSONArray pendingEvents = new JSONArray();
    public final ScheduledExecutorService scheduler;

    public EventsBatchUploader(int maxBatchLen, int maxWaitTime) {
        this.maxBatchLen = maxBatchLen;
        this.maxWaitTime = maxWaitTime;
        scheduler = Executors.newScheduledThreadPool(1);
        // The first timed upload fires maxWaitTime seconds after construction, then every
        // maxWaitTime seconds regardless of count-triggered uploads.
        scheduler.scheduleAtFixedRate(this::upload, maxWaitTime, maxWaitTime, TimeUnit.SECONDS);
    }

    /**
     * Synchronized with upload, since callers' threads and the scheduler thread share
     * pendingEvents.
     */
    public synchronized void addEvent(String eventName, JSONObject properties) {
        JSONObject event = new JSONObject();
        try {
            event.put("eventName", eventName);
            event.put("properties", properties != null ? properties : new JSONObject());
            event.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pendingEvents.put(event);
        // With maxBatchLen 20, the twentieth event sends all twenty at once.
        if (pendingEvents.length() >= maxBatchLen) upload();
    }

    public synchronized void upload() {
        if (pendingEvents.length() == 0) return;
        DebugHelper.log("Uploading " + pendingEvents.length() + " events");
        PlotlineApi.sendBatchEvents(pendingEvents);
        pendingEvents = new JSONArray();
    }

    // stops the uploader and drops its pending events
    public static void clear() {
        EventsBatchUploader uploader = Plotline.getInstance().getEventsBatchUploader();
        if (uploader != null) {
            // shutdown stops the future timed uploads of this uploader.
            uploader.scheduler.shutdown();
            Plotline.getInstance().setEventsBatchUploader(null);
        }
    }
}
