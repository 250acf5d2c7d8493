/*
 * Coordinates showing flow steps and handling their actions through a lazily created singleton
 * that holds the current step, view and task, the element bounds and a saved floating button
 * position. showStudyIfNeeded refuses to start while another step is flagged as shown, then runs a
 * CaptureTask with the step's delay that preloads resources and calls showFlowStep. showFlowStep
 * builds one action listener per step, then either hands element-anchored steps to the element
 * handler through a ViewPositionCallback or wraps a bottom sheet, PiP video, floater, modal or
 * full-page dialog in a PlotlineView for the ready listener. That listener drops actions for stale
 * steps, dismisses the view and stops audio as asked, performs the effect and sends click events.
 * For test users, addFloatingButton adds a button that captures a screenshot with element
 * positions.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.fragment.NavHostFragment;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.BottomSheetViews.BottomSheetView;
import so.plotline.insights.FlowViews.FlowAudioPlayer;
import so.plotline.insights.FlowViews.FlowPipDialog;
import so.plotline.insights.FlowViews.FullPageDialog.FullPageDialog;
import so.plotline.insights.FlowViews.ImageLoader;
import so.plotline.insights.FlowViews.ModalView.ModalView;
import so.plotline.insights.FlowViews.PipDialog;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.Helpers.EventLogger;
import so.plotline.insights.Helpers.ResourceLoader;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Modal.FloatingButton;
import so.plotline.insights.Network.PlotlineApi;
import so.plotline.insights.Tasks.CaptureTask;
import so.plotline.insights.Tasks.ElementPositionsTask;

public class FlowManager {
    public interface StringCallback {
        void onValue(String value);
    }

    /**
     * Returns an empty string for null so the result can go straight into setText; for example
     * "a:Home" becomes "Home", while "Home" and "b:Home" come back unchanged.
     */
    public static String stripPrefix(String fullId) {
        if (fullId == null) return "";
        // drop the "a:" prefix from page ids
        if (fullId.startsWith("a:")) return fullId.substring(2);
        return fullId;
    }

    /**
     * Created on the first call to getInstance; the static helpers all read and write shared state
     * through it.
     */
    public static FlowManager instance;

    /**
     * Read by the action listener, which dismisses it when an action ends the session; nothing in
     * this class assigns it.
     */
    public PlotlineView currentView = null;
    /**
     * Pending task that the action listener cancels, with interruption, whenever an action arrives
     * for the current step.
     */
    public CaptureTask currentTask = null;
    /**
     * Step most recently passed to showFlowStep; incoming action step ids are compared against its
     * id to drop actions from views of earlier steps.
     */
    public Step currentStep = null;

    /**
     * Lazily creates the shared instance on the first call and returns that same instance
     * afterwards.
     */
    public static FlowManager getInstance() {
        if (instance == null) {
            instance = new FlowManager();
        }

        return instance;
    }

    /**
     * Returns an empty string rather than null when no step is current or the step has no id, so
     * the result can be compared without a null check.
     */
    public static String getCurrentStepId() {
        if (getInstance().currentStep != null && getInstance().currentStep.stepId != null) {
            return getInstance().currentStep.stepId;
        }

        return "";
    }

    /**
     * Uniform handle for every kind of step view, so callers can show, dismiss and query it and
     * route its actions without knowing the concrete view class.
     */
    public interface PlotlineView {
        void show();
        void dismiss();
        boolean isShowing();
        void handleAction(String stepId, String action, String effect, String target, String platform, boolean shouldEndSession, boolean dismissedAutomatically);
    }

    /**
     * The action listener calls onStepEnded for END, REDIRECTANDEND and CALLBACKANDEND, and
     * onStepCallback for SKIP with its target as the body.
     */
    public interface StepListener {
        void onStepShown(String stepId);
        void onStepEnded(String stepId);
        void onStepCallback(String stepId, String callbackBody);
    }

    /**
     * One instance is built per shown step in showFlowStep, and every view wrapper forwards its
     * actions to it.
     */
    public interface FlowActionListener {
        void handleAction(String stepId, String action, String effect, String target, String platform, boolean shouldEndSession, boolean dismissedAutomatically);
    }

    /**
     * For the view types built in showFlowStep, both arguments are null when the view could not be
     * created, so nothing will be shown.
     */
    public interface ViewReadyListener {
        void onViewReady(PlotlineView plotlineView, FlowAudioPlayer audioPlayer);
    }

    /**
     * Does nothing unless the current user is a test user; any earlier button with the same id is
     * removed first, so repeated calls leave a single button in the activity.
     */
    public static void addFloatingButton(final Activity activity) {
        if (Plotline.getInstance().getIsTestUser()) {
            FloatingButton existing = activity.findViewById(R.id.plotlinefloatingbutton);
            if (existing != null) {
                ViewGroup parent = (ViewGroup) existing.getParent();
                parent.removeView(existing);
            }

            // The button reports its position through setButtonPosition, and those saved
            // coordinates are used when a button is next placed.
            final FloatingButton floatingButton = new FloatingButton(activity, (x, y) -> FlowManager.getInstance().setButtonPosition(x, y));
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            floatingButton.setId(R.id.plotlinefloatingbutton);
            floatingButton.setOnClickListener(view -> {
                // Hidden before capture so it is not drawn into the screenshot; the
                // ElementPositionsTask completion callback makes it visible again.
                floatingButton.setVisibility(View.INVISIBLE);
                // Chain of steps: a CaptureTask with delay argument 1 takes the screenshot, the
                // element handler then collects element positions, and both go to
                // ElementPositionsTask.
                new CaptureTask(() -> PlotlineInternal.getInstance().getScreenshotHandler().onScreenshot(activity, bitmap ->
                        PlotlineInternal.getInstance().getElementHandler().getAllElements(activity, new PlotlineScreenshotPositionsCompleteListener() {
                            @Override
                            public void onPositionsReady(JSONArray positionsJson) {
                                // The positions task uses execute, so it runs on the default
                                // executor, while the capture task above runs on the thread pool.
                                new ElementPositionsTask(activity, () -> floatingButton.setVisibility(View.VISIBLE), bitmap, positionsJson).execute();
                            }
                        })), 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            });

            TextView screenLabel = floatingButton.findViewById(R.id.plotlinefloatingbutton_screen_name);
            // The label shows the current page without its prefix and is updated by the page
            // listener registered on the next line whenever the page changes.
            screenLabel.setText(FlowManager.stripPrefix(Plotline.getInstance().getCurrentPage()));
            Plotline.getInstance().setCurrentPageListener(screenName -> screenLabel.setText(FlowManager.stripPrefix(screenName)));

            activity.addContentView(floatingButton, params);

            // we cannot get the width of the button until it is laid out
            floatingButton.post(() -> {
                // Default placement is centred at the bottom: for a 1080 px wide screen and a 200
                // px wide button, tx is (1080 - 200) / 2 = 440, and ty is the screen height minus
                // the button height.
                int screenHeight = ImageLoader.getScreenHeight(activity);
                int tx = (ImageLoader.getScreenWidth(activity) - floatingButton.getWidth()) / 2;
                int ty = screenHeight - floatingButton.getHeight();

                // A saved coordinate of exactly 0 counts as unset, so a button saved at the left
                // or top edge returns to the default position on that axis.
                if (FlowManager.getInstance().buttonX != 0) {
                    tx = (int) FlowManager.getInstance().buttonX;
                }

                if (FlowManager.getInstance().buttonY != 0) {
                    ty = (int) FlowManager.getInstance().buttonY;
                }

                floatingButton.setX(tx);
                floatingButton.setY(ty);
            });
        }
    }

    /**
     * Returns null when activity is null. The whole content view is searched when no fragment id
     * is given or the framework is not NATIVE; otherwise only visible fragments whose class simple
     * name equals clientFragmentId are searched.
     */
    public static View findElement(Activity activity, String clientFragmentId, String clientElementId) {
        if (activity == null) return null;

        View element = null;
        if (clientFragmentId.equals("") || !Plotline.getInstance().getFramework().equals("NATIVE")) {
            element = EventLogger.findElement(activity, activity.findViewById(android.R.id.content), clientElementId);
        } else {
            try {
                for (Fragment fragment : Plotline.getInstance().getCurrentFragments()) {
                    // A NavHostFragment is replaced by its primary navigation fragment unless the
                    // requested id is NavHostFragment itself, so the id can name either the host
                    // or the screen shown inside it.
                    if (fragment instanceof NavHostFragment && !clientFragmentId.equals("NavHostFragment")) {
                        // use the primary navigation fragment of a NavHostFragment
                        fragment = ((NavHostFragment) fragment).getChildFragmentManager().getPrimaryNavigationFragment();
                    }

                    if (fragment == null) continue;
                    // if the fragment does not match the given fragment id, skip
                    if (!fragment.getClass().getSimpleName().equals(clientFragmentId)) continue;
                    // if the fragment is not visible, skip
                    if (!fragment.isVisible() || fragment.getView() == null) continue;

                    // The loop does not stop at a match, so when several visible fragments match,
                    // the result is whatever the last matching fragment's search returned.
                    element = EventLogger.findElement(activity, fragment.getView(), clientElementId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return element;
    }

    /**
     * Records the step as current before building any view. Types in Step.STEP_TYPES go to the
     * element handler with a ViewPositionCallback, the other listed types are built here and
     * wrapped in a PlotlineView, and an unknown type leads to no ready callback at all.
     */
    public static void showFlowStep(Activity activity, final Step flowStep, final StepListener stepListener, ViewReadyListener plotlineViewListenerReady) {
        // Created once per step and shared by the action listener, which stops it, and by the
        // ready callback, which receives it.
        final FlowAudioPlayer audioPlayer = new FlowAudioPlayer(activity, flowStep);
        final FlowActionListener actionListener = new FlowActionListener() {
            @Override
            public void handleAction(String stepUniqueId, String subAction, String effect, String target, String targetPlatform, boolean shouldEndSession, boolean dismissedAutomatically) {
                // Actions carrying another step's id are dropped before any side effect, such as a
                // late dismissal from a view of an earlier step.
                if (!stepUniqueId.equals(FlowManager.getCurrentStepId())) {
                    return;
                }

                // cancel a task that is still pending
                if (FlowManager.getInstance().currentTask != null) {
                    FlowManager.getInstance().currentTask.cancel(true);
                }

                // dismiss the current view when the action requires it
                if (FlowManager.getInstance().currentView != null && shouldEndSession) {
                    try {
                        // Errors from dismissing are printed so that the effect handling below
                        // still runs.
                        FlowManager.getInstance().currentView.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // stop the audio player once the step is dismissed
                if (dismissedAutomatically || shouldEndSession) {
                    if (audioPlayer.isPlaying) {
                        audioPlayer.stop();
                    }
                }

                String flowId = Plotline.getInstance().getFlowStore().flowId;
                // Taken from the step this listener was built for; after the check above it equals
                // the incoming id.
                String stepId = flowStep.stepId;
                String journeyId = Plotline.getInstance().getFlowStore().journeyId;

                // a dismissal without an effect falls back to the step's dismiss action
                String resolvedEffect = effect;
                if (effect == null && dismissedAutomatically) {
                    // The fallback applies only to automatic dismissals; a user action with a null
                    // effect runs no effect, and target and platform are replaced as well.
                    resolvedEffect = flowStep.layout.onAction.effect;
                    target = flowStep.layout.onAction.target;
                    targetPlatform = flowStep.layout.onAction.platform;
                }



                // resolvedEffect decides what runs, but the click tracking below tests the
                // original effect, so a fallback dismissal performs the step's onAction effect
                // without sending a click event.
                if (resolvedEffect != null) {
                    // Effect names are matched exactly; an unrecognised effect runs nothing here
                    // but still sends the click event below.
                    switch (resolvedEffect) {
                        case "TRACK_EVENT":
                            if (target != null) {
                                try {
                                    // The target is JSON such as
                                    // {"eventName":"x","properties":{}}; a missing eventName
                                    // throws into the catch, while properties defaults to an empty
                                    // object.
                                    JSONObject jsonObject = new JSONObject(target);
                                    String eventName = jsonObject.getString("eventName");
                                    JSONObject eventAttributes = new JSONObject();
                                    if (jsonObject.has("properties")) {
                                        eventAttributes = jsonObject.getJSONObject("properties");
                                    }
                                    Plotline.track(eventName, eventAttributes);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            break;

                        case "REDIRECTANDEND":
                            // no need to send the click event to server, will be done after this switch block
                            if (stepListener != null) {
                                stepListener.onStepEnded(flowStep.stepId);
                            }

                        // REDIRECTANDEND has no break, so it ends the step and then falls through
                        // to perform the redirect.
                        case "REDIRECT":
                            // Only ANDROID targets are acted on; targetPlatform must be non-null
                            // whenever target is, since equals is called on it outside the try.
                            if (target != null && targetPlatform.equals("ANDROID")) {
                                try {
                                    // A registered redirect URL listener takes over the redirect;
                                    // otherwise the target opens as a URI with an ACTION_VIEW
                                    // intent, and failures such as no activity handling it are
                                    // printed.
                                    if (Plotline.getInstance().getPlotlineRedirectUrlListener() != null) {
                                        Plotline.getInstance().getPlotlineRedirectUrlListener().onPlotlineRedirectUrl(target);
                                    } else {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(target));
                                        activity.startActivity(intent);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            break;

                        case "CALLBACKANDEND":
                            if (stepListener != null) {
                                stepListener.onStepEnded(flowStep.stepId);
                            }

                        // CALLBACKANDEND likewise ends the step and falls through to deliver the
                        // callback.
                        case "CALLBACK":
                            if (target != null && targetPlatform.equals("ANDROID")) {
                                try {
                                    // Each top-level key becomes a string entry in the map, with
                                    // getString coercing non-string values to text; with no
                                    // redirect listener the JSON is parsed but nothing is
                                    // delivered.
                                    JSONObject jsonObject = new JSONObject(target);
                                    if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                        HashMap<String, String> map = new HashMap<>();
                                        Iterator<String> keys = jsonObject.keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            map.put(key, jsonObject.getString(key));
                                        }
                                        Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(map);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;

                        case "IDENTIFY_USER":
                            if (target != null) {
                                try {
                                    // The target must be a JSON object of user details; invalid
                                    // JSON is printed and nothing is identified.
                                    JSONObject userDetails = new JSONObject(target);
                                    Plotline.identify(userDetails);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;

                        case "SKIP":
                            // SKIP passes a non-empty target to the step listener as the callback
                            // body and does not end the step.
                            if (target != null && !target.equals("") && stepListener != null) {
                                stepListener.onStepCallback(flowStep.stepId, target);
                            }
                            break;

                        case "END":
                            // no need to send the click event to server, will be done after this switch block
                            if (stepListener != null) {
                                stepListener.onStepEnded(flowStep.stepId);
                            }
                            break;

                        // The target needs both copyText and copyToast; the clip is set before
                        // copyToast is read, so if copyToast is missing the text is still copied
                        // and only the toast is lost.
                        case "COPY_TEXT":
                            if (target != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(target);
                                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("Plotline", jsonObject.getString("copyText"));
                                    clipboard.setPrimaryClip(clip);
                                    Toast.makeText(activity, jsonObject.getString("copyToast"), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }

                // Cleared on every accepted action, even one that leaves the view on screen, which
                // lets showStudyIfNeeded start another step; the click event that follows is
                // marked as ending the flow for END, REDIRECTANDEND and CALLBACKANDEND.
                Plotline.getInstance().setStudyShown(false);
                // we track all of the click events where effect != null
                if (effect != null)
                    PlotlineApi.sendFlowEvent(flowId, stepId, journeyId, "click", subAction, effect.equals("END") || effect.equals("REDIRECTANDEND") || effect.equals("CALLBACKANDEND"));
            }
        };

        // Set before any view exists, so the listener accepts this step's actions from the first
        // one a view sends.
        getInstance().currentStep = flowStep;

        if (Step.STEP_TYPES.contains(flowStep.stepType)) {
            PlotlineInternal.getInstance().getElementHandler().getViewPosition(activity, flowStep.clientFragmentId, flowStep.clientElementId, new ViewPositionCallback(plotlineViewListenerReady, audioPlayer, flowStep, activity, stepListener, actionListener));
        } else {
            switch (flowStep.stepType) {
                // Each case builds its view with the shared listener; a null from create is
                // reported as onViewReady(null, null) and returns, otherwise the wrapper sends
                // show, dismiss and isShowing to the view and its actions to the listener.
                case "BOTTOMSHEET":
                    final BottomSheetView bottomSheet = BottomSheetView.create(activity, flowStep, actionListener);
                    if (bottomSheet == null) {
                        plotlineViewListenerReady.onViewReady(null, null);
                        return;
                    }

                    plotlineViewListenerReady.onViewReady(new PlotlineView() {
                        @Override
                        public void show() {
                            bottomSheet.show();
                        }

                        @Override
                        public void dismiss() {
                            try {
                                // Errors from dismissing are printed rather than thrown to the
                                // caller.
                                bottomSheet.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public boolean isShowing() {
                            return bottomSheet != null && bottomSheet.isShowing();
                        }

                        @Override
                        public void handleAction(String stepId, String subAction, String effect, String target, String targetPlatform, boolean shouldEndSession, boolean dismissedAutomatically) {
                            if (actionListener != null) {
                                actionListener.handleAction(stepId, subAction, effect, target, targetPlatform, shouldEndSession, dismissedAutomatically);
                            }
                        }
                    }, audioPlayer);
                    break;

                case "PIPVIDEO":
                    final PipDialog pipDialog = PipDialog.create(activity, actionListener, flowStep);
                    if (pipDialog == null) {
                        plotlineViewListenerReady.onViewReady(null, null);
                        return;
                    }

                    plotlineViewListenerReady.onViewReady(new PlotlineView() {
                        @Override
                        public void show() {
                            pipDialog.show();
                        }

                        @Override
                        public void dismiss() {
                            try {
                                pipDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public boolean isShowing() {
                            return pipDialog != null && pipDialog.isShowing();
                        }

                        @Override
                        public void handleAction(String stepId, String subAction, String effect, String target, String targetPlatform, boolean shouldEndSession, boolean dismissedAutomatically) {
                            if (actionListener != null) {
                                actionListener.handleAction(stepId, subAction, effect, target, targetPlatform, shouldEndSession, dismissedAutomatically);
                            }
                        }
                    }, audioPlayer);
                    break;

                case "FLOATER":
                    final FlowPipDialog floater = FlowPipDialog.create(activity, flowStep, actionListener);
                    if (floater == null) {
                        plotlineViewListenerReady.onViewReady(null, null);
                        return;
                    }

                    plotlineViewListenerReady.onViewReady(new PlotlineView() {
                        @Override
                        public void show() {
                            floater.show();
                        }

                        @Override
                        public void dismiss() {
                            try {
                                floater.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public boolean isShowing() {
                            // There is no null check here, but floater was checked non-null before
                            // this wrapper was built.
                            return floater.isShowing();
                        }

                        @Override
                        public void handleAction(String stepId, String subAction, String effect, String target, String targetPlatform, boolean shouldEndSession, boolean dismissedAutomatically) {
                            if (actionListener != null) {
                                actionListener.handleAction(stepId, subAction, effect, target, targetPlatform, shouldEndSession, dismissedAutomatically);
                            }
                        }
                    }, audioPlayer);

                    break;

                case "MODAL":
                    final ModalView modalView = ModalView.create(activity, flowStep, actionListener);
                    if (modalView == null) {
                        plotlineViewListenerReady.onViewReady(null, null);
                        return;
                    }

                    plotlineViewListenerReady.onViewReady(new PlotlineView() {
                        @Override
                        public void show() {
                            // MODAL is the only type whose show is wrapped in a try, so a failure
                            // while showing is printed instead of reaching the caller.
                            try {
                                modalView.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void dismiss() {
                            try {
                                modalView.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public boolean isShowing() {
                            return modalView != null && modalView.isShowing();
                        }

                        @Override
                        public void handleAction(String stepId, String subAction, String effect, String target, String targetPlatform, boolean shouldEndSession, boolean dismissedAutomatically) {
                            if (actionListener != null) {
                                actionListener.handleAction(stepId, subAction, effect, target, targetPlatform, shouldEndSession, dismissedAutomatically);
                            }
                        }
                    }, audioPlayer);

                    break;

                case "FULLPAGEMODAL":
                    final FullPageDialog fullPageDialog = FullPageDialog.create(activity, flowStep, actionListener);
                    if (fullPageDialog == null) {
                        plotlineViewListenerReady.onViewReady(null, null);
                        return;
                    }

                    plotlineViewListenerReady.onViewReady(new PlotlineView() {
                        @Override
                        public void show() {
                            fullPageDialog.show();
                        }

                        @Override
                        public void dismiss() {
                            try {
                                fullPageDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public boolean isShowing() {
                            return fullPageDialog != null && fullPageDialog.isShowing();
                        }

                        @Override
                        public void handleAction(String stepId, String subAction, String effect, String target, String targetPlatform, boolean shouldEndSession, boolean dismissedAutomatically) {
                            if (actionListener != null) {
                                actionListener.handleAction(stepId, subAction, effect, target, targetPlatform, shouldEndSession, dismissedAutomatically);
                            }
                        }
                    }, audioPlayer);
                    break;
            }
        }
    }

    /**
     * Returns at once while a step is flagged as shown; the flag is set before the delay, so a
     * second call during the delay is also refused. The flag is cleared again by the action
     * listener.
     */
    public static void showStudyIfNeeded(final Activity activity, final Step flowStep, StepListener stepListener) {
        if (Plotline.getInstance().getStudyShown()) return;
        Plotline.getInstance().setStudyShown(true);

        // Forget element bounds left from an earlier step before the new step is located.
        getInstance().elementBounds = null;

        // The CaptureTask waits with the step's delay and then preloads the step's resources; the
        // step is shown only from the preload completion callback.
        new CaptureTask(() -> ResourceLoader.preloadAll(activity, flowStep, () -> {
            Activity activityResumed = activity;
            // Switches to the resumed activity only for a NATIVE app whose given FragmentActivity
            // is not RESUMED, and only when a resumed activity is known; otherwise the original
            // activity is used.
            if (activity instanceof FragmentActivity && ((FragmentActivity) activity).getLifecycle().getCurrentState() != Lifecycle.State.RESUMED && Plotline.getInstance().getFramework().equals("NATIVE") && Plotline.getInstance().getResumedActivity() != null) {
                // if the activity is not resumed, we use the resumed activity for this session
                activityResumed = Plotline.getInstance().getResumedActivity();
            }

            // StudyCompleteCallback receives the built view and its audio player once the step is
            // ready.
            showFlowStep(activityResumed, flowStep, stepListener, new StudyCompleteCallback(stepListener, flowStep));
        }), flowStep.delay).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stores the position the floating button reports; addFloatingButton applies it the next time
     * it places a button, treating 0 on an axis as unset.
     */
    public void setButtonPosition(float x, float y) {
        buttonX = x;
        buttonY = y;
    }

    /**
     * Reset to null when a new step starts; nothing in this class assigns any other value.
     */
    public RectF elementBounds = null;
    /**
     * Saved button position in pixels; 0 on either axis means the default centred-bottom placement
     * is used for that axis.
     */
    public float buttonX = 0;
    public float buttonY = 0;
}
