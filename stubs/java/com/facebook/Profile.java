/*
 * Stand-in for the Facebook SDK's login (a sign-in service outside this project), with only the
 * members that GameMainActivity calls.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

/** The signed-in user; trackers hear of each change of the current one. */
public class Profile {

	private static Profile currentProfile;
	static final List<ProfileTracker> trackers = new ArrayList<ProfileTracker>();

	private final String id;

	public Profile(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public static Profile getCurrentProfile() {
		return currentProfile;
	}

	public static void setCurrentProfile(Profile profile) {
		Profile old = currentProfile;
		currentProfile = profile;
		for (ProfileTracker tracker : new ArrayList<ProfileTracker>(trackers)) {
			tracker.onCurrentProfileChanged(old, profile);
		}
	}
}
