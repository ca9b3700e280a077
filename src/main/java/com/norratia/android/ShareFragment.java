package com.norratia.android;

import android.support.v4.app.Fragment;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * The Share page: shows the last recording, takes a title/message and the networks to share to,
 * and uploads the video with a progress bar and text. The retry image starts a failed upload
 * again; ShareFragmentListener brings the video's events to this page.
 */
public class ShareFragment extends Fragment {
	Video video;
	Video shownVideo;
	Sharer sharer;
	ProgressBar progressBar;
	TextView progressText;
	ImageView retryImage;
	private ImageView thumbnail;
	private EditText messageText;
	private CheckBox facebookBox;
	private CheckBox twitterBox;
	private CheckBox youtubeBox;
	private CheckBox emailBox;
	private Button shareButton;
	/** The networks whose login share() started and that have not ended yet. */
	private final Set<String> pendingLogins = new HashSet<String>();
	/**
	 * Every auth change ends that network's wait, signed in or not, so a failed or closed login
	 * still lets the upload start.
	 */
	private final AuthListener loginListener = new AuthListener() {
		public void facebookAuthChanged(boolean signedIn) { loginEnded("Facebook"); }
		public void youtubeAuthChanged(boolean signedIn) { loginEnded("YouTube"); }
		public void twitterAuthChanged(boolean signedIn) { loginEnded("Twitter"); }
		public void facebookUsernameUpdated() {}
		public void youtubeUsernameUpdated() {}
		public void twitterUsernameUpdated() {}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				Norratia.getResourceId("layout", "z_norratia_fragment_share"),
				container, false);

		thumbnail = (ImageView) rootView.findViewById(Norratia.getResourceId("id", "shareThumbnail"));
		messageText = (EditText) rootView.findViewById(Norratia.getResourceId("id", "shareMessageText"));
		facebookBox = (CheckBox) rootView.findViewById(Norratia.getResourceId("id", "shareFacebookBox"));
		twitterBox = (CheckBox) rootView.findViewById(Norratia.getResourceId("id", "shareTwitterBox"));
		youtubeBox = (CheckBox) rootView.findViewById(Norratia.getResourceId("id", "shareYoutubeBox"));
		emailBox = (CheckBox) rootView.findViewById(Norratia.getResourceId("id", "shareEmailBox"));
		shareButton = (Button) rootView.findViewById(Norratia.getResourceId("id", "shareButton"));
		progressBar = (ProgressBar) rootView.findViewById(Norratia.getResourceId("id", "shareProgressBar"));
		progressText = (TextView) rootView.findViewById(Norratia.getResourceId("id", "shareProgressText"));
		retryImage = (ImageView) rootView.findViewById(Norratia.getResourceId("id", "shareRetryImage"));

		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
		retryImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upload();
			}
		});

		video = Norratia.getVideo();
		// With no video the share button is disabled and the progress text says it can't be
		// loaded.
		if (video == null) {
			showVideoNotFound();
		} else {
			// A recording still being finished is shown when its listener hears it is ready.
			video.setListener(new ShareFragmentListener(this));
			if (video.filesExist())
				showVideo(video);
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops a login that ends after the view is gone from posting to its button or starting an
		// upload.
		Norratia.getAuthCenter().removeListener(loginListener);
	}

	void showVideo(Video video) {
		thumbnail.setImageBitmap(BitmapFactory.decodeFile(video.getThumbnailPath()));
		shareButton.setEnabled(true);
	}

	void showVideoNotFound() {
		progressText.setText(Norratia.getString("norratiaCantBeLoaded"));
		shareButton.setEnabled(false);
	}

	/**
	 * Takes the player's choices and starts the upload. A picked network with no stored token
	 * starts its login first, and the upload waits until every login started here has ended;
	 * a login that failed or was closed leaves that network's share to fail.
	 */
	private void share() {
		sharer = new Sharer();
		sharer.message = messageText.getText().toString();
		sharer.shareOnFacebook = facebookBox.isChecked();
		sharer.shareOnTwitter = twitterBox.isChecked();
		sharer.shareOnYoutube = youtubeBox.isChecked();
		sharer.shareOnEmail = emailBox.isChecked();
		// The follow-up shares match the boxes: email reuses the message as its body, Facebook
		// gets the link share and Twitter the status post.
		sharer.emailRequested = sharer.shareOnEmail;
		sharer.emailContent = sharer.message;
		sharer.shareUrlRequested = sharer.shareOnFacebook;
		sharer.postUrlRequested = sharer.shareOnTwitter;

		AuthCenter authCenter = Norratia.getAuthCenter();
		// A network with a stored token is not logged in again. Each started login is recorded in
		// pendingLogins as it begins.
		if (sharer.shareOnFacebook && authCenter.getToken("Facebook") == null) {
			pendingLogins.add("Facebook");
			authCenter.facebookLogin();
		}
		if (sharer.shareOnTwitter && authCenter.getToken("Twitter") == null) {
			pendingLogins.add("Twitter");
			authCenter.twitterLogin();
		}
		if (sharer.shareOnYoutube && authCenter.getToken("YouTube") == null) {
			pendingLogins.add("YouTube");
			authCenter.youtubeLogin();
		}

		// The message doubles as the video title, which sendEmail uses as the subject.
		video.title = sharer.message;
		// The upload starts here only when no login was started. Otherwise it waits for the
		// listener.
		if (pendingLogins.isEmpty())
			upload();
		else
			authCenter.addListener(loginListener);
	}

	/** Called by the auth center, perhaps off the UI thread, when a network's login ends. */
	private void loginEnded(final String networkName) {
		// Posting keeps every change to pendingLogins on the UI thread, where share() fills it.
		shareButton.post(new Runnable() {
			public void run() {
				// remove() is false for a network not being waited on, so only the end of the last
				// pending login uploads, and only once.
				if (pendingLogins.remove(networkName) && pendingLogins.isEmpty()) {
					Norratia.getAuthCenter().removeListener(loginListener);
					upload();
				}
			}
		});
	}

	/**
	 * Also run by the retry image, which sends the same video again with the last Sharer.
	 */
	private void upload() {
		// Kept so sendEmail takes its subject from the video that was uploaded.
		shownVideo = video;
		retryImage.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		progressText.setText(Norratia.getString("norratiaUploading"));
		shownVideo.upload(sharer);
	}

	/**
	 * The "message/rfc822" type offers mail apps in the chooser. The body is the content, a line
	 * break, then the video host link ending in videoId.
	 */
	void sendEmail(String videoId, String content) {
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("message/rfc822");
		email.putExtra(Intent.EXTRA_SUBJECT, shownVideo.title);
		email.putExtra(Intent.EXTRA_TEXT, content + "\n" + "https://www.video-host.example/v/" + videoId);
		startActivity(Intent.createChooser(email, null));
	}
}
