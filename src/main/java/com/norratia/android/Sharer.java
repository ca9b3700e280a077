package com.norratia.android;

import com.norratia.org.scribe.model.OAuthRequest;
import com.norratia.org.scribe.model.Token;
import com.norratia.org.scribe.oauth.OAuthService;

import org.scribe.model.Verb;

/**
 * What the player chose on the Share page: the message, the networks sent with the upload, and
 * the shares to make once the video is up. shareUrl shares the video's URL as a link on the
 * player's Facebook feed (me/feed, message and link); postUrl posts it to Twitter as a status
 * update (the message followed by the URL). Both send a signed request through a VideoShareTask.
 */
final class Sharer {
	String message;
	boolean shareOnFacebook;
	boolean shareOnTwitter;
	boolean shareOnYoutube;
	boolean shareOnEmail;
	boolean emailRequested;
	String emailContent;
	String videoId;
	boolean shareUrlRequested;
	boolean postUrlRequested;

	void shareUrl(String url) {
		OAuthRequest request = new OAuthRequest(Verb.POST, "https://graph.facebook.com/me/feed");
		request.addBodyParameter("message", message);
		request.addBodyParameter("link", url);
		send(request, "Facebook");
	}

	void postUrl(String url) {
		OAuthRequest request = new OAuthRequest(Verb.POST, "https://api.twitter.com/1.1/statuses/update.json");
		// A null or empty message posts the URL alone. Otherwise it is the message, a space, then
		// the URL: "Look" gives "Look <url>".
		request.addBodyParameter("status", message == null || message.length() == 0 ? url : message + " " + url);
		send(request, "Twitter");
	}

	private void send(OAuthRequest request, String networkName) {
		AuthCenter authCenter = Norratia.getAuthCenter();
		OAuthService service = authCenter.getService(networkName);
		Token token = authCenter.getToken(networkName);
		// A network whose login did not finish has no token, and its share fails.
		if (token == null) {
			Norratia.notifyVideoSharedTo(videoId, networkName, false);
			return;
		}
		// The request is signed with the network's stored token before VideoShareTask sends it. A
		// failure without a token is reported with videoId above.
		service.signRequest(token, request);
		new VideoShareTask(request, service, videoId).execute();
	}
}
