/*
 * When its broadcast arrives, fetches a fresh GCM token and reports it to the server with the user
 * UUID from the auth preferences. Here getToken runs inside the AsyncTask, so onReceive returns at
 * once; the receiver's context, prefs and token fields are the state that task reads and writes.
 */
package com.jalriren.geekapp.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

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

public class UpdateReceiver extends BroadcastReceiver {

  SharedPreferences prefs = null;

  String token = "";

  Context context = null;

  @Override
  public void onReceive(Context context, Intent intent) {
      Log.w("Application Updated", "Successfully");
      // Stored so the task, which runs after this call returns, can reach resources and the
      // Instance ID.
      this.context = context;
      // Must be assigned before updateToken, since the task reads the UUID from it.
      prefs = context.getSharedPreferences(PrefGroup.AUTH.getKey(), Context.MODE_PRIVATE);

      // Only failures in starting the task reach this catch; errors inside it are swallowed there.
      try {
          updateToken();
      } catch (Exception e) {
          e.printStackTrace();
      }
  }

  private void updateToken() {
      // The "" argument is ignored because the token is fetched inside the task.
      new TokenUpdateTask().execute(new String[]{""});
      
  }

  private class TokenUpdateTask extends AsyncTask {

      GenericRespDTO response = null;
      Gson gson = new Gson();

      protected String sendToken(String... params) {
          try {
              // Blocking calls, kept off the main thread by running in doInBackground.
              InstanceID instanceID = InstanceID.getInstance(context.getApplicationContext());
              token = instanceID.getToken(context.getString(R.string.gcm_senderId),
                      "GCM", null);
              Log.w("GCMRegIntentService", "token received");
              GenericDTO dto = new GenericDTO();
              dto.setFeature(ApiFeature.GCM.getEndpoint());
              RegistrationDTO regDto = new RegistrationDTO();
              regDto.setGcmRegId(token);
              dto.setObj(regDto);
              String body = gson.toJson(dto);
              JsonHttpClient client = new JsonHttpClient();
              String postJson = client.postJson(context.getResources().getString(
                      R.string.server_url), body,
                      (prefs.getString(PrefKey.USER_UUID.getKey(), null)));
              // Null when postJson returned null.
              response = gson.fromJson(postJson, GenericRespDTO.class);
              if (response != null
                      && response.getStatusCode() != null
                      && response.getStatusCode().equalsIgnoreCase(
                              ResponseStatus.SUCCESS.getCode())) {
              } else {
              }
          } catch (Exception e) {
          }
          // Always empty, so onSendResult learns nothing of the outcome.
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
}
