/*
 * Lets a user ask for a password reset by username or email address. The keyboard Done action and
 * the reset button run the same check: an empty field gets an error, a missing connection shows
 * NoInternetDialogFragment, and otherwise ResetPasswordTask posts the value. The task reads the
 * response on the background thread; onPostExecute parses it as JSON and shows
 * ForgotPasswordDialog with the result.
 */
package com.norratia.android;

import android.support.v4.app.Fragment;
import android.app.Activity;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordFragment extends Fragment {
	NorratiaActivity activity;
	private View view;
	private EditText usernameField;
	
	public ForgotPasswordFragment() {
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        this.activity = (NorratiaActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(Norratia.getResourceId("layout", "z_norratia_fragment_forgot_password"), container, false);
		
		// Username or email address field
        usernameField = (EditText) view.findViewById(Norratia.getResourceId("id", "usernameOrEmail"));
        usernameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	@Override
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        		// Only the Done action triggers a request, using the same checks as the reset
        		// button below.
        		if (actionId == EditorInfo.IME_ACTION_DONE) {
	        		String usernameOrEmail = usernameField.getText().toString();

					if (usernameOrEmail.length() == 0) {
						usernameField.setError(Norratia.getString("norratiaEnterUsernameOrEmail"));
					} else {
						if (Connectivity.isConnected(getActivity())) {
							new ResetPasswordTask().execute(usernameOrEmail);
						} else {
							DialogFragment noInternet = new NoInternetDialogFragment();
							noInternet.show(getActivity().getFragmentManager(), null);
						}
					}
	        	}
        		// Returning true consumes every editor action, so actions other than Done are
        		// swallowed and do nothing.
        		return true;
			}
        });

        TextView resetPassword = (TextView) view.findViewById(Norratia.getResourceId("id", "resetPassword"));
        resetPassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		// This repeats the Done-action logic above, so a change to one path has to be made
        		// in the other as well.
        		String usernameOrEmail = usernameField.getText().toString();

				if (usernameOrEmail.length() == 0) {
					usernameField.setError(Norratia.getString("norratiaEnterUsernameOrEmail"));
				} else {
					if (Connectivity.isConnected(getActivity())) {
						new ResetPasswordTask().execute(usernameOrEmail);
					} else {
						DialogFragment noInternet = new NoInternetDialogFragment();
						noInternet.show(getActivity().getFragmentManager(), null);
					}
				}
            }
        });

        return view;
	}
	
	/**
	 * An inner class rather than a static one, so onPostExecute can reach the fragment's activity
	 * field and pass ForgotPasswordFragment.this to the dialog.
	 */
	final class ResetPasswordTask extends AsyncTask<String, Void, String> {

		/**
		 * Runs on the background thread. It returns the body only on HTTP 200 and returns null
		 * after logging for any other status. On an exception it returns whatever body was read
		 * before the throw, which is still null if the request itself failed.
		 */
		private String requestReset(String...params) {
			String usernameOrEmail = params[0];
			
			List<NameValuePair> postPairs = new ArrayList<NameValuePair>();
			postPairs.add(new BasicNameValuePair("email_or_username", usernameOrEmail));
			// The server receives the input in the form field "email_or_username";
			// NorratiaApi.buildFormPost builds the POST from the name "resetPasswordUser" and
			// these pairs.
			HttpPost post = NorratiaApi.buildFormPost("resetPasswordUser", postPairs);
			String responseString = null;
			try {
				DefaultHttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(post);
				// The body is read before the status check so that it can be logged when the
				// status is not 200.
				responseString = EntityUtils.toString(response.getEntity(), "utf-8");

		        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return responseString;
				} else {
					Norratia.NorratiaLog.logError("Bad status code " + response.getStatusLine().getStatusCode() + " in reset password task.");
					Norratia.NorratiaLog.logError("  responseString: " + responseString);
		        	return null;
				}
			} catch (Exception e) {
				Norratia.NorratiaLog.logError("Error in Norratia reset password task.");
				e.printStackTrace();
	        	return responseString;
			}
		}

		@Override
		protected void onPostExecute(String responseString) {
			try {
				JSONObject json = null;
				// A null result is turned into an empty JSON object, so the dialog is still shown
				// when the request failed. A body that is not valid JSON throws JSONException
				// instead, and no dialog appears.
				if (responseString == null) {
					json = new JSONObject("{}");
				} else {
					json = new JSONObject(responseString);
				}
				// This dialog is an android.app.DialogFragment, so it is shown through the
				// activity's framework fragment manager, not the support manager that hosts this
				// fragment.
				DialogFragment forgotPasswordDialog = new ForgotPasswordDialog(json, ForgotPasswordFragment.this);
				forgotPasswordDialog.show(activity.getFragmentManager(), null);
			} catch (JSONException e) {
				Norratia.NorratiaLog.logError("Error parsing response string in reset password task.");
				e.printStackTrace();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return requestReset(params);
		}
	}
}
