/*
 * Shows the create-profile form: username, password and email fields, a create button, and a web
 * view holding the agreement blurb with in-app links. Each field is checked locally when it loses
 * focus, and username and email are then also sent to the server by a ValidateTask, whose reply
 * can set an error on the matching field. Submitting, from the button or the email keyboard's done
 * action, runs submitProfile, which checks all fields, asks the user to confirm the email, and
 * then starts a CreateUserTask. On success that task saves the returned profile to shared
 * preferences and returns the tab stack to the profile page.
 */
package com.norratia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import android.support.v4.app.Fragment;

public class CreateProfileFragment extends Fragment
{
    // Constants
    private static final String USERNAME_MIN_CHAR_STRING = "norratiaUsernameMinCharacters";
    /**
     * Usernames of 1 to 4 characters are rejected with the minimum-length message. An empty
     * username passes this check and is only caught by submitProfile.
     */
    private static final int MINIMUM_USERNAME_CHARS = 5;
    private static final String USERNAME_MAX_CHAR_STRING = "norratiaUsernameMaxCharacters";
    /**
     * This bound is exclusive: validateUsername rejects a length of 16 or more, so the longest
     * accepted username has 15 characters.
     */
    private static final int MAXIMUM_USERNAME_CHARS = 16;

    private static final String PASSWORD_MIN_CHAR_STRING = "norratiaPasswordMinCharacters";
    /**
     * Passwords of 1 to 5 characters fail. An empty password passes here and is reported only by
     * submitProfile.
     */
    private static final int MINIMUM_PASSWORD_CHARS = 6;
    private static final String PASSWORD_MAX_CHAR_STRING = "norratiaPasswordMaxCharacters";
    /**
     * This bound is exclusive: a length of 31 or more fails, so the longest accepted password has
     * 30 characters.
     */
    private static final int MAXIMUM_PASSWORD_CHARS = 31;

    private static final String EMAIL_INVALID_STRING = "norratiaEmailInvalid";

    /**
     * These values choose both the server endpoint that ValidateTask posts to and the field that
     * its reply error is set on.
     */
    private static final int VALIDATE_TASK_USERNAME = 0;
    private static final int VALIDATE_TASK_EMAIL = 1;

    /**
     * A server reply that carries this key is treated as a failure, and its value is mapped to a
     * message through NorratiaApi.getErrorString or getErrorGroup.
     */
    private static final String RESPONSE_ERROR_CODE = "error_code";

    /**
     * This message feeds the confirmation dialog, and each %@ marker in it is replaced with the
     * entered email.
     */
    private static final String EMAIL_ENTERED_STRING = "norratiaEmailEntered";

