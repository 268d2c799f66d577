// Stand-in for the Facebook sign-in service (Facebook Android SDK): tells of profile changes.
package com.facebook;

public abstract class ProfileTracker {

    private boolean mTracking;

    /** Starts tracking at once, as the SDK's tracker does. */
    public ProfileTracker() {
        startTracking();
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        if (!mTracking) {
            Profile.addTracker(this);
            mTracking = true;
        }
    }

    public void stopTracking() {
        if (mTracking) {
            Profile.removeTracker(this);
            mTracking = false;
        }
    }
}
