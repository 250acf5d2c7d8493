/*
 * Keeps the SDK's process-wide state in one lazily created singleton, and its static entry points
 * all forward to that instance. init registers an activity lifecycle callback on the Application
 * and posts handling of the current activity to the main thread. It then passes key and user id to
 * Initializer. track and identify forward to helper classes. trackPage also updates the current
 * page and restarts the per-page element search. Event and attribute sets, stores, the Room
 * database, listeners and compose coordinates are shared mutable fields that other classes read
 * and write through the getters and setters below.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.WebViewHelper;
import so.plotline.insights.Listeners.PlotlineEventsListener;
import so.plotline.insights.Listeners.PlotlineRedirectListener;
import so.plotline.insights.Listeners.PlotlineRedirectUrlListener;
import so.plotline.insights.Models.DeviceInfo;
import so.plotline.insights.Models.FlowStore;
import so.plotline.insights.Models.JourneyManager;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.CampaignStore;
import so.plotline.insights.Modal.StudyDialog;
import so.plotline.insights.Tasks.PageFlowInspector;
import so.plotline.insights.Tasks.EventsBatchUploader;
import so.plotline.insights.Tasks.DecisionTask;

public class Plotline {
    /**
     * Base URL for requests; the four-argument init overwrites it before Initializer runs, so the
     * new value is in place during initialization.
     */
    public String endpoint = "https://api.plotline.so";
    public Boolean initialized = false;
    /**
     * Raw flag only; getStudyShown also reports true whenever shouldDisablePlotline is set.
     */
    public Boolean studyShown = false;
    public Boolean shouldDisablePlotline = false;
    public Boolean shouldRegisterAttributesEvents = true;
    public Boolean shouldEnableFlows = true;
    public Boolean shouldEnableDebug = false;
    public String apiKey;
    /**
     * Interval in milliseconds, one second by default, exposed here only through its getter and
     * setter.
     */
    public long searchIntervalMillis = 1000;
    /**
     * Keyed by (current page, ref), so one ref recorded on two pages gives two entries; the value
     * pairs the bounds with the wall-clock time they were recorded.
     */
    public Map<Pair<String, String>, Pair<RectF, Long>> composeCoordinates;
    /**
     * Unlike the coordinates, widget refs are not page-scoped, and a duplicate ref collapses into
     * one entry.
     */
    public Set<String> composeWidgets;
    public DeviceInfo defaultAttributes = new DeviceInfo();
    public String locale = "en";
    public Set<String> events = new HashSet<>();
    public Set<String> attributes = new HashSet<>();
    /**
     * Replaced only through setCompositeCodeEventsMap, which ignores null.
     */
    public HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap = new HashMap<>();
    /**
     * Starts as "NONE"; the setter ignores null, so it stays non-null through that path.
     */
    public String metricEventsType = "NONE";
    public Set<String> metricEvents = new HashSet<>();
    public CampaignStore studyStore = new CampaignStore();
    public FlowStore flowStore = new FlowStore();
    public JourneyManager journeyStore = new JourneyManager();
    /**
     * Inspector for the current page; trackPage replaces it and tells the previous one to stop.
     */
    public PageFlowInspector elementSearchTask;

    /**
     * Registered on the Application; getResumedActivity and getCurrentFragments read from it, and
     * init skips registration while it is non-null.
     */
    public ActivityCallback activityCallback;
    public UserDatabase db;
    /**
     * Capped at 15 entries by registerInitCallback.
     */
    public List<Initializer.InitCallback> initCallbacks = new ArrayList<>();
    public List<AttributeMonitor> attributeMonitors = new ArrayList<>();

    public ColorHelper colorHelper = new ColorHelper();
    /**
     * Holds -1 until setStudyLandscapeWidth stores a width.
     */
    public int studyLandscapeWidth = -1;

    /**
     * Created on the first getInstance call; every static method reaches state through it.
     */
    public static Plotline instance = null;
    public Boolean isTestUser = false;
    public String testUserToken = "";
    /**
     * Set by trackPage with an "a:" prefix and used as the first half of compose coordinate keys.
     */
    public String currentPage = "";
    public String framework = "NATIVE";
    public EventsBatchUploader eventsBatchUploader;
    public DecisionTask decisionTask;
    public Callbacks.PageListener currentPageListener = null;

    public PlotlineEventsListener plotlineEventListener = null;
    public PlotlineRedirectListener plotlineRedirectListener = null;
    public PlotlineRedirectUrlListener plotlineRedirectUrlListener = null;

    /**
     * android.util.Pair compares by components, so a second call with the same page and ref
     * overwrites the earlier rect and timestamp; e.g. page "a:Home" and ref "btn" give key
     * ("a:Home", "btn").
     */
    public static void addComposeCoordinates(String ref, RectF rect) {
        getInstance().getComposeCoordinates().put(new Pair<>(getInstance().getCurrentPage(), ref), new Pair<>(rect, System.currentTimeMillis()));
    }

    /**
     * Removes only the entry for the page current at call time; an entry added under an earlier
     * page is left in place.
     */
    public static void removeComposeCoordinates(String ref) {
        getInstance().getComposeCoordinates().remove(new Pair<>(getInstance().getCurrentPage(), ref));
    }
    public static void addComposeWidget(String ref) {
        getInstance().getComposeWidgets().add(ref);
    }

    /**
     * Only the compose collections are created here; the other fields use their initializers.
     */
    public Plotline() {
        composeCoordinates = new HashMap<>();
        composeWidgets = new HashSet<>();
    }

    public static Plotline getInstance() {
        if (instance == null) {
            instance = new Plotline();
        }
        return instance;
    }

    /**
     * The lifecycle block runs only while activityCallback is null, so repeated init calls do not
     * register a second callback, while Initializer still runs on every call with non-null
     * arguments.
     */
    public static void init(final Context context, final String apiKey, final String uid) {
        if (context != null && context.getApplicationContext() != null) {
            if (getInstance().activityCallback == null) {
                getInstance().activityCallback = new ActivityCallback();
                // The cast requires the application context to be an Application instance.
                final Application app = (Application) context.getApplicationContext();
                final Activity activity = ActivityUtils.getActivity(context);

                // Only reached when ActivityUtils could derive an Activity from the given context.
                if (activity != null && getInstance().activityCallback != null) {
                    try {
                        // Posting to the main looper runs handleActivity on the UI thread after
                        // init returns, so the activity already open at init is handled; lifecycle
                        // callbacks registered below only report later transitions.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                getInstance().activityCallback.handleActivity(activity);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                if (getInstance().activityCallback != null) {
                    app.registerActivityLifecycleCallbacks(getInstance().activityCallback);
                }
            }
        }

        // Initialization is skipped if any argument is null, even when the lifecycle callback was
        // registered above.
        if (context != null && apiKey != null && uid != null) {
            Initializer.initialize(context, apiKey, uid);
        }
    }

    /**
     * A null endpoint keeps the current value instead of clearing it.
     */
    public static void init(Context context, String apiKey, String uid, String endpoint) {
        if (endpoint != null){
            getInstance().setEndpoint(endpoint);
        }
        Plotline.init(context, apiKey, uid);
    }

    /**
     * The track overloads drop null event names silently and differ only in the optional
     * properties and context they forward.
     */
    public static void track(String eventName) {
        if (eventName != null) {
            ActivityUtils.track(eventName);
        }
    }

    public static void track(String eventName, Context context){
        if(eventName!=null){
            ActivityUtils.track(eventName, null,context);
        }
    }

    public static void track(String eventName, JSONObject eventProps) {
        if (eventName != null) {
            ActivityUtils.track(eventName, eventProps);
        }
    }

    public static void track(String eventName, JSONObject eventProps, Context context){
        if(eventName!=null){
            ActivityUtils.track(eventName, eventProps, context);
        }
    }

    /**
     * Null user info is ignored rather than forwarded.
     */
    public static void identify(JSONObject userInfo) {
        if (userInfo != null) {
            Identify.identify(userInfo);
        }
    }

    /**
     * Shows the built-in demo questions in a bottom sheet; does nothing when no Activity can be
     * derived from the context.
     */
    public static void showMockStudy(Context context) {
        List questions = Question.getDemoQuestions();
        Activity baseActivity = ActivityUtils.getActivity(context);

        if (baseActivity == null) {
            return;
        }

        BottomSheetDialog dialog = StudyDialog.create(baseActivity, "mockStudy", questions, true, "Thanks for your input", false);
        dialog.show();
    }

    /**
     * Null is ignored, so the locale keeps its previous value, "en" by default.
     */
    public static void setLocale(final String locale) {
        if (locale != null) {
            getInstance().setsLocale(locale);
        }
    }

    /**
     * Colors go through colorHelper.apply; null leaves the current colors unchanged.
     */
    public static void setColor(JSONObject colors) {
        if (colors != null) {
            getInstance().colorHelper.apply(colors);
        }
    }

    /**
     * Delegates with a null activity, which is passed on unchanged to the inspector.
     */
    public static void trackPage(String pageName) {
        if (pageName != null) {
            Plotline.trackPage(pageName, null);
        }
    }

    /**
     * The prefix is added once: "Home" becomes "a:Home", and "a:Home" stays as is. The current
     * page is set before tracking, so the page listener and later compose keys already see the new
     * page when the page event is sent.
     */
    public static void trackPage(String pageName, Activity activity) {
        if (pageName != null) {
            if (!pageName.startsWith("a:")) {
                pageName = "a:" + pageName;
            }
            getInstance().setCurrentPage(pageName);
            track(pageName);

            if (getInstance().elementSearchTask != null) {  // cancel any older page search tasks
                getInstance().elementSearchTask.setShouldStop(true);
            }

            // Start element search for the new page
            getInstance().elementSearchTask = new PageFlowInspector(pageName);
            // The new inspector is started with the given activity, which may be null.
            getInstance().elementSearchTask.inspect(activity);
        }
    }

    public static void setFramework(String framework) {
        if (framework != null) {
            getInstance().setPlotlineFramework(framework);
        }
    }

    /**
     * Unregisters any previous callback before installing a fresh one, so the application holds
     * one callback from this class; once this has run, init's null check skips its own
     * registration.
     */
    public static void registerApplication(Application application) {
        if (application != null) {
            if (getInstance().activityCallback != null) {
                application.unregisterActivityLifecycleCallbacks(getInstance().activityCallback);
            }
            getInstance().activityCallback = new ActivityCallback();
            if (getInstance().activityCallback != null) {
                application.registerActivityLifecycleCallbacks(getInstance().activityCallback);
            }
        }
    }

    /**
     * Also true when Plotline is disabled, because getStudyShown ORs in the disable flag.
     */
    public static boolean isPlotlineVisible() {
        return getInstance().getStudyShown();
    }

    public static void debug(boolean debug) {
        getInstance().setShouldEnableDebug(debug);
    }

    /**
     * Attaches without an activity; the two-argument overload passes one.
     */
    public static void setWebView(WebView webView) {
        if(webView != null){
            WebViewHelper.getInstance().attach(webView,null);
        }
    }

    public static void setWebView(WebView webView, Activity activity) {
        if(webView != null){
            WebViewHelper.getInstance().attach(webView,activity);
        }
    }

    public static void setPlotlineEventsListener(PlotlineEventsListener plotlineEventListener) {
        getInstance().plotlineEventListener = plotlineEventListener;
    }

    public static void setPlotlineRedirectListener(PlotlineRedirectListener plotlineRedirectListener) {
        getInstance().plotlineRedirectListener = plotlineRedirectListener;
    }

    public static void setPlotlineRedirectUrlListener(PlotlineRedirectUrlListener plotlineRedirectUrlListener) {
        getInstance().plotlineRedirectUrlListener = plotlineRedirectUrlListener;
    }

    /**
     * Resets the initialized flag and stops the upload and decision tasks through static calls;
     * stored attributes, listeners, the database and user id are left untouched.
     */
    public static void logout() {
        getInstance().setInitialized(false);
        EventsBatchUploader.clear();
        DecisionTask.stopDecisionTask();
    }

    public static void setShouldDisablePlotline(Boolean shouldDisablePlotline) {
        getInstance().shouldDisablePlotline = shouldDisablePlotline;
    }

    /**
     * Forwards scrolls to the current page's inspector; with no tracked page it does nothing.
     */
    public static void notifyScroll() {
        if (getInstance().elementSearchTask != null) {
            getInstance().elementSearchTask.onScrolled();
        }
    }

    public static void clearWidgetData(Context context){
        PlotlineWidget.clearWidgetData(context);
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String sApiKey) {
        this.apiKey = sApiKey;
    }

    public String getEndpoint() {
        return this.endpoint;
    }

    public void setEndpoint(String sEndpoint) {
        this.endpoint = sEndpoint;
    }

    public DeviceInfo getDefaultAttributes() {
        return defaultAttributes;
    }

    public String getsLocale() {
        return locale;
    }

    public void setsLocale(String sLocale) {
        this.locale = sLocale;
    }

    public Set<String> getEvents() {
        return events;
    }

    /**
     * These setters ignore null, so a null argument keeps the existing set instead of clearing it.
     */
    public void setEvents(Set<String> sEvents) {
        if (sEvents != null) {
            this.events = sEvents;
        }
    }

    public Set<String> getMetricEvents() {
        return metricEvents;
    }

    public void setsMetricEvents(Set<String> sMetricEvents) {
        if (sMetricEvents != null) {
            this.metricEvents = sMetricEvents;
        }
    }

    public String getMetricEventsType() {
        return metricEventsType;
    }

    public void setsMetricEventsType(String sMetricEventsType) {
        if (sMetricEventsType != null) {
            this.metricEventsType = sMetricEventsType;
        }
    }

    public void setShouldEnableDebug(boolean shouldEnableDebug) {
        this.shouldEnableDebug = shouldEnableDebug;
    }

    public boolean getShouldEnableDebug() {
        return this.shouldEnableDebug;
    }

    public long getSearchIntervalMillis() {
        return searchIntervalMillis;
    }

    public void setSearchIntervalMillis(long interval) {
        this.searchIntervalMillis = interval;
    }

    public Set<String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Set<String> sAttributes) {
        if (sAttributes != null) {
            this.attributes = sAttributes;
        }
    }

    public HashMap<String, ArrayList<JSONObject>> getCompositeCodeEventsMap() {
        return compositeCodeEventsMap;
    }

    public void setCompositeCodeEventsMap(HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap) {
        if (compositeCodeEventsMap != null) {
            this.compositeCodeEventsMap = compositeCodeEventsMap;
        }
    }

    public CampaignStore getStudyStore() {
        return studyStore;
    }
    public FlowStore getFlowStore() {
        return flowStore;
    }
    public JourneyManager getJourneyStore() {
        return journeyStore;
    }
    public PageFlowInspector getElementSearchTask() {
        return elementSearchTask;
    }


    /**
     * synchronized together with the early return means concurrent first calls build one database;
     * later calls reuse it.
     */
    public synchronized void initializeDb(Context context) {
        if (this.db != null) {
            return;
        }

        // Room chains migrations by version, so a version-2 file runs 2→3 and then 3→4 to reach
        // the current schema.
        final Migration widgetDataMigration = new Migration(1, 2) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                // The ALTER statement has no IF NOT EXISTS guard, unlike the CREATE that follows,
                // which keeps an existing widget_data table.
                database.execSQL("ALTER TABLE events ADD COLUMN timestamps TEXT");
                database.execSQL("CREATE TABLE IF NOT EXISTS `widget_data` (" +
                    "`clientElementId` TEXT NOT NULL, " +
                    "`widgetData` TEXT, " +
                    "`lastUpdated` INTEGER, PRIMARY KEY(`clientElementId`))");
            }
        };

        final Migration initDataMigration = new Migration(2, 3) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `init_data` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`initData` TEXT)");
            }
        };

        final Migration storyViewMigration = new Migration(3, 4) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `storyview` (" +
                        "`storyId` TEXT NOT NULL PRIMARY KEY, " +
                        "`last_viewed_slide_index` INTEGER, " +
                        "`lastUpdated` INTEGER)");
                // Adds the properties column to events alongside the new storyview table in the
                // same version step.
                database.execSQL("ALTER TABLE events ADD COLUMN properties TEXT");
            }
        };

        // Uses the application context so the database does not keep the caller's context alive.
        db = Room.databaseBuilder(context.getApplicationContext(),
                UserDatabase.class, "event-db-4")
                .addMigrations(widgetDataMigration)
                .addMigrations(initDataMigration)
                .addMigrations(storyViewMigration)
                .build();
    }

    public UserDatabase getDb() {
        return db;
    }

    public Boolean getInitialized() {
        return this.initialized;
    }

    public void setInitialized(Boolean init) {
        this.initialized = init;
    }

    /**
     * Returns null when no callback is registered or it has no activity yet.
     */
    public Activity getResumedActivity() {
        if (activityCallback != null && activityCallback.getActivity() != null) {
            return activityCallback.getActivity();
        }
        return null;
    }

    /**
     * Returns null rather than an empty set when there is no current activity.
     */
    public HashSet<Fragment> getCurrentFragments() {
        if (activityCallback != null && activityCallback.getActivity() != null){
            return activityCallback.getFragments();
        }
        return null;
    }

    /**
     * True if a study is showing or Plotline is disabled; the second case keeps callers from
     * treating a disabled SDK as free to show content.
     */
    public Boolean getStudyShown() {
        return studyShown || shouldDisablePlotline;
    }

    public Boolean getShouldDisablePlotline() {
        return shouldDisablePlotline;
    }

    public void setStudyShown(Boolean studyShown) {
        this.studyShown = studyShown;
    }

    public Boolean shouldRegisterAttributesEvents() { return this.shouldRegisterAttributesEvents; }

    public void setShouldRegisterAttributesEvents(Boolean shouldRegisterAttributesEvents) { this.shouldRegisterAttributesEvents = shouldRegisterAttributesEvents; }

    public Boolean getShouldEnableFlows() { return shouldEnableFlows; }

    public void setShouldEnableFlows(Boolean shouldEnableFlows) { this.shouldEnableFlows = shouldEnableFlows; }

    /**
     * A callback past the fifteenth is dropped without notice.
     */
    public void registerInitCallback(Initializer.InitCallback initCallback) {
        try {
            if (this.initCallbacks.size() < 15) { // keep at most 15 pending callbacks
                this.initCallbacks.add(initCallback);
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    public List<Initializer.InitCallback> getInitCallbacks() {
        return this.initCallbacks;
    }

    /**
     * Assigns a new list instead of clearing, so a list obtained earlier from getInitCallbacks
     * keeps its entries.
     */
    public void clearCallBacks() {
        this.initCallbacks = new ArrayList<>();
    }

    public List<AttributeMonitor> getAttributeMonitors() {
        return attributeMonitors;
    }


    public Map<Pair<String, String>, Pair<RectF, Long>> getComposeCoordinates() {
        return composeCoordinates;
    }

    public Set<String> getComposeWidgets() {
        return composeWidgets;
    }

    public void setIsTestUser(Boolean isTestUser) {
        this.isTestUser = isTestUser;
    }
    public void setTestUserToken(String testUserToken) {
        this.testUserToken = testUserToken;
    }
    public String getTestUserToken() { return testUserToken; }
    public Boolean getIsTestUser() { return isTestUser; }
    /**
     * Maps the flag to "yes" or "no" for use as a header value.
     */
    public String getIsTestUserHeader() { return isTestUser ? "yes" : "no"; }

    public String getCurrentPage() {
        return currentPage;
    }
    /**
     * The listener is called synchronously on the caller's thread after the field is updated, so
     * it can read the new page through getCurrentPage.
     */
    public void setCurrentPage(String page) {
        currentPage = page;
        if (currentPageListener != null) {
            currentPageListener.onPageChanged(page);
        }
    }
    public void setCurrentPageListener(Callbacks.PageListener listener) {
        currentPageListener = listener;
    }

    public String getFramework() {
        return framework;
    }
    public void setPlotlineFramework(String framework) {
        this.framework = framework;
    }

    public void setEventsBatchUploader(EventsBatchUploader scheduler) {
        this.eventsBatchUploader = scheduler;
    }
    public EventsBatchUploader getEventsBatchUploader() { return eventsBatchUploader; }

    public void setDecisionScheduler(DecisionTask scheduler) {
        this.decisionTask = scheduler;
    }

    public DecisionTask getDecisionTask() { return decisionTask; }

    public void setStudyLandscapeWidth(int width) {
        this.studyLandscapeWidth = width;
    }
    public int getStudyLandscapeWidth() {return studyLandscapeWidth;}

    /**
     * Stores the key on this instance and the user id in the default attributes.
     */
    public void initialize(String sApiKey, String uid) {
        this.setApiKey(sApiKey);
        this.getDefaultAttributes().setUserId(uid);
    }
    /**
     * Writes both versions into the shared DeviceInfo that getDefaultAttributes returns.
     */
    public void setDefaultAttributes(String appVer, String osVer) {
        this.getDefaultAttributes().setAppVersion(appVer);
        this.getDefaultAttributes().setAndroidVersion(osVer);
    }

    /**
     * These getters read through getInstance rather than this, which is the same object when the
     * singleton is the only instance.
     */
    public PlotlineEventsListener getPlotlineEventListener() {
        return getInstance().plotlineEventListener;
    }

    public PlotlineRedirectListener getPlotlineRedirectListener() {
        return getInstance().plotlineRedirectListener;
    }

    public PlotlineRedirectUrlListener getPlotlineRedirectUrlListener() {
        return getInstance().plotlineRedirectUrlListener;
    }
}