    /**
     * Web view client for the agreement blurb, so that kc- links are handled inside the app
     * instead of being loaded by the web view.
     */
    final class PrivacyLinkClient extends WebViewClient
    {
        @Override
        public final void onPageFinished(WebView view, String url)
        {
            WaitingProgressBarMarshal.removeFrom(view);
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Links look like kc-<type>://<payload>; a "link" payload is json holding the url to open
            final String regex = "^(kc-(.*?)://)(.*)";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(url);
            if(m.find())
            {
                if(m.group(1).length() > 0)
                {
                    Norratia.log.logVerbose("Link of type kc-" + m.group(2) + " clicked.");
                    if(m.group(2).equals("link")) {
                        try {
                            Norratia.log.logVerbose("json: " + m.group(3));
                            JSONObject profile = new JSONObject(m.group(3));
                            String link = profile.getString("url");
                            WebFragment fragment = new WebFragment();
                            Bundle args = new Bundle();
                            args.putString("url", link);
                            fragment.setArguments(args);
                            activity.getTabFragmentManager().replaceCurrentFragment(fragment);
                        }
                        catch(JSONException e){
                            Norratia.log.logError("Error parsing json from create profile link.");
                            e.printStackTrace();
                        }
                    }
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Runs one server-side check of a username or an email off the main thread and shows any
     * reported error on the matching field. A new instance is created for each check, since an
     * AsyncTask runs only once.
     */
    final class ValidateTask extends AsyncTask<String, Void, String>
    {
        private int validationType;

        /**
         * type is VALIDATE_TASK_USERNAME or VALIDATE_TASK_EMAIL. Any other value is logged and
         * sends no request.
         */
        ValidateTask(int type)
        {
            super();
            validationType = type;
        }

        /**
         * Runs on the background thread. It returns the response body only for HTTP 200. It
         * returns null for an empty input (no request is sent), an unknown type or a non-200
         * status. If the request throws, the value read so far is returned, which is null when the
         * body was never read.
         */
        private String requestValidation(String... input)
        {
            String inputValue = input[0];
            if (inputValue.length() == 0)
            {
                return null;
            }

            HttpPost httppost;
            String responseString = null;

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            switch (validationType)
            {

            case VALIDATE_TASK_USERNAME:
                nameValuePairs.add(new BasicNameValuePair("username", inputValue));
                httppost = NorratiaApi.buildFormPost("validateUsernameUser", nameValuePairs);
                break;
            case VALIDATE_TASK_EMAIL:
                nameValuePairs.add(new BasicNameValuePair("email", inputValue));
                httppost = NorratiaApi.buildFormPost("validateEmailUser", nameValuePairs);
                break;
            default:
                Norratia.log.logError("No validate task type "+validationType+" for getting response.");
                return null;
            }


            try
            {
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse response = httpclient.execute(httppost);
                responseString = EntityUtils.toString(response.getEntity(), "utf-8");
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                // The body is read before the status check so that it can be logged when the
                // status is not 200.
                if (statusCode == HttpStatus.SC_OK)
                {
                } else
                {
                    Norratia.log.logError("Bad status code " + statusLine.getStatusCode() + " in validate task.");
                    Norratia.log.logError("  responseString: " + responseString);
                    responseString = null;
                }
            } catch (Exception e)
            {
                Norratia.log.logError("Error in validate task.");
                e.printStackTrace();
            }
            return responseString;
        }

        /**
         * Runs on the main thread, so it can set field errors. A reply without error_code means
         * the value is acceptable and nothing changes, because the field's error was already
         * cleared before the task started. Parse failures are logged and leave the field
         * untouched.
         */
        @Override
        protected void onPostExecute(String responseString)
        {
            try
            {
                JSONObject responseObject = new JSONObject(responseString);
                if (responseObject.has(RESPONSE_ERROR_CODE))
                {
                    switch (validationType)
                    {
                    case VALIDATE_TASK_USERNAME:
                        usernameField.setError(NorratiaApi.getErrorString("validateUsernameUser", responseObject.getString(RESPONSE_ERROR_CODE)));
                        break;
                    case VALIDATE_TASK_EMAIL:
                        emailField.setError(NorratiaApi.getErrorString("validateEmailUser", responseObject.getString(RESPONSE_ERROR_CODE)));
                        break;
                    default:
                        Norratia.log.logError("No validate task type " + validationType + " for parsing response.");
                        break;
                    }
                }
            } catch (JSONException e)
            {
                Norratia.log.logError("Error parsing response from validate task.");
                e.printStackTrace();
            } catch (NullPointerException e)
            {
                Norratia.log.logWarning("Null response string from validate task.");
            }
        }

        @Override
        protected String doInBackground(String... input)
        {
            return requestValidation(input);
        }
    }

    /**
     * Posts username, password and email to the createUser endpoint. It then either routes the
     * server's error to a field or stores the new profile and leaves the form.
     */
    final class CreateUserTask extends AsyncTask<String, Void, String>
    {
        /**
         * Expects its input in the order username, password, email, matching the execute call in
         * submitProfile. It returns the body for HTTP 200 and null for any other status.
         */
        private String requestCreateUser(String... input)
        {
            String username = input[0];
            String password = input[1];
            String email = input[2];
            HttpPost httppost;
            String responseString = null;

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("username", username));
            nameValuePairs.add(new BasicNameValuePair("password", password));
            nameValuePairs.add(new BasicNameValuePair("email", email));
            httppost = NorratiaApi.buildFormPost("createUser", nameValuePairs);

            try
            {
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse response = httpclient.execute(httppost);
                responseString = EntityUtils.toString(response.getEntity(), "utf-8");
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == HttpStatus.SC_OK)
                {
                } else
                {
                    Norratia.log.logError("Bad status code " + statusLine.getStatusCode() + " in create profile task.");
                    Norratia.log.logError("  responseString: " + responseString);
                    responseString = null;
                }
            } catch (Exception e)
            {
                Norratia.log.logError("Error in create profile task.");
                e.printStackTrace();
            }
            return responseString;
        }
        
        @Override
        protected void onPostExecute(String responseString)
        {
            Norratia.log.logVerbose("in CreateProfileTask.onPostExecute(...)");
            // The body holds the user token, so only whether it is null is logged.
            Norratia.log.logVerbose("    responseString: " + (responseString == null ? "null" : "[hidden]"));

            try
            {
                JSONObject responseObject = new JSONObject(responseString);
                if (responseObject.has(RESPONSE_ERROR_CODE))
                {
                    String errorCode = responseObject.getString(RESPONSE_ERROR_CODE);
                    String errorString = NorratiaApi.getErrorString("createUser", errorCode);
                    // The error group decides which field shows the message. A group that matches
                    // none of the three fields falls back to a generic alert dialog.
                    String errorGroup = NorratiaApi.getErrorGroup("createUser", errorCode);
                    if("username".equals(errorGroup))
                    {
                        usernameField.setError(errorString);
                    }
                    else if("password".equals(errorGroup))
                    {
                        passwordField.setError(errorString);
                    }
                    else if("email".equals(errorGroup))
                    {
                        emailField.setError(errorString);
                    }
                    else
                    {
                        Norratia.log.logError("Unknown error group "+errorGroup+" for error code "+errorCode+" in response for create user task.");
                        AlertDialog.Builder errorBuilder = new AlertDialog.Builder(getActivity());
                        errorBuilder.setNeutralButton(Norratia.getString("norratiaOk"), null);
                        errorBuilder.setTitle(Norratia.getString("norratiaProfileErrorTitle"));
                        errorBuilder.setMessage(Norratia.getString("norratiaProfileErrorMessage"));
                        errorBuilder.show();
                    }
                }
                else
                {
                    // All four values are read before anything is written. A reply missing any of
                    // them throws JSONException, so no partial profile is saved.
                    String profileEmail = responseObject.getString("email");
                    String profileUsername = responseObject.getString("username");
                    String profileUserToken = responseObject.getString("user_token");
                    boolean hasUnclaimedVideos = responseObject.getBoolean("has_unclaimed_videos");

                    SharedPreferences prefs = Norratia.getPreferences();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("profileEmail", profileEmail);
                    editor.putString("profileUsername", profileUsername);
                    editor.putString("profileUserToken", profileUserToken);
                    // apply updates the in-memory preferences at once and writes to disk
                    // asynchronously, so the tabs refreshed below already see the new profile.
                    editor.apply();

                    // Hide the keyboard and go to the profile page.
                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);

                    // Pops back to the profile fragment and refreshes the tabs so they reflect the
                    // saved user. The unclaimed-videos dialog is then shown on top.
                    activity.getTabFragmentManager().popToFragment(ProfileFragment.class);
                    activity.getTabFragmentManager().refreshTabs();
                    if(hasUnclaimedVideos)
                    {
                        DialogFragment unclaimedVideosDialog = new UnclaimedVideosDialogFragment();
                        unclaimedVideosDialog.show(activity.getFragmentManager(), null);
                    }
                }
            } catch (JSONException e)
            {
                Norratia.log.logError("Error parsing response from create user task.");
                e.printStackTrace();
            } catch (NullPointerException e)
            {
                Norratia.log.logError("Null response string from create user task.");
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... input)
        {
            return requestCreateUser(input);
        }
    }

    // Member variables
    private NorratiaActivity activity;

    /**
     * These field references are read by the tasks' onPostExecute to show server errors. They are
     * set in onCreateView, before any listener can start a task.
     */
    private EditText usernameField;
    private EditText passwordField;

    private EditText emailField;

    private Button createButton;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // This cast assumes the fragment is only ever attached to a NorratiaActivity, and it throws
        // otherwise. The tasks reach the tab fragment manager through this field.
        this.activity = (NorratiaActivity) activity;
    }

