/*
 * Stand-in for the Facebook SDK's login (a sign-in service outside this project), with only the
 * members that GameMainActivity calls.
 */
package com.facebook;

public abstract class ProfileTracker {

	public ProfileTracker() {
		startTracking();
	}

	protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

	public void startTracking() {
		if (!Profile.trackers.contains(this)) {
			Profile.trackers.add(this);
		}
	}

	public void stopTracking() {
		Profile.trackers.remove(this);
	}
}
