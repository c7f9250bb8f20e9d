/*
 * Pairs an enabled flag with a JSON snapshot of state, with no setters; the scheduler tests
 * receive it on EventBus after a schedule alarm is handled.
 */
package com.dorbefen.locationmanager.scheduler;

import org.json.JSONObject;

public class ScheduleEvent {
    private boolean mEnabled;
    private JSONObject mState;

    public ScheduleEvent(boolean enabled, JSONObject state) {
        mEnabled = enabled;
        mState = state;
    }

    public boolean getEnabled() {
        return mEnabled;
    }
    public JSONObject getState() {
        return mState;
    }
}
