/*
 * Holds the activity that is currently resumed, set on resume and cleared on pause. Each resume
 * also passes the activity to FlowManager.addFloatingButton. getActivity and getFragments both
 * read this one field, so between a pause and the next resume they return null or an empty set.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.HashSet;

// Keeps track of the resumed activity of the app
public class ActivityCallback implements Application.ActivityLifecycleCallbacks {
    public Activity currentActivity = null;

    public void handleActivity(Activity activity) {
        currentActivity = activity;
        // test users get the page capture button
        FlowManager.addFloatingButton(activity);
    }

    public Activity getActivity() {
        return currentActivity;
    }

    // fragments of the resumed activity
    public HashSet<Fragment> getFragments() {
        HashSet<Fragment> fragments = new HashSet<>();
        // A null field or a plain Activity fails the instanceof check, so the set stays empty;
        // only a FragmentActivity has a support fragment manager to read.
        if (currentActivity instanceof FragmentActivity) {
            fragments.addAll(((FragmentActivity) currentActivity).getSupportFragmentManager().getFragments());
        }
        return fragments;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        handleActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The field is cleared only when the pausing activity is the one held. If an older
        // activity's pause arrives after another has resumed, the newer activity is kept.
        if (currentActivity == activity) currentActivity = null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
