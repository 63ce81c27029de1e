package com.lansavex.phone.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own stack of open activities, bottom first. BaseActivity adds each screen in onCreate
 * and removes it in onDestroy; removing one that is no longer held does nothing.
 */
public class ActivityManager {

    private static ActivityManager mInstance;
    private final List<Activity> mActivities = new ArrayList<>();

    public static synchronized ActivityManager getAppManager() {
        if (mInstance == null) {
            mInstance = new ActivityManager();
        }
        return mInstance;
    }

    public void addActivity(Activity activity) {
        if (activity != null && !mActivities.contains(activity)) {
            mActivities.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        mActivities.remove(activity);
    }

    public int getStackSize() {
        return mActivities.size();
    }

    public Activity getActivityAtIndex(int index) {
        return mActivities.get(index);
    }

    public Activity removeActivityAtIndex(int index) {
        return mActivities.remove(index);
    }

    /**
     * The top of the stack, or null when it is empty.
     */
    public Activity getLastActivity() {
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
    }

    /**
     * Takes the activity off the stack and finishes it.
     */
    public void finishActivity(Activity activity) {
        if (activity != null) {
            mActivities.remove(activity);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * Finishes every activity above the topmost instance of cls, so that instance is shown next.
     * Does nothing when no instance of cls is open.
     */
    public void returnToActivity(Class<?> cls) {
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            if (mActivities.get(i).getClass() == cls) {
                while (mActivities.size() > i + 1) {
                    finishActivity(mActivities.get(mActivities.size() - 1));
                }
                return;
            }
        }
    }

    /**
     * True while an activity of class cls is on the stack and not finishing.
     */
    public boolean isOpenActivity(Class<?> cls) {
        for (Activity activity : mActivities) {
            if (activity.getClass() == cls && !activity.isFinishing()) {
                return true;
            }
        }
        return false;
    }
}
