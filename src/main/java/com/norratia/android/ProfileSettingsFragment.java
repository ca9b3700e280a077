/*
 * Settings screen with one row for the Norratia account and one each for Facebook, YouTube and
 * Twitter, each row holding a username label and a button that switches between sign-in and
 * sign-out. Row state is read from which SharedPreferences keys exist, in onCreateView and in
 * reload, and is then updated by AuthCenter callbacks while the view exists (registered in
 * onCreateView, removed in onDestroyView). Sign-out buttons open a SignOutDialog that is given
 * this fragment. Sign-in goes through AuthCenter or SignInFragment after a connectivity check.
 * Norratia logout posts to the server in LogoutTask, clears the stored profile keys, pops back to
 * ProfileFragment and refreshes the row.
 */
package com.norratia.android;

import android.support.v4.app.Fragment;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ProfileSettingsFragment extends Fragment implements AuthListener {
	
	/**
	 * Set in onAttach; every click handler and LogoutTask reach the fragment managers through it.
	 */
	NorratiaActivity activity;
	
	public void onAttach(Activity a) {
		super.onAttach(a);
		// Kept so the click handlers and the logout task can reach the tab fragment manager; this
		// cast requires the host to be a NorratiaActivity.
		activity = (NorratiaActivity) a;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The view lookups must follow inflation and come before the refresh calls, because each
		// refresh writes into these views.
		rootView = inflater.inflate(
				Norratia.getResourceId("layout", "z_norratia_fragment_profile_settings"),
				container, false);
		
		norratiaUsernameView = (TextView) rootView.findViewById(Norratia.getResourceId("id", "norratiaUsernameText"));
		facebookUsernameView = (TextView) rootView.findViewById(Norratia.getResourceId("id", "facebookUsernameText"));
		youtubeUsernameView = (TextView) rootView.findViewById(Norratia.getResourceId("id", "youtubeUsernameText"));
		twitterUsernameView = (TextView) rootView.findViewById(Norratia.getResourceId("id", "twitterUsernameText"));
		norratiaSignOutButton = (TextView) rootView.findViewById(Norratia.getResourceId("id", "norratiaSignOutButton"));
		facebookSignOutButton = (TextView) rootView.findViewById(Norratia.getResourceId("id", "facebookSignOutButton"));
		youtubeSignOutButton = (TextView) rootView.findViewById(Norratia.getResourceId("id", "youtubeSignOutButton"));
		twitterSignOutButton = (TextView) rootView.findViewById(Norratia.getResourceId("id", "twitterSignOutButton"));
		
		// Initial state comes straight from preferences, so the rows are right even before any
		// auth callback arrives.
		refreshNorratiaAuth();
		refreshFacebookAuth();
		refreshTwitterAuth();
		refreshYoutubeAuth();
		
		// This row and firstDivider are shown or hidden by norratiaAuthChanged.
		LinearLayout editProfileLayout = (LinearLayout) rootView.findViewById(Norratia.getResourceId("id", "editProfileLayout"));
		editProfileLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditProfileFragment f = new EditProfileFragment();
				activity.getTabFragmentManager().replaceCurrentFragment(f);
			}
		});
		
		LinearLayout termsOfServiceLayout = (LinearLayout) rootView.findViewById(Norratia.getResourceId("id", "termsOfServiceLayout"));
		termsOfServiceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Offline, a NoInternetDialogFragment is shown and nothing is navigated; the
				// privacy row below follows the same rule.
				if(!Connectivity.isConnected(activity)){
					NoInternetDialogFragment f = new NoInternetDialogFragment();
					f.show(activity.getFragmentManager(), null);
				}
				else{
				WebFragment f = new WebFragment();
				Bundle args = new Bundle();
				args.putString("url", "https://www.videoapp.example/tos/");
				f.setArguments(args);
				activity.getTabFragmentManager().replaceCurrentFragment(f);
				}
			}
		});
		
		LinearLayout privacyPolicyLayout = (LinearLayout) rootView.findViewById(Norratia.getResourceId("id", "privacyPolicyLayout"));
		privacyPolicyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Connectivity.isConnected(activity)){
					NoInternetDialogFragment f = new NoInternetDialogFragment();
					f.show(activity.getFragmentManager(), null);
				}
				else{
				WebFragment f = new WebFragment();
				Bundle args = new Bundle();
				args.putString("url", "https://www.videoapp.example/privacy/");
				f.setArguments(args);
				activity.getTabFragmentManager().replaceCurrentFragment(f);
				}
			}
		});
		
		// Registered only after all view fields are set, so callbacks never meet null views; the
		// matching removal is in onDestroyView.
		Norratia.getAuthCenter().addListener(this);
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removing the listener here keeps callbacks from writing into a destroyed view hierarchy.
		Norratia.getAuthCenter().removeListener(this);
	}
	
	/**
	 * Runs the same four refreshes as onCreateView and needs the view to exist, since every
	 * refresh writes into views found there.
	 */
	public void reload() {
		refreshNorratiaAuth();
		refreshFacebookAuth();
		refreshTwitterAuth();
		refreshYoutubeAuth();
	}
	
	/**
	 * Signed in to Norratia only when all three profile keys are stored; if any one is missing, the
	 * row shows as signed out.
	 */
	private void refreshNorratiaAuth() {
		SharedPreferences prefs = Norratia.getPreferences();
		if (prefs.contains("profileUsername") &&
				prefs.contains("profileEmail") &&
				prefs.contains("profileUserToken")) {
			norratiaAuthChanged(true);
		} else {
			norratiaAuthChanged(false);
		}
	}
	
	/**
	 * For each social service only the token key decides the state; when it is present, the label
	 * is filled from a separate username key (FacebookUsername, TwitterUsername, YouTubeUsername),
	 * which may be absent and then shows as empty.
	 */
	private void refreshFacebookAuth() {
		SharedPreferences prefs = Norratia.getPreferences();
		if (prefs.contains("facebook_token")) {
			facebookAuthChanged(true);
			facebookUsernameUpdated();
		} else {
			facebookAuthChanged(false);
		}
	}
	
	private void refreshTwitterAuth() {
		SharedPreferences prefs = Norratia.getPreferences();
		if (prefs.contains("twitter_token")) {
			twitterAuthChanged(true);
			twitterUsernameUpdated();
		} else {
			twitterAuthChanged(false);
		}
	}
	
	private void refreshYoutubeAuth() {
		SharedPreferences prefs = Norratia.getPreferences();
		if (prefs.contains("youtube_token")) {
			youtubeAuthChanged(true);
			youtubeUsernameUpdated();
		} else {
			youtubeAuthChanged(false);
		}
	}
	
	/**
	 * Found in onCreateView and null before it, so every refresh and callback method assumes the
	 * view already exists.
	 */
	private TextView norratiaUsernameView;
	private TextView facebookUsernameView;
	private TextView youtubeUsernameView;
	private TextView twitterUsernameView;
	
	TextView facebookSignOutButton;
	TextView youtubeSignOutButton;
	TextView twitterSignOutButton;
	private TextView norratiaSignOutButton;

	private View rootView;
	
	/**
	 * Called by the Norratia sign-in button only after its connectivity check.
	 */
	public void norratiaLogin() {
		activity.getTabFragmentManager().replaceCurrentFragment(new SignInFragment());
	}
	
	/**
	 * Local sign-out state changes only when LogoutTask's server call succeeds; offline, nothing
	 * is sent.
	 */
	public void norratiaLogout() {
		if(!Connectivity.isConnected(activity)){
			NoInternetDialogFragment f = new NoInternetDialogFragment();
			f.show(activity.getFragmentManager(), null);
		}
		else{
		new LogoutTask().execute();
		}
	}
		
	/*
	 * Callback functions when the user authenticates or resigns from Facebook, Youtube, or Twitter.
	 */
	@Override
	public void facebookAuthChanged(final boolean signedIn) {
		// The updates go through View.post, which runs them on the UI thread, so this callback
		// need not be called there.
		facebookUsernameView.post(new Runnable() {
			@Override
			public void run() {
				// When signed in, the label is left alone here; it is filled by
				// facebookUsernameUpdated.
				if (!signedIn) {
					facebookUsernameView.setText(Norratia.getString("norratiaNoAccountLinked"));
				}
			}
		});
		facebookSignOutButton.post(new Runnable() {
			public void run() {
				// A new listener replaces the old one on every call, so the button always acts on
				// the last state reported: signed in shows inactive colour and opens a
				// SignOutDialog naming the service, signed out shows active colour and starts the
				// AuthCenter login.
				if (signedIn) {
					facebookSignOutButton.setBackgroundColor(Norratia.getColor("norratiaButtonInactive"));
					facebookSignOutButton.setText(Norratia.getString("norratiaSignOut"));
					facebookSignOutButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							SignOutDialog f = new SignOutDialog("Facebook", ProfileSettingsFragment.this);
							f.show(activity.getFragmentManager(), null);
						}
					});
				} else {
					facebookSignOutButton.setBackgroundColor(Norratia.getColor("norratiaButtonActive"));
					facebookSignOutButton.setText(Norratia.getString("norratiaSignIn"));
					facebookSignOutButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if(!Connectivity.isConnected(activity)){
								NoInternetDialogFragment f = new NoInternetDialogFragment();
								f.show(activity.getFragmentManager(), null);
							}
							else{
								Norratia.getAuthCenter().facebookLogin();
							}
						}
					});
				}
			}
		});
	}
	
	/**
	 * Same pattern as facebookAuthChanged, using the YouTube views and youtubeLogin.
	 */
	@Override
	public void youtubeAuthChanged(final boolean signedIn) {
		youtubeUsernameView.post(new Runnable() {
			@Override
			public void run() {
				if (!signedIn) {
					youtubeUsernameView.setText(Norratia.getString("norratiaNoAccountLinked"));
				}
			}
		});
		youtubeSignOutButton.post(new Runnable() {
			public void run() {
				if (signedIn) {
					youtubeSignOutButton.setBackgroundColor(Norratia.getColor("norratiaButtonInactive"));
					youtubeSignOutButton.setText(Norratia.getString("norratiaSignOut"));
					youtubeSignOutButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							SignOutDialog f = new SignOutDialog("YouTube", ProfileSettingsFragment.this);
							f.show(activity.getFragmentManager(), null);
						}
					});
				} else {
					youtubeSignOutButton.setBackgroundColor(Norratia.getColor("norratiaButtonActive"));
					youtubeSignOutButton.setText(Norratia.getString("norratiaSignIn"));
					youtubeSignOutButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if(!Connectivity.isConnected(activity)){
								NoInternetDialogFragment f = new NoInternetDialogFragment();
								f.show(activity.getFragmentManager(), null);
							}
							else{
								Norratia.getAuthCenter().youtubeLogin();
							}
						}
					});
				}
			}
		});
	}
	
	/**
	 * Same pattern as facebookAuthChanged, using the Twitter views and twitterLogin.
	 */
	@Override
	public void twitterAuthChanged(final boolean signedIn) {
		twitterUsernameView.post(new Runnable() {
			@Override
			public void run() {
				if (!signedIn) {
					twitterUsernameView.setText(Norratia.getString("norratiaNoAccountLinked"));
				}
			}
		});
		twitterSignOutButton.post(new Runnable() {
			public void run() {
				if (signedIn) {
					twitterSignOutButton.setBackgroundColor(Norratia.getColor("norratiaButtonInactive"));
					twitterSignOutButton.setText(Norratia.getString("norratiaSignOut"));
					twitterSignOutButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							SignOutDialog f = new SignOutDialog("Twitter", ProfileSettingsFragment.this);
							f.show(activity.getFragmentManager(), null);
						}
					});
				} else {
					twitterSignOutButton.setBackgroundColor(Norratia.getColor("norratiaButtonActive"));
					twitterSignOutButton.setText(Norratia.getString("norratiaSignIn"));
					twitterSignOutButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if(!Connectivity.isConnected(activity)){
								NoInternetDialogFragment f = new NoInternetDialogFragment();
								f.show(activity.getFragmentManager(), null);
							}
							else{
								Norratia.getAuthCenter().twitterLogin();
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Unlike the social callbacks, this writes to the views directly without View.post, so its
	 * callers must be on the UI thread.
	 */
	public void norratiaAuthChanged(boolean success) {
		if (success) {
			// The edit profile row and its divider are visible only while signed in.
			rootView.findViewById(Norratia.getResourceId("id", "editProfileLayout")).setVisibility(View.VISIBLE);
			rootView.findViewById(Norratia.getResourceId("id", "firstDivider")).setVisibility(View.VISIBLE);
			// Signed in via refreshNorratiaAuth means the key exists; the empty default covers any
			// other caller.
			norratiaUsernameView.setText(Norratia.getPreferences().getString("profileUsername", ""));
			norratiaSignOutButton.setBackgroundColor(Norratia.getColor("norratiaButtonInactive"));
			norratiaSignOutButton.setText(Norratia.getString("norratiaSignOut"));
			norratiaSignOutButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SignOutDialog f = new SignOutDialog("Norratia", ProfileSettingsFragment.this);
					f.show(activity.getFragmentManager(), null);
				}
			});
		} else {
			rootView.findViewById(Norratia.getResourceId("id", "editProfileLayout")).setVisibility(View.GONE);
			rootView.findViewById(Norratia.getResourceId("id", "firstDivider")).setVisibility(View.GONE);
			// Signed out, the label shows the same sign-in text as the button.
			norratiaUsernameView.setText(Norratia.getString("norratiaSignIn"));
			norratiaSignOutButton.setBackgroundColor(Norratia.getColor("norratiaButtonActive"));
			norratiaSignOutButton.setText(Norratia.getString("norratiaSignIn"));
			norratiaSignOutButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(!Connectivity.isConnected(activity)){
						NoInternetDialogFragment f = new NoInternetDialogFragment();
						f.show(activity.getFragmentManager(), null);
					}
					else{
					norratiaLogin();
					}
				}
			});
		}
	}

	/**
	 * The name is read when the runnable runs, so it shows whatever is stored at that moment, or
	 * an empty string if the key is absent.
	 */
	@Override
	public void facebookUsernameUpdated() {
		facebookUsernameView.post(new Runnable() {
			@Override
			public void run() {
				facebookUsernameView.setText(Norratia.getPreferences().getString("FacebookUsername", ""));
			}
		});
	}

	@Override
	public void youtubeUsernameUpdated() {
		youtubeUsernameView.post(new Runnable() {
			@Override
			public void run() {
				youtubeUsernameView.setText(Norratia.getPreferences().getString("YouTubeUsername", ""));
			}
		});
	}

	@Override
	public void twitterUsernameUpdated() {
		twitterUsernameView.post(new Runnable() {
			@Override
			public void run() {
				twitterUsernameView.setText(Norratia.getPreferences().getString("TwitterUsername", ""));
			}
		});
	}
	
	/**
	 * Posts logoutUser with an empty parameter list. A non-200 status or any exception logs and
	 * returns early, leaving the profile keys in place, so onPostExecute still shows the row as
	 * signed in.
	 */
	final class LogoutTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... args) {
			HttpPost httpPost = NorratiaApi.buildFormPost("logoutUser", new ArrayList());
			HttpClient client = new DefaultHttpClient();
			HttpResponse response;
			try {
				response = client.execute(httpPost);
				// The body is read before the status check so that it can be logged on failure.
				String responseString = EntityUtils.toString(response.getEntity(), "utf-8");
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					Norratia.NorratiaLog.logError("Bad status code " + response.getStatusLine().getStatusCode() + " in create profile task.");
					Norratia.NorratiaLog.logError("  responseString: " + responseString);
					return null;
				}
			} catch (Exception e) {
				Norratia.NorratiaLog.logError("Error in Norratia logout task.");
				e.printStackTrace();
				return null;
			}
			// Removing these keys makes refreshNorratiaAuth report signed out, because it needs all
			// three.
			SharedPreferences prefs = Norratia.getPreferences();
			prefs.edit()
				.remove("profileUsername")
				.remove("profileUserToken")
				.remove("profileEmail")
				.apply();
			// Called on the background thread; popToFragment runs the pops on the UI thread.
			activity.getTabFragmentManager().popToFragment(ProfileFragment.class);
			return null;
		}
		
		/**
		 * Runs on the UI thread whether doInBackground finished or returned early; the row flips
		 * to signed out only if the keys were removed.
		 */
		@Override
		protected void onPostExecute(Void v) {
			refreshNorratiaAuth();
		}
	}
}
