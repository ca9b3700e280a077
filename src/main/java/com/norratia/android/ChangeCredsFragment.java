/*
 * Lets the user change either their email or their password. onCreateView reads the credential
 * kind from the fragment arguments and relabels the fields and button to match, and tryChangeCred
 * checks the input when the keyboard's done key or the button is pressed. If the input is valid
 * and the device is online, CredChangeTask picks the form field names and API method from credType
 * and posts them off the main thread. It then either saves the returned profile values and shows a
 * confirmation dialog, or puts a mapped error on one of the fields. The activity reference stored
 * in onAttach is used by clearEditTexts and to show the confirmation dialog.
 */
package com.norratia.android;

import android.support.v4.app.Fragment;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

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

/**
 * Expects its arguments to carry a CredType value under "credType"; that value drives the labels,
 * the checks, the form field names and the API method.
 */
public class ChangeCredsFragment extends Fragment {
    enum CredType { EMAIL, PASSWORD }

    private View rootView;
    /**
     * Set only in onCreateView from the "credType" argument; every later switch on the credential
     * kind reads it.
     */
    ChangeCredsFragment.CredType credType;

    private EditText currentCredField;
    private EditText newCredField;
    private EditText newCredAgainField;
    private TextView changeButton;

    /**
     * Cast in onAttach, so a host activity that is not a NorratiaActivity fails there with
     * ClassCastException.
     */
    NorratiaActivity activity;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        this.activity = (NorratiaActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resource ids are resolved by name at runtime through Norratia.getResourceId, not through
        // generated constants.
        rootView = inflater.inflate(Norratia.getResourceId("layout", "z_norratia_fragment_change_creds"), container, false);

        final Bundle args = getArguments();
        if (args != null && args.containsKey("credType")) {
            credType = (ChangeCredsFragment.CredType) args.getSerializable("credType");

            // The current field holds the password in both modes: an email change sends it as
            // "password" and a password change sends it as "old_password".
            currentCredField = (EditText) rootView.findViewById(Norratia.getResourceId("id", "currentPasswordEditText"));
            newCredField = (EditText) rootView.findViewById(Norratia.getResourceId("id", "newCredEditText"));
            newCredAgainField = (EditText) rootView.findViewById(Norratia.getResourceId("id", "newCredAgainEditText"));
            changeButton = (TextView) rootView.findViewById(Norratia.getResourceId("id", "changeCredButton"));

            // Both enum values overwrite these defaults, so the empty strings and -1 are never
            // applied for a non-null credType.
            String newCredHint = "", newCredAgainHint = "", changeButtonLabel = "";
            int inputType = -1;
            switch (credType) {
                case EMAIL:
                    newCredHint = Norratia.getString("norratiaNewEmail");
                    newCredAgainHint = Norratia.getString("norratiaNewEmailAgain");
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                    changeButtonLabel = Norratia.getString("norratiaChangeEmail");
                    break;
                case PASSWORD:
                    newCredHint = Norratia.getString("norratiaNewPassword");
                    newCredAgainHint = Norratia.getString("norratiaNewPasswordAgain");
                    // The password variation masks what is typed; both new-credential fields get
                    // the same input type so they behave alike.
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    changeButtonLabel = Norratia.getString("norratiaChangePassword");
                    break;
            }

            newCredField.setHint(newCredHint);
            newCredField.setInputType(inputType);

            newCredAgainField.setHint(newCredAgainHint);
            newCredAgainField.setInputType(inputType);

            changeButton.setText(changeButtonLabel);
        }

        // Only the confirmation field submits, and only on the done action; returning true
        // consumes every editor action, including ones that are not done.
        newCredAgainField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    tryChangeCred();
                }
                return true;
            }
        });

        // This finds the same view already held in changeButton.
        final TextView changeCredsButton = (TextView) rootView.findViewById(Norratia.getResourceId("id", "changeCredButton"));
        changeCredsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryChangeCred();
            }
        });

        return rootView;
    }

    /**
     * Every check runs before the early return, so all failing fields show their errors together.
     * A later check can replace an earlier error on the same field: an empty new email first gets
     * the "enter email" message, then fails the address pattern and ends with the invalid-email
     * message.
     */
    public void tryChangeCred() {
        String currentCred = currentCredField.getText().toString();
        final String newCred = newCredField.getText().toString();
        String newCredAgain = newCredAgainField.getText().toString();
        boolean valid = true;

        if (currentCred.length() == 0) {
            // The password prompt is used in both modes because this field always holds the
            // current password.
            currentCredField.setError(Norratia.getString("norratiaPasswordEnter"));
            valid = false;
        }

        if (newCred.length() == 0) {
            switch (credType) {
                case EMAIL:
                    newCredField.setError(Norratia.getString("norratiaEmailEnter"));
                    break;
                case PASSWORD:
                    newCredField.setError(Norratia.getString("norratiaPasswordEnter"));
                    break;
            }
            valid = false;
        }

        if (newCredAgain.length() == 0) {
            switch (credType) {
                case EMAIL:
                    newCredAgainField.setError(Norratia.getString("norratiaEmailEnter"));
                    break;
                case PASSWORD:
                    newCredAgainField.setError(Norratia.getString("norratiaPasswordEnter"));
                    break;
            }
            valid = false;
        }

        if (credType == CredType.EMAIL) {
            if (!(Patterns.EMAIL_ADDRESS.matcher(newCred).matches())) {
                newCredField.setError(Norratia.getString("norratiaEmailInvalid"));
                valid = false;
            }
        }

        if (!newCred.equals(newCredAgain)) {
            String newCredDoNotMatchMessage = "";
            switch (credType) {
                case EMAIL:
                    newCredDoNotMatchMessage = Norratia.getString("norratiaNewEmailsDoNotMatch");
                    break;
                case PASSWORD:
                    newCredDoNotMatchMessage = Norratia.getString("norratiaNewPasswordsDoNotMatch");
                    break;
            }
            newCredAgainField.setError(newCredDoNotMatchMessage);
            valid = false;
        }

        if (!valid) {
            return;
        }

        // Connectivity is checked only after validation, so field errors appear even when offline.
        if (!Connectivity.isConnected(getActivity())) {
            NoInternetDialogFragment alert = new NoInternetDialogFragment();
            alert.show(getActivity().getFragmentManager(), null);
            return;
        }

        // Order matters: submitChange reads params[0] as the new credential and params[1] as the
        // current one.
        new CredChangeTask().execute(newCred, currentCred);
    }

    public void clearEditTexts() {
        currentCredField.setText("");
        newCredField.setText("");
        newCredAgainField.setText("");

        // The keyboard is hidden through the root view's window token, using the activity stored
        // in onAttach.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    /**
     * An inner class, so it reads credType and the fragment's fields directly and reports results
     * on them.
     */
    final class CredChangeTask extends AsyncTask<String, Void, String> {
        /**
         * Set in doInBackground and read in onPostExecute, which runs afterwards on the main
         * thread, to map error codes for the same API method.
         */
        private String apiMethod;

        @Override
        protected String doInBackground(String... params) {
            return submitChange(params);
        }

        /**
         * Returns the response body on HTTP 200 and null on any other status. After an exception
         * it returns responseString, which is still null if the request or the body read failed.
         */
        private String submitChange(String... params) {
            String responseString = null;
            String newCred = params[0];
            String currentCred = params[1];

            String currentCredParam = "", newCredParam = "";
            switch (credType) {
                case EMAIL:
                    currentCredParam = "password";
                    newCredParam = "new_email";
                    apiMethod = "changeEmailUser";
                    break;
                case PASSWORD:
                    currentCredParam = "old_password";
                    newCredParam = "new_password";
                    apiMethod = "changePasswordUser";
                    break;
            }
            ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
            postParams.add(new BasicNameValuePair(currentCredParam, currentCred));
            postParams.add(new BasicNameValuePair(newCredParam, newCred));

            final HttpPost httpPost = NorratiaApi.buildFormPost(apiMethod, postParams);

            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse response = httpclient.execute(httpPost);
                responseString = EntityUtils.toString(response.getEntity(), "utf-8");
                // A non-200 body is logged and dropped even if it holds an error code, so the user
                // sees the generic failure message instead of a mapped one.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    return responseString;
                }
                else {
                    Norratia.NorratiaLog.logError("Bad status code " + response.getStatusLine().getStatusCode() + " in change cred task.");
                    Norratia.NorratiaLog.logError("  responseString: " + responseString);
                    return null;
                }
            }
            catch (Exception e) {
                Norratia.NorratiaLog.logError("Error in executing httpclient in change cred task.");
                e.printStackTrace();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                JSONObject jsonResponse;
                // A null response becomes an error object with no "error_code", so getString below
                // throws and the catch reports the failure on the new-credential field.
                if (response == null) {
                    Norratia.NorratiaLog.logError("Null response string in change cred task.");
                    jsonResponse = new JSONObject("{'error':'Null response string.'}");
                }
                else {
                    jsonResponse = new JSONObject(response);
                }
                // Success is judged by the absence of an "error" key, not only by the 200 status
                // that let the body through.
                if (!jsonResponse.has("error")) {
                    // the user token is kept out of the log
                    JSONObject loggedResponse = new JSONObject(jsonResponse.toString());
                    loggedResponse.remove("user_token");
                    Norratia.NorratiaLog.logVerbose("response from change cred task: " + loggedResponse.toString(3));

                    // Only keys present in the response are written, so missing ones keep their
                    // stored values; apply commits asynchronously.
                    final SharedPreferences.Editor editor = Norratia.getPreferences().edit();
                    if (jsonResponse.has("user_token")) {
                        editor.putString("profileUserToken", jsonResponse.getString("user_token"));
                    }
                    if (jsonResponse.has("email")) {
                        editor.putString("profileEmail", jsonResponse.getString("email"));
                    }
                    if (jsonResponse.has("username")) {
                        editor.putString("profileUsername", jsonResponse.getString("username"));
                    }
                    editor.apply();

                    final ChangeCredsDialog changeCredsDialog = new ChangeCredsDialog(ChangeCredsFragment.this);
                    changeCredsDialog.show(activity.getFragmentManager(), null);
                }
                else {
                    String errorCode = jsonResponse.getString("error_code");
                    // Error codes in the "existence" group go on the current-credential field.
                    // Every other group, including codes the mapping does not know, goes on the
                    // new-credential field.
                    if ("existence".equals(NorratiaApi.getErrorGroup(apiMethod, errorCode))) {
                        currentCredField.setError(NorratiaApi.getErrorString(apiMethod, errorCode));
                    }
                    else {
                        newCredField.setError(NorratiaApi.getErrorString(apiMethod, errorCode));
                    }
                }
            }
            catch (JSONException e) {
                // This also covers a 200 body that is not valid JSON, which ends with the same
                // generic failure message.
                Norratia.NorratiaLog.logError("Error parsing json response in change cred task.");
                newCredField.setError(Norratia.getString("norratiaRequestFailed"));
            }
        }
    }
}
