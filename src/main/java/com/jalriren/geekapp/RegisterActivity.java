/*
 * Runs the registration screen: it reads an email address, waits for a push token, then posts a
 * registration request with a per-install UUID and opens MainActivity once the server answers with
 * success. onCreate loads or creates the UUID and, if Google Play Services is usable, starts
 * GCMRegistrationIntentService. While the activity is resumed, registrationReceiver stores the
 * token from a RegistrationSuccess broadcast in gcmRegId. The Register button checks the email and
 * that token, then runs RegistrationTask, which reads the email, userUUID and prefs fields from
 * its background thread.
 */
package com.jalriren.geekapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalriren.geekapp.app.AppController;
import com.jalriren.geekapp.constants.ApiFeature;
import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.constants.PrefKey;
import com.jalriren.geekapp.constants.ResponseStatus;
import com.jalriren.geekapp.ejb.beans.RegistrationDTO;
import com.jalriren.geekapp.network.JsonHttpClient;
import com.jalriren.geekapp.network.dto.GenericDTO;
import com.jalriren.geekapp.network.dto.GenericRespDTO;
import com.jalriren.geekapp.services.GCMRegistrationIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.UUID;

public class RegisterActivity extends Activity {
    /**
     * Preferences of the AUTH group; USER_UUID is read and written here and IS_REGISTERED is set
     * after a successful registration.
     */
    SharedPreferences prefs = null;

    EditText terminalText = null;
    EditText emailField = null;
    Button registerButton = null;
    String pageText = null;
    /**
     * Set by the click handler before RegistrationTask starts; register() reads it on the
     * background thread.
     */
    String email;

    /**
     * The same value stored under USER_UUID; it goes into the request body and is also passed as
     * the third argument of postJson.
     */
    String userUUID = null;

    private BroadcastReceiver registrationReceiver;
    private ProgressDialog progressDialog;

