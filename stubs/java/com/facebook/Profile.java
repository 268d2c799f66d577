// Stand-in for the Facebook sign-in service (Facebook Android SDK): the signed-in user's profile.
package com.facebook;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class Profile {

    private static Profile sCurrentProfile;
    private static final List<ProfileTracker> sTrackers = new ArrayList<ProfileTracker>();

    private final String mId;
    private final String mName;

    public Profile(String id, String name) {
        mId = id;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * Picture of the local profile, served from the cloud stand-in (the SDK stand-in's base URL).
     */
    public Uri getProfilePictureUri(int width, int height) {
        String base = cn.com.broadlink.base.BLApiUrls.baseUrl();
        return Uri.parse(base).buildUpon()
                .appendPath("facebook").appendPath(mId).appendPath("picture")
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height))
                .build();
    }

    public static Profile getCurrentProfile() {
        synchronized (sTrackers) {
            return sCurrentProfile;
        }
    }

    /**
     * Sets the current profile and tells the tracking ProfileTrackers when it changed.
     */
    public static void setCurrentProfile(Profile profile) {
        Profile oldProfile;
        List<ProfileTracker> trackers;
        synchronized (sTrackers) {
            oldProfile = sCurrentProfile;
            sCurrentProfile = profile;
            trackers = new ArrayList<ProfileTracker>(sTrackers);
        }
        if (oldProfile == profile) {
            return;
        }
        for (ProfileTracker tracker : trackers) {
            tracker.onCurrentProfileChanged(oldProfile, profile);
        }
    }

    static void addTracker(ProfileTracker tracker) {
        synchronized (sTrackers) {
            if (!sTrackers.contains(tracker)) {
                sTrackers.add(tracker);
            }
        }
    }

    static void removeTracker(ProfileTracker tracker) {
        synchronized (sTrackers) {
            sTrackers.remove(tracker);
        }
    }
}
