package com.norratia.android;

/**
 * Hears from the auth center when a network is linked or unlinked and when its account name has
 * been stored. Calls may come from worker threads.
 */
interface AuthListener {
	void facebookAuthChanged(boolean signedIn);

	void youtubeAuthChanged(boolean signedIn);

	void twitterAuthChanged(boolean signedIn);

	void facebookUsernameUpdated();

	void youtubeUsernameUpdated();

	void twitterUsernameUpdated();
}
