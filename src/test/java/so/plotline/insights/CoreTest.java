/*
 * Runs the SDK end to end against a server object that answers with DATA, then checks what reached
 * the server and what the local Room database holds. Each test starts the SDK, calls one public
 * entry point, waits for the asynchronous work with waitFor, and asserts on recorded requests,
 * filtered by path or by event name. Database reads go through db(), which hands the query to one
 * background thread and blocks until it returns. Tests share that executor and the static Plotline
 * instance, so each test depends on startSdk setting up a fresh state.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import so.plotline.insights.Database.AttributeEntity;
import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Database.EventEntity;
import so.plotline.insights.Database.InitTask;
import so.plotline.insights.Tasks.DecisionTask;
import so.plotline.insights.Tasks.EventsBatchUploader;
import so.plotline.stub.PlotlineStubServer;

// The core jobs through Plotline's public calls: init, track, identify, logout + init again, settings.
public class CoreTest extends PlotlineTestBase {
    // "Buy" is known to the server; s1 asks for one earlier Buy, s2 for five; j1 is a journey on Buy
    public static final String DATA = "{\"init\":{\"events\":[\"Buy\"],\"attributes\":[\"plan\"],\"compositeCodeEvents\":[],"
            + "\"studies\":[{\"studyId\":\"s1\",\"triggerEvents\":[\"Buy\"],\"userFilters\":[{\"type\":\"EVENT\",\"name\":\"Buy\",\"property\":\"COUNT\",\"comparison\":\"GREATER_THAN_OR_EQUALS\",\"value\":\"2\"}]},"
            + "{\"studyId\":\"s2\",\"triggerEvents\":[\"Buy\"],\"userFilters\":[{\"type\":\"EVENT\",\"name\":\"Buy\",\"property\":\"COUNT\",\"comparison\":\"GREATER_THAN\",\"value\":\"5\"}]}],"
            + "\"journeys\":[{\"journeyId\":\"j1\",\"triggerEvents\":[\"Buy\"],\"userFilters\":[]}],\"decisionTaskInterval\":1,"
            + "\"metricEventsType\":\"ALL\",\"maxEventsBatch\":3,\"searchIntervalMillis\":700,"
            + "\"serverEvents\":[{\"eventName\":\"Server Event\",\"properties\":{\"a\":1}}],"
            + "\"widgets\":[{\"widgetId\":\"w1\",\"clientElementId\":\"slot\",\"inTargetGroup\":false,\"userFilters\":[],\"widgetStep\":{}}]},\"campaigns\":{}}";

    // runs a database read off the main thread, as Room asks
    public static final ExecutorService background = Executors.newSingleThreadExecutor();

    /**
     * Submits the call to the single-thread executor and blocks on get(), so an exception thrown
     * inside the call comes back wrapped in an ExecutionException. With one thread, reads run one
     * after another in the order they were submitted.
     */
    public static <T> T db(Callable<T> call) throws Exception {
        return background.submit(call).get();
    }

    public static EventEntity event(String name) throws Exception {
        // The waitFor loops below treat a null result as "not recorded yet" and keep polling.
        return db(() -> Plotline.getInstance().getDb().eventDao().getEvent(name));
    }

    public List<PlotlineStubServer.Request> named(String path, String eventName) {
        List<PlotlineStubServer.Request> found = new ArrayList<>();
        // Keeps only the requests on that path whose JSON body has a matching eventName. A request
        // without that key never matches a real name, because optString gives no match for it.
        for (PlotlineStubServer.Request r : server.requests(path)) if (eventName.equals(r.json().optString("eventName"))) found.add(r);
        return found;
    }

    @Test
    public void initLoadsTheAnswerAndRunsQueuedTracks() throws Exception {
        HashMap<String, Object> logged = new HashMap<>();
        // Records each SDK event's flowId property under the event name, so later asserts can see
        // which widget caused a given event.
        Plotline.setPlotlineEventsListener((name, props) -> logged.put(name, props.get("flowId")));
        // Tracked before startSdk, so the SDK has to queue it and replay it after init. The later
        // wait for a row named Early checks exactly that.
        Plotline.track("Early");
        startSdk(DATA);
        // The first init request must carry the key and user id that startSdk passes, sent as the
        // x-api-key and x-user-id headers.
        PlotlineStubServer.Request init = server.requests("v1/sdk/init").get(0);
        assertEquals("test-key", init.headers.get("x-api-key"));
        assertEquals("user-1", init.headers.get("x-user-id"));
        waitFor("tracked events", () -> {
            try {
                // Polls until three rows exist: the queued track, the automatic app-open event and
                // the event listed in DATA's serverEvents. A database error counts as not done
                // yet, so the wait goes on instead of failing.
                return event("Early") != null && event("Default: App Open") != null && event("Server Event") != null;
            } catch (Exception e) {
                return false;
            }
        });
        Plotline p = Plotline.getInstance();
        // Both studies from DATA are stored by id, the journey is indexed under its trigger event
        // Buy, and searchIntervalMillis 700 is taken over unchanged.
        assertEquals(new java.util.HashSet<>(Arrays.asList("s1", "s2")), p.getStudyStore().campaigns.keySet());
        assertTrue(p.getJourneyStore().journeyIdsByEvent.get("Buy").contains("j1"));
        assertEquals(700, p.getSearchIntervalMillis());
        assertNotNull(p.getDecisionTask());
        assertNotNull(p.getEventsBatchUploader());
        // Widget w1 has inTargetGroup false, so init fires a control-group event whose flowId
        // property is the widget id.
        assertEquals("w1", logged.get("Plotline Control Group Assigned"));
        // the answer is cached and sent back with the next init
        assertTrue(db(InitTask::getOldResponseBody).contains("s1"));
    }

    @Test
    public void trackRecordsRegistersUploadsAndAsksForEligibleCampaigns() throws Exception {
        startSdk(DATA);
        // This payload is stored with the event. The second Buy has no properties and must not
        // overwrite it, which the payload assertion below confirms.
        Plotline.track("Buy", new JSONObject("{\"price\":10}"));
        // Waiting for the first campaigns request before the second Buy keeps the two requests in
        // a known order for the get(0) and get(1) checks.
        waitFor("first campaign request", () -> server.requests("v1/sdk/campaigns").size() == 1);
        Plotline.track("Buy", activity);
        Plotline.track("Fresh", new JSONObject("{\"k\":\"v\"}"), activity);
        waitFor("campaign request", () -> server.requests("v1/sdk/campaigns").size() >= 2);
        EventEntity buy = event("Buy");
        // Two Buy calls give count 2 and two timestamps. lastUsed must equal the newer timestamp,
        // at index 1.
        assertEquals(2, (int) buy.count);
        assertEquals(2, new JSONArray(buy.timestamps).length());
        assertEquals((long) buy.lastUsed, new JSONArray(buy.timestamps).getLong(1));
        assertEquals("{\"price\":10}", buy.payload);
        // only the unknown name is registered, with its property keys
        assertTrue(named("v1/sdk/event", "Buy").isEmpty());
        // Fresh is not in init's event list, so a registration request goes out with only the key
        // names of its properties, not their values.
        assertEquals("[\"k\"]", named("v1/sdk/event", "Fresh").get(0).json().getJSONArray("propertyKeys").toString());
        // first Buy: only the journey passes; second Buy: s1 too, never s2
        JSONObject first = server.requests("v1/sdk/campaigns").get(0).json(), second = server.requests("v1/sdk/campaigns").get(1).json();
        // The filters see the count after it is updated. The first Buy gives count 1, which fails
        // s1's GREATER_THAN_OR_EQUALS 2 and s2's GREATER_THAN 5, while j1 has no filters and
        // passes. The second Buy gives 2, which passes s1 and is still short of s2's 5.
        assertEquals("[]", first.getJSONArray("studyIds").toString());
        assertEquals("[\"j1\"]", first.getJSONArray("journeyIds").toString());
        assertEquals("[\"s1\"]", second.getJSONArray("studyIds").toString());
        assertEquals("Buy", second.getString("triggerEvent"));
        // metric events go in batches of maxEventsBatch
        waitFor("batch", () -> server.requests("v1/sdk/events").size() > 0);
        // DATA sets maxEventsBatch to 3, so the first upload holds exactly three events, though
        // more than three were tracked by then.
        assertEquals(3, server.requests("v1/sdk/events").get(0).json().getJSONArray("eventsData").length());
    }

    @Test
    public void identifyStoresAttributesAndTellsMonitors() throws Exception {
        startSdk(DATA);
        List<HashMap<String, String>> changes = new ArrayList<>();
        // The monitor watches plan and age and receives a map from each changed name to its value
        // as a string.
        AttributeMonitor.startMonitoring(new AttributeMonitor(Arrays.asList("plan", "age"), changes::add));
        Plotline.identify(new JSONObject("{\"plan\":\"pro\",\"age\":30}"));
        waitFor("monitor", () -> changes.size() == 1);
        // Values reach the monitor as strings, so the number 30 arrives as "30".
        assertEquals(java.util.Map.of("plan", "pro", "age", "30"), changes.get(0));
        List<AttributeEntity> stored = db(() -> Plotline.getInstance().getDb().attributeDao().getByNames(Arrays.asList("plan", "age")));
        assertEquals(2, stored.size());
        // only the name the server does not know is sent
        assertEquals("[\"age\"]", server.requests("v1/sdk/attributes").get(0).json().getJSONArray("attributes").toString());

        // plan is sent again with the same value and age with a new one, so the monitor hears only
        // about age. No second attributes request is sent, because age was registered by the first
        // identify.
        Plotline.identify(new JSONObject("{\"plan\":\"pro\",\"age\":31}"));
        waitFor("second change", () -> changes.size() == 2);
        assertEquals("{age=31}", changes.get(1).toString());
        assertEquals(1, server.requests("v1/sdk/attributes").size());
    }

    @Test
    public void logoutStopsAndInitForAnotherUserRunsAgain() throws Exception {
        startSdk(DATA);
        DecisionTask decisionTask = Plotline.getInstance().getDecisionTask();
        EventsBatchUploader uploader = Plotline.getInstance().getEventsBatchUploader();
        // logout must mark the SDK as not initialized and shut down the schedulers of the decision
        // task and the batch uploader captured before it.
        Plotline.logout();
        assertFalse(Plotline.getInstance().getInitialized());
        assertTrue(decisionTask.scheduler.isShutdown());
        assertTrue(uploader.scheduler.isShutdown());

        // Init again for another user. The second init request carries user-2, and the new task
        // objects hold schedulers that are running again.
        Plotline.init(activity, "test-key", "user-2", server.url());
        waitFor("init again", () -> Plotline.getInstance().getInitialized());
        assertEquals("user-2", server.requests("v1/sdk/init").get(1).headers.get("x-user-id"));
        assertFalse(Plotline.getInstance().getDecisionTask().scheduler.isShutdown());
        assertFalse(Plotline.getInstance().getEventsBatchUploader().scheduler.isShutdown());
    }

    @Test
    public void settingsReachTheCallsAndViews() throws Exception {
        startSdk(DATA);
        // A locale set after init still reaches the x-locale header of later event registrations,
        // and debug(true) makes track write a log line under the Plotline tag.
        Plotline.setLocale("fr");
        Plotline.debug(true);
        Plotline.track("Localised");
        waitFor("event call", () -> !named("v1/sdk/event", "Localised").isEmpty());
        assertEquals("fr", named("v1/sdk/event", "Localised").get(0).headers.get("x-locale"));
        assertTrue(ShadowLog.getLogsForTag("Plotline").stream().anyMatch(log -> log.msg.equals("Track event: Localised")));
        assertEquals(activity, Plotline.getInstance().getResumedActivity());
        // Once the application is registered, the SDK follows activity lifecycle callbacks, so a
        // newly resumed activity replaces the one it held.
        Plotline.registerApplication(RuntimeEnvironment.getApplication());
        HostActivity next = Robolectric.buildActivity(HostActivity.class).setup().get();
        assertEquals(next, Plotline.getInstance().getResumedActivity());

        // isPlotlineVisible follows the disable flag as the code stands: false before
        // setShouldDisablePlotline(true) and true after it.
        assertFalse(Plotline.isPlotlineVisible());
        Plotline.setShouldDisablePlotline(true);
        assertTrue(Plotline.isPlotlineVisible());
    }
}