    private View rootView;

    /**
     * Resources are looked up by name through Norratia.getResourceId. The layout must therefore
     * contain the privacyAndTerms, username, password, email and createProfile ids; otherwise
     * findViewById returns null and the calls that follow throw.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(Norratia.getResourceId("layout", "z_norratia_fragment_create_profile"), container, false);

        ClickCorrectWebView webView = (ClickCorrectWebView) rootView.findViewById(Norratia.getResourceId("id", "privacyAndTerms"));
        webView.setWebViewClient(new PrivacyLinkClient());
        webView.setBackgroundColor(Norratia.getColor("norratiaCreateProfileBackground"));
        // Swallow move events so the blurb can't be scrolled
        webView.setOnTouchListener(new View.OnTouchListener() {
            // Only move events are consumed. Down and up events return false and reach the web
            // view, so links in the blurb still respond to taps.
            @Override public final boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE)
                    return true;
                return false;
            }
        });

        String agreementFormat = Norratia.getString("norratiaAgreementBlurb");

        String privacyPolicy = Norratia.getString("norratiaPrivacyPolicy");
        String termsOfService = Norratia.getString("norratiaTermsOfService");
        String privacyPolicyReplacement = "<a style=\"color : white;\" href=\"kc-link://{url:'https://www.sdk-vendor.example/privacy/'}\">" + privacyPolicy + "</a>";
        String termsOfServiceReplacement = "<a style=\"color : white;\" href=\"kc-link://{url:'https://www.sdk-vendor.example/tos/'}\">" + termsOfService + "</a>";
        String htmlStyle = "background-color : transparent;color: white;font-family: 'Helvetica Neue', sans-serif;text-align: center;font-weight : light;font-size : 12px;-webkit-touch-callout: none;-webkit-user-select: none;";

        // Each occurrence of the localized link text inside the blurb is wrapped in a kc-link
        // anchor that PrivacyLinkClient handles. If the blurb string lacks the exact link text,
        // that part stays plain, with no link.
        String agreementBlurb = agreementFormat.replace(privacyPolicy, privacyPolicyReplacement);
        agreementBlurb = agreementBlurb.replace(termsOfService, termsOfServiceReplacement);

        webView.loadData("<html><body style=\"" + htmlStyle + "\">" + agreementBlurb + "</body></html>", "text/html; charset=utf-8", "utf-8");

        usernameField = (EditText) rootView.findViewById(Norratia.getResourceId("id", "username"));
        usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View view, boolean hasFocus)
            {
                // Checks run only when focus leaves the field. The server check is skipped when
                // the local check fails or there is no connection, so offline users see only local
                // errors.
                if (hasFocus == false)
                {
                    String username = usernameField.getText().toString();
                    if (validateUsername(username))
                    {
                        if (Connectivity.isConnected(getActivity()))
                        {
                            usernameField.setError(null);
                            // Clears any earlier server error before the new request, whose reply
                            // may set one again.
                            new ValidateTask(VALIDATE_TASK_USERNAME).execute(username);
                        }
                    }
                }
            }
        });

        passwordField = (EditText) rootView.findViewById(Norratia.getResourceId("id", "password"));
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (hasFocus == false)
                {
                    String password = passwordField.getText().toString();
                    // Passwords are only checked locally, and no server request is made for them.
                    validatePassword(password);
                }
            }
        });

        emailField = (EditText) rootView.findViewById(Norratia.getResourceId("id", "email"));
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (hasFocus == false)
                {
                    String email = emailField.getText().toString();
                    if (validateEmail(email))
                    {
                        if (Connectivity.isConnected(getActivity()))
                        {
                            new ValidateTask(VALIDATE_TASK_EMAIL).execute(email);
                        }
                    }
                }
            }
        });

        // The done key on the email keyboard submits the form. The email is checked first, so an
        // invalid address stops here with its error shown, and submitProfile then checks every
        // field again. Returning true consumes every editor action on this field, including
        // actions other than done.
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    String username = usernameField.getText().toString();
                    String password = passwordField.getText().toString();
                    String email = emailField.getText().toString();

                    if (validateEmail(email))
                    {
                        submitProfile(username, password, email);
                    }
                }
                return true;
            }
        });

        createButton = (Button) rootView.findViewById(Norratia.getResourceId("id", "createProfile"));
        // The button submits without the email pre-check, because submitProfile performs all the
        // checks itself.
        createButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();
                String email = emailField.getText().toString();

                submitProfile(username, password, email);
            }
        });

        return rootView;
    }

    // Helper methods
    final boolean validateUsername(String username)
    {
        // Sets or clears the field error and returns whether the name is within the length limits.
        // An empty name passes, so a blank field shows no error when it loses focus, and
        // submitProfile reports empty fields separately. Example: abc (3 characters) fails the
        // minimum, a 16-character name fails the maximum, and a 10-character name passes.
        if (username.length() < MINIMUM_USERNAME_CHARS && username.length() > 0)
        {
            usernameField.setError(Norratia.getString(USERNAME_MIN_CHAR_STRING));
            return false;
        }

        if (username.length() >= MAXIMUM_USERNAME_CHARS)
        {
            usernameField.setError(Norratia.getString(USERNAME_MAX_CHAR_STRING));
            return false;
        }

        usernameField.setError(null);
        return true;
    }

    /**
     * Same rules as validateUsername with the limits 6 and 31. An empty password passes, while 1
     * to 5 characters, or 31 and more, fail.
     */
    final boolean validatePassword(String password)
    {
        if (password.length() < MINIMUM_PASSWORD_CHARS && password.length() > 0)
        {
            passwordField.setError(Norratia.getString(PASSWORD_MIN_CHAR_STRING));
            return false;
        }

        if (password.length() >= MAXIMUM_PASSWORD_CHARS)
        {
            passwordField.setError(Norratia.getString(PASSWORD_MAX_CHAR_STRING));
            return false;
        }

        passwordField.setError(null);
        return true;
    }

