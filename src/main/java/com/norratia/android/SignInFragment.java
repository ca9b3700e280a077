/*
 * Shows a sign-in form; the sign-in button and the keyboard's done action both pass the two fields
 * to tryLogin. tryLogin marks empty fields and shows a no-internet dialog when offline; otherwise
 * it starts LoginTask, which posts the credentials as a form to loginUser off the main thread. On
 * success the returned email, username and token go to preferences, the keyboard hides, the tab
 * stack is popped and refreshed, and an unclaimed-videos dialog may follow. A web view shows a
 * forgot-password link whose custom scheme is intercepted to open ForgotPasswordFragment.
 */
package com.norratia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import android.support.v4.app.Fragment;

/**
 * A fragment that allows a user to sign in to his account.
 */
public class SignInFragment extends Fragment {

    private View view;
    private EditText usernameField;
    private EditText passwordField;
    private Button signInButton;

    /**
     * Set in onAttach; the login task and link handler use it for the tab manager, fragment
     * manager and system services, so both expect the fragment to be attached.
     */
    private NorratiaActivity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast assumes this fragment is only ever attached to a NorratiaActivity; any other
        // host throws ClassCastException here.
        this.activity = (NorratiaActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(Norratia.getResourceId("layout", "z_norratia_fragment_sign_in"), container, false);

        // Inline CSS for the link page's body: transparent background and white, centred, 12px
        // text.
        String htmlStyle =
                "background-color : transparent;" +
                        "color: white;" +
                        "font-family: 'Helvetica Neue', sans-serif;" +
                        "text-align: center;" +
                        "font-weight : light;" +
                        "font-size : 12px;" +
                        // Below are touch-style settings: no callout and no text selection.
                        "-webkit-touch-callout: none;" +
                        "-webkit-user-select: none;";

        // The link uses the kc-forgotpassword scheme so ForgotPasswordLinkHandler can catch the
        // click instead of the web view navigating.
        String forgotPassword =
                "<html><body style=\"" + htmlStyle + "\"><a style=\"color : white;\" href=\"kc-forgotpassword://{}\">" + Norratia.getString("norratiaForgotYourPassword") + "</a></body>" +
                        "</html>";

        ClickCorrectWebView forgotPasswordWebView = (ClickCorrectWebView) view.findViewById(Norratia.getResourceId("id", "forgotPassword"));

        forgotPasswordWebView.setWebViewClient(new ForgotPasswordLinkHandler());
        // The page background is transparent, so the view's own background colour is what shows
        // behind the link.
        forgotPasswordWebView.setBackgroundColor(Norratia.getColor("norratiaCreateProfileBackground"));
        forgotPasswordWebView.loadData(forgotPassword, "text/html; charset=utf-8", "UTF-8");

        usernameField = (EditText) view.findViewById(Norratia.getResourceId("id", "username"));
        passwordField = (EditText) view.findViewById(Norratia.getResourceId("id", "password"));

        //Log in if the user presses the done action on the virtual keyboard.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action starts a login, but the method returns true for every
                // action, so all editor actions are consumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String username = usernameField.getText().toString();
                    String password = passwordField.getText().toString();
                    tryLogin(username, password);
                }
                return true;
            }
        });

        signInButton = (Button) view.findViewById(Norratia.getResourceId("id", "signIn"));
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();
                tryLogin(username, password);
            }
        });

        return view;
    }

    final class ForgotPasswordLinkHandler extends WebFragment.WebFragmentClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Pattern link = Pattern.compile("^(kc-(.*?)://)(.*)");
            Matcher linkMatcher = link.matcher(url);

            // Any kc- link returns true and so never loads in the web view, even if its name is
            // not recognised; other URLs return false and load normally.
            if (linkMatcher.find() && linkMatcher.group(1).length() > 0) {
                Norratia.NorratiaLog.logVerbose("Link of type kc-" + linkMatcher.group(2) + " clicked.");
                if (linkMatcher.group(2).equals("forgotpassword")) {
                    ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
                    activity.getTabFragmentManager().replaceCurrentFragment(forgotPasswordFragment);
                }
                return true;
            }

            return false;
        }
    }

    public void tryLogin(String username, String password) {
        // Both fields are checked before acting, so both errors can show at once.
        boolean validEntry = true;
        if (username.length() == 0) {
            usernameField.setError(Norratia.getString("norratiaUsernameEnter"));
            validEntry = false;
        }
        if (password.length() == 0) {
            passwordField.setError(Norratia.getString("norratiaPasswordEnter"));
            validEntry = false;
        }
        if (validEntry) {
			// Connectivity is checked only after both fields pass.
			if (!Connectivity.isConnected(activity)) {
				NoInternetDialogFragment noInternetDialogFragment =
					new NoInternetDialogFragment();
				noInternetDialogFragment.show(activity.getFragmentManager(), null);
			} else {
            	// The argument order must match doInBackground, which reads params[0] as username
            	// and params[1] as password.
            	new LoginTask().execute(username, password);
			}
        }
    }

    final class LoginTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Stays null if the request throws, so the caller gets null both for exceptions and
            // for non-200 statuses.
            String responseString = null;

            String username = params[0];
            String password = params[1];

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("email_or_username", username));
            nvps.add(new BasicNameValuePair("password", password));

            HttpPost httppost = NorratiaApi.buildFormPost("loginUser", nvps);

            try {
                // Execute HTTP Post Request
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(httppost);
                // The body is read before the status check so it can be logged when the status is
                // bad.
                responseString = EntityUtils.toString(response.getEntity(), "utf-8");
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                	Norratia.NorratiaLog.logError("Bad status code " + response.getStatusLine().getStatusCode() + " in sign in task.");
                	Norratia.NorratiaLog.logError("  responseString: " + responseString);
                	return null;
                }
            } catch (Exception e) {
                Norratia.NorratiaLog.logError("Error in sign in task.");
                e.printStackTrace();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String responseString) {
            Norratia.NorratiaLog.logVerbose("in CreateProfileTask.onPostExecute(...)");
            // The response body carries the user token, so only its presence is logged.
            Norratia.NorratiaLog.logVerbose("    responseString received: " + (responseString != null));

            try {
                // A null responseString makes this throw NullPointerException, which the second
                // catch below handles: a failed request shows the sign-in error.
                JSONObject responseJSON = new JSONObject(responseString);
                // A response with error_code counts as a failure; only codes whose group is
                // "login" show an alert, and other codes give the user no feedback.
                if (responseJSON.has("error_code")) {
                    String errorCode = responseJSON.getString("error_code");
                    String errorGroup = NorratiaApi.getErrorGroup("loginUser", errorCode);
                    if ("login".equals(errorGroup)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder
                                .setNeutralButton(Norratia.getString("norratiaOk"), null)
                                .setTitle(Norratia.getString("norratiaSignInError"))
                                .setMessage(NorratiaApi.getErrorString("loginUser", errorCode));
                        builder.show();
                    }
                } else {
                    // A missing key makes these getters throw JSONException, which is only logged;
                    // because all four reads come before the preferences write, nothing is saved
                    // in that case.
                    String email = responseJSON.getString("email");
                    String username = responseJSON.getString("username");
                    String userToken = responseJSON.getString("user_token");
                    boolean hasUnclaimedVideos = responseJSON.getBoolean("has_unclaimed_videos");

                    SharedPreferences preferences = Norratia.getPreferences();
                    // apply() commits the edit asynchronously, without waiting for the disk write.
                    preferences.edit()
                            .putString("profileEmail",     email)
                            .putString("profileUsername",  username)
                            .putString("profileUserToken", userToken)
                            .apply();

                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

                    // The two pops run in this order, and the tabs are refreshed only after the
                    // profile has been written to preferences.
                    activity.getTabFragmentManager().popToFragment(ProfileFragment.class);

                    activity.getTabFragmentManager().popToFragment(ProfileSettingsFragment.class);

                    activity.getTabFragmentManager().refreshTabs();

                    // The dialog is shown only after the tab stack has been rearranged.
                    if (hasUnclaimedVideos) {
                        UnclaimedVideosDialogFragment unclaimedVideosDialogFragment = new UnclaimedVideosDialogFragment();
                        unclaimedVideosDialogFragment.show(activity.getFragmentManager(), null);
                    }
                }
            } catch (JSONException e) {
                Norratia.NorratiaLog.logError("Error parsing response from sign in task.");
                e.printStackTrace();
            } catch (NullPointerException e) {
                Norratia.NorratiaLog.logError("Null response string from sign in task.");
                e.printStackTrace();
                new AlertDialog.Builder(getActivity())
                        .setNeutralButton(Norratia.getString("norratiaOk"), null)
                        .setTitle(Norratia.getString("norratiaSignInError"))
                        .setMessage(Norratia.getString("norratiaRequestFailed"))
                        .show();
            }
        }
    }
}