    /**
     * Stays null until a RegistrationSuccess broadcast arrives; the click handler will not start
     * registration while it is null or empty.
     */
    private String gcmRegId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This replaces the process-wide default handler, so an uncaught exception on any thread
        // is logged and then handed on to the platform handler. Each activity here sets it again.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e("Error", "Uncaught exception", e);
                if (AppController.platformHandler != null)
                    AppController.platformHandler.uncaughtException(t, e);
            }
        });

        // Window features must be requested before setContentView adds content, so these calls
        // come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_register);

        progressDialog = new ProgressDialog(this);

        prefs = getSharedPreferences(PrefGroup.AUTH.getKey(), MODE_PRIVATE);

        // The UUID is created only when none is stored, so later launches send the same id; commit
        // writes it synchronously before the screen is used.
        if(prefs.getString(PrefKey.USER_UUID.getKey(), null) == null){
            //Generate new UUID to register with server
            userUUID = UUID.randomUUID().toString();
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(PrefKey.USER_UUID.getKey(), userUUID);
            prefsEditor.commit();
        } else {
            userUUID = prefs.getString(PrefKey.USER_UUID.getKey(), null);
        }

        registerButton = (Button) findViewById(R.id.registerButton);
        terminalText = (EditText) findViewById(R.id.terminalET);
        terminalText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/incognitype.ttf"));
        emailField = (EditText) findViewById(R.id.emailET);

        pageText = getResources().getString(R.string.register_page_data);
        terminalText.setText(pageText);
        emailField.setVisibility(View.VISIBLE);
        registerButton.setVisibility(View.VISIBLE);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                email = emailField.getText()!=null?emailField.getText().toString().trim():null;

                if(email!=null && Patterns.EMAIL_ADDRESS.matcher(email).matches()){
                    // The token arrives asynchronously, so a tap made before the broadcast, or
                    // when Play Services is missing, shows the connection toast instead.
                    if(getGcmRegId() != null && !getGcmRegId().equals("")){
                        RegistrationTask registrationTask = new RegistrationTask();
                        // Only the token is passed as params[0]; the email and UUID are read from
                        // fields inside the task.
                        registrationTask.execute(gcmRegId);
                    } else {
                        Toast.makeText(getApplicationContext(), "Please check your internet connection and start the app again. Or if your Google Play Services are old, Check your notification for updating your Google Play Services)", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Please enter a valid Email Address", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Created here, but it receives broadcasts only between onResume and onPause, where it is
        // registered and unregistered.
        registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("RegistrationSuccess")){
                    // Extracting the registration token from the intent
                    String token = intent.getStringExtra("token");
                    Log.i("RegisterActivity", "GCM Token received");
                    // Keep the token for the registration request
                    setGcmRegId(token);

                } else if(intent.getAction().equals("RegistrationError")){
                    Toast.makeText(getApplicationContext(), "GCM registration error!",
                            Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(getApplicationContext(), "Error occurred",
                            Toast.LENGTH_LONG).show();
                }
            }
        };


        // Check whether Google Play Service is available on the device
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        // If Play Services is not available the service is never started, so gcmRegId stays null
        // and every Register tap ends in the connection toast.
        if(resultCode != ConnectionResult.SUCCESS){
            if(GooglePlayServicesUtil.isUserRecoverableError(resultCode)){
                Toast.makeText(getApplicationContext(),
                        "Google Play Service is not install/enabled in this device!",
                        Toast.LENGTH_LONG).show();
                // Posts a system notification the user can act on to install, enable or update
                // Play Services.
                GooglePlayServicesUtil.showErrorNotification(resultCode, getApplicationContext());

            } else {
                Toast.makeText(getApplicationContext(),
                        "This device does not support for Google Play Service!", Toast.LENGTH_LONG).show();
            }
        } else {
            // start GCM registration service
            Intent intent = new Intent(this, GCMRegistrationIntentService.class);
            // The token comes back only through a RegistrationSuccess broadcast with a "token"
            // extra, handled by registrationReceiver.
            startService(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.w("RegisterActivity", "onResume");

        // Register to receive the broadcast upon registration complete/error
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
                new IntentFilter("RegistrationSuccess"));
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
                new IntentFilter("RegistrationError"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.w("MainActivity", "onPause");

        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
    }

    /**
     * finish() drops this screen from the back stack, so Back from MainActivity does not return to
     * registration.
     */
    private void navigateToMain(){
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
        finish();
    }

    public String getGcmRegId() {
        return gcmRegId;
    }

    public void setGcmRegId(String gcmRegId) {
        this.gcmRegId = gcmRegId;
    }

    /**
     * Shows a blocking spinner in onPreExecute, does the network call and the preference write in
     * doInBackground, and dismisses the spinner in onPostExecute, on success or failure.
     */
    private class RegistrationTask extends AsyncTask<String, Void, String> {
        GenericRespDTO response = null;
        Gson gson = new Gson();

        @Override
        protected String doInBackground(String... params) {
            return register(params);
        }

        @Override
        protected void onPostExecute(String result) {
            dismissProgress(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Registering..");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so Back cannot dismiss the spinner while the request is still
            // running.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected String register(String... params) {
            GenericDTO reqDTO = new GenericDTO();
            // The generic envelope names the operation through its feature endpoint and carries
            // the payload in obj.
            reqDTO.setFeature(ApiFeature.REGISTRATION.getEndpoint());

            RegistrationDTO registrationDTO = new RegistrationDTO();
            registrationDTO.setEmail(email);
            registrationDTO.setUserUUID(userUUID);
            registrationDTO.setGcmRegId(params[0]);

            reqDTO.setObj(registrationDTO);
            String jsonReq = gson.toJson(reqDTO);

            JsonHttpClient jsonHttpClient = new JsonHttpClient();
            String respText = jsonHttpClient.postJson(getResources().getString(R.string.server_url), jsonReq, userUUID);

            // Gson returns null for a null or empty body and throws for one that is not JSON, such
            // as an error page. That, or any status other than SUCCESS (compared
            // case-insensitively), counts as failure and leaves IS_REGISTERED unset, so the user
            // can tap again.
            try {
                response = gson.fromJson(respText, GenericRespDTO.class);
            } catch (JsonSyntaxException e) {
                response = null;
            }
            if(response != null && response.getStatusCode() != null
                    && response.getStatusCode().equalsIgnoreCase(ResponseStatus.SUCCESS.getCode())){
                //set the status as registered in pref.
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putBoolean(PrefKey.IS_REGISTERED.getKey(), true);
                prefsEditor.commit();

                //Success response
                navigateToMain();
            } else {
                // Toasts must be shown from the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Failed to register. Please click Register button again to try again", Toast.LENGTH_LONG).show();
                    }
                });
            }

            // The returned empty string only reaches dismissProgress, which does not use it.
            return "";
        }

        protected void dismissProgress(String result) {
            progressDialog.dismiss();
        }

    }

}
