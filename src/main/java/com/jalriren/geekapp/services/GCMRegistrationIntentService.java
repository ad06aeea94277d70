/*
 * Fetches the GCM token on the IntentService worker thread, announces the outcome by local
 * broadcast and, for users already marked registered, posts the token to the server in an
 * AsyncTask. The prefs field is the state shared with that task: registerToken assigns it before
 * starting the task, which reads the user UUID from it.
 */
package com.jalriren.geekapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.jalriren.geekapp.R;
import com.jalriren.geekapp.constants.ApiFeature;
import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.constants.PrefKey;
import com.jalriren.geekapp.constants.ResponseStatus;
import com.jalriren.geekapp.ejb.beans.RegistrationDTO;
import com.jalriren.geekapp.network.JsonHttpClient;
import com.jalriren.geekapp.network.dto.GenericDTO;
import com.jalriren.geekapp.network.dto.GenericRespDTO;
import com.google.gson.Gson;
import com.google.android.gms.iid.InstanceID;

public class GCMRegistrationIntentService extends IntentService {

	/**
	 * Raw AsyncTask: params arrive as Object[] and are cast back to String[], so execute must be
	 * given a String array.
	 */
	private class RegistrationTokenTask extends AsyncTask {

		GenericRespDTO response = null;
		Gson gson = new Gson();

		protected String sendToken(String... params) {
			try {

				GenericDTO dto = new GenericDTO();
				dto.setFeature(ApiFeature.GCM.getEndpoint());
				RegistrationDTO regDto = new RegistrationDTO();
				regDto.setGcmRegId(params[0]);
				dto.setObj(regDto);
				String body = gson.toJson(dto);
				JsonHttpClient client = new JsonHttpClient();
				String postJson = client.postJson(getResources().getString(
						R.string.server_url), body,
						(prefs.getString(PrefKey.USER_UUID.getKey(), null)));
				// Gson returns null for a null body, which the check below reports as failure.
				response = gson.fromJson(postJson, GenericRespDTO.class);
				// This runs on the task's worker thread, and toasts must be shown from the main one.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (response != null
								&& response.getStatusCode() != null
								&& response.getStatusCode().equalsIgnoreCase(
										ResponseStatus.SUCCESS.getCode())) {
							Toast.makeText(getApplicationContext(),
									"Successfully updated the notification token.",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(),
									"Failed to update notification token.",
									Toast.LENGTH_LONG).show();
						}
					}
				});
			} catch (Exception e) {
			}
			// Exceptions are dropped and the result is always empty, so onSendResult learns
			// nothing; the toast is the only feedback.
			return "";
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return sendToken((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onSendResult((String) result);
		}

		protected void onSendResult(String result) {
		}

	}

	public GCMRegistrationIntentService() {
		// The worker thread gets an empty name.
		super("");
	}

	SharedPreferences prefs = null;

	@Override
	protected void onHandleIntent(Intent intent) {

		registerToken();
	}

	private void registerToken() {
		Intent registrationComplete = null;
		String token = null;
		try {
			prefs = getSharedPreferences(PrefGroup.AUTH.getKey(), MODE_PRIVATE);
			InstanceID instanceID = InstanceID
					.getInstance(getApplicationContext());
			token = instanceID.getToken(getString(R.string.gcm_senderId),
					"GCM", null);
			Log.w("GCMRegIntentService", "token received");
			// The success broadcast, carrying the token, is built before the registration check,
			// so it goes out whether or not the token reaches the server.
			registrationComplete = new Intent("RegistrationSuccess");
			registrationComplete.putExtra("token", token);
			// Only registered users send the token to the server
			if (prefs.getBoolean(PrefKey.IS_REGISTERED.getKey(), false)) {
				try {
					new RegistrationTokenTask().execute(new String[]{token});
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			Log.w("GCMRegIntentService", "Registration error");
			// No token extra on failure, so receivers must listen for both action names.
			registrationComplete = new Intent("RegistrationError");
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
	}
}