    /**
     * Only the format is checked, using Android's Patterns.EMAIL_ADDRESS. An empty email passes
     * and is left to submitProfile.
     */
    final boolean validateEmail(String email)
    {
        if (email.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(email).matches())
        {
            emailField.setError(Norratia.getString(EMAIL_INVALID_STRING));
            return false;
        }

        emailField.setError(null);
        return true;
    }

    /**
     * Works in two passes: first the length and format checks on all three fields, then, only if
     * all of them passed, the empty checks. Example: username abc with an empty password shows
     * only the username error, because an empty password passes the first pass and the second pass
     * is skipped. Nothing is sent until the user confirms the email in the dialog.
     */
    final void submitProfile(String username, String password, String email)
    {
        boolean success = true;
        // Every field is validated so each one shows its own error
        if (!validateUsername(username))
        {
            success = false;
        }
        if (!validatePassword(password))
        {
            success = false;
        }
        if (!validateEmail(email))
        {
            success = false;
        }
        
        if (success)
        {
            if (username.length() == 0)
            {
                usernameField.setError(Norratia.getString("norratiaUsernameEnter"));
                success = false;
            }
            if (password.length() == 0)
            {
                passwordField.setError(Norratia.getString("norratiaPasswordEnter"));
                success = false;
            }
            if (email.length() == 0)
            {
                emailField.setError(Norratia.getString("norratiaEmailEnter"));
                success = false;
            }
        }

        if (success == false)
        {
            return;
        } 
        else
        {
            String emailEnteredMessage = Norratia.getString(EMAIL_ENTERED_STRING);
            // %@ is the placeholder in the localized message, and each occurrence becomes the
            // entered email.
            emailEnteredMessage = emailEnteredMessage.replace("%@", email);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(Norratia.getString("norratiaYes"), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Connectivity is checked when Yes is tapped, not when the dialog was opened.
                    // Without a connection a dialog is shown and no request is sent.
                    if(!Connectivity.isConnected(getActivity()))
                    {
                        DialogFragment noInternetDialog = new NoInternetDialogFragment();
                        noInternetDialog.show(activity.getFragmentManager(), null);
                    }
                    else
                    {
                        // A new task is created for each submission because an AsyncTask runs only
                        // once. Each Yes tap sends its own createUser request.
                        new CreateUserTask().execute(username, password, email);
                    }
                }
            });

            // No closes the dialog without any action, leaving the fields as they were so they can
            // be corrected.
            builder.setNegativeButton(Norratia.getString("norratiaNo"), null);
            builder.setTitle(Norratia.getString("norratiaEmailCorrect"));
            builder.setMessage(emailEnteredMessage);
            builder.show();
        }
    }
}
