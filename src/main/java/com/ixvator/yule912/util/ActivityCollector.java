/*
 * Keeps one process-wide instance holding the list of activities the caller adds and removes.
 */
package com.ixvator.yule912.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录当前存活的 Activity
 */
public class ActivityCollector {
    private static final ActivityCollector INSTANCE = new ActivityCollector();

    private final List<Activity> activities = new ArrayList<>();

    public static ActivityCollector getInstance() {
        return INSTANCE;
    }

    public void add(Activity activity) {
        activities.add(activity);
    }

    /**
     * Removes only the first entry equal to the activity; removing an activity that was never
     * added leaves the list unchanged.
     */
    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }
}
