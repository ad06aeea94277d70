/*
 * Plays an intro of four steps (0 to 3) in which a Handler-driven runnable types fullText into a
 * terminal-style field, and a button advances the steps. configureStep sets each step's text and
 * style, and restartTyping resets the typing and starts it again. Step 0 also starts
 * ConfigLoadTask, and its button shows only after both the typing and the config load have
 * finished, in either order. After step 3 it sets BRIEFING_DONE and opens RegisterActivity. From
 * step 1 on, a user who is already registered or already briefed is sent straight to MainActivity
 * or RegisterActivity.
 */
package com.jalriren.geekapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalriren.geekapp.app.AppController;
import com.jalriren.geekapp.constants.ApiFeature;
import com.jalriren.geekapp.constants.AppState;
import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.constants.PrefKey;
import com.jalriren.geekapp.constants.ResponseStatus;
import com.jalriren.geekapp.ejb.beans.ConfigDTO;
import com.jalriren.geekapp.network.JsonHttpClient;
import com.jalriren.geekapp.network.dto.GenericDTO;
import com.jalriren.geekapp.network.dto.GenericRespDTO;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;

public class TerminalSplashActivity extends Activity {

    EditText terminalText = null;

    private AdView adView;

    /**
     * The count of characters the next tick will show; restartTyping resets it to 0.
     */
    int charIndex = 0;
    String fullText = "";
    /**
     * Milliseconds between typing ticks; 0 still posts one tick per message loop.
     */
    long typingDelay = 0;
    Handler handler = null;
    Runnable typeRunnable = null;
    float textSize = 15f;

    /**
     * Current intro step; only the button handler increments it, and a value above 3 ends the
     * intro.
     */
    int step = 0;
    Typeface typeface = null;

    int gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL|Gravity.CENTER;

    Button actionButton = null;
    String buttonLabel;
    SharedPreferences prefs = null;

    TextView progressText = null;

    /**
     * configLoaded and typingFinished exist because the config task and the typing can finish in
     * either order. Both are set on the main thread (onPostExecute and the Handler), and whichever
     * finishes second shows the step 0 button.
     */
    boolean configLoaded = false;
    boolean typingFinished = false;

    ImageView logoView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e("Error", "Uncaught exception", e);
                if (AppController.platformHandler != null)
                    AppController.platformHandler.uncaughtException(t, e);
            }
        });

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_terminal_splash);

        // Keeps the screen awake while the text types itself.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Look up the AdView as a resource and load a request.
        adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        prefs = getSharedPreferences(PrefGroup.AUTH.getKey(), MODE_PRIVATE);

        //Control to turn on/off ad from preference
        if(prefs.getString(PrefKey.SHOW_BOTTOM_AD_EXP.getKey(), "true").equalsIgnoreCase("true")){
            adView.loadAd(adRequest);
        }

        // The AdView is made visible only in onAdLoaded, so it shows only once an ad has actually
        // loaded.
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });

        terminalText = (EditText) findViewById(R.id.terminalET);
        progressText = (TextView) findViewById(R.id.progressTV);
        logoView = (ImageView) findViewById(R.id.logoIV);
        actionButton = (Button) findViewById(R.id.terminalButton);

        try {
            handler = new Handler();
            typeRunnable = new Runnable() {
                @Override
                public void run() {
                    // Shows the first charIndex characters, then increments. For "abc" the ticks
                    // show "", "a", "ab", "abc", and then charIndex is 4 > 3, so typing ends. An
                    // empty fullText finishes after a single tick.
                    terminalText.setText(fullText.subSequence(0, charIndex++));
                    // Scrolls so the newest typed line stays in view.
                    terminalText.scrollTo(0, terminalText.getBottom());
                    if(charIndex <= fullText.length()) {
                        handler.postDelayed(typeRunnable, typingDelay);
                    } else {
                        // At step 0 the button appears only if the config has loaded; otherwise
                        // applyConfig shows it when the load succeeds.
                        if(step == 0){
                            typingFinished = true;
                            if(configLoaded){
                                actionButton.setVisibility(View.VISIBLE);
                            }
                        } else if(step == 3){
                            // Steps 3 and 2 type an empty fullText, so their full text is set from
                            // resources in one go once that single tick finishes.
                            terminalText.setText(getResources().getString(R.string.register_terms_and_conditions));

                            actionButton.setVisibility(View.VISIBLE);
                        } else if(step == 2) {
                            terminalText.setText(getResources().getString(R.string.welcome_start_help_message1));

                            actionButton.setVisibility(View.VISIBLE);
                        } else {
                            actionButton.setVisibility(View.VISIBLE);
                        }

                        // A new listener is attached each time a step finishes typing.
                        actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(step == 0){
                                    adView.setVisibility(View.GONE);
                                }

                                // Clearing the listener before advancing keeps a quick double tap
                                // from skipping a step; restartTyping also hides the button.
                                actionButton.setOnClickListener(null);
                                step++;
                                // The click on step 3 makes step 4, which ends the intro.
                                if(step > 3){

                                    //Update User Briefing status in prefs
                                    SharedPreferences.Editor prefsEditor = prefs.edit();
                                    prefsEditor.putBoolean(PrefKey.BRIEFING_DONE.getKey(), true);
                                    prefsEditor.commit();

                                    Intent loginIntent = new Intent(TerminalSplashActivity.this, RegisterActivity.class);
                                    startActivity(loginIntent);
                                    finish();
                                } else {
                                    restartTyping();
                                }
                            }
                        });
                    }
                }
            };

            // The first call runs step 0.
            restartTyping();

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Hides the button, then applies the step's settings (which may redirect and finish the
     * activity), then resets the text. Removing pending callbacks ensures only one typing loop
     * runs at a time.
     */
    private void restartTyping(){
        actionButton.setVisibility(View.INVISIBLE);

        //Config page details after loading
        configureStep();

        charIndex = 0;
        terminalText.setText("");

        handler.removeCallbacks(typeRunnable);
        handler.postDelayed(typeRunnable, typingDelay);
    }

    private void configureStep(){
        if(step == 0){
            fullText = getResources().getString(R.string.welcome_app_name_text);
            typingDelay = 10;
            textSize = 15f;
            typeface = Typeface.createFromAsset(getAssets(), "fonts/incognitype.ttf");
            gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL|Gravity.CENTER;
            buttonLabel = "Continue";
            actionButton.setVisibility(View.INVISIBLE);
            logoView.setVisibility(View.VISIBLE);

            // The config load starts only at step 0, and since step only grows, it runs once per
            // activity instance.
            new ConfigLoadTask().execute();
        } else {
            logoView.setVisibility(View.GONE);

            if(step > 0){

                //Check if user is already registered
                if(prefs != null && prefs.getBoolean(PrefKey.IS_REGISTERED.getKey(), false)){
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                } else if(prefs != null && prefs.getBoolean(PrefKey.BRIEFING_DONE.getKey(), false)){
                    startActivity(new Intent(this, RegisterActivity.class));
                    finish();
                } else {
                    if(step == 1){
                        fullText = getResources().getString(R.string.welcome_start_help_message);
                        typingDelay = 0;
                        textSize = 11f;
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/incognitype.ttf");
                        gravity = Gravity.CENTER_VERTICAL;
                        buttonLabel = "Continue";
                    } else if(step == 2){
                        fullText = "";
                        typingDelay = 0;
                        textSize = 11f;
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/incognitype.ttf");
                        gravity = Gravity.CENTER_VERTICAL;
                        buttonLabel = "Register";
                    } else if(step == 3){
                        fullText = "";
                        typingDelay = 0;
                        textSize = 11f;
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/incognitype.ttf");
                        gravity = Gravity.CENTER_VERTICAL;
                        buttonLabel = "I Accept T & C";
                    }
                }
            }
        }

        // Applied after the branches, so on a redirect the previous step's style and label stay as
        // they were.
        terminalText.setGravity(gravity);
        terminalText.setTypeface(typeface);
        terminalText.setTextSize(textSize);

        actionButton.setText(buttonLabel);
    }

    /** Called when leaving the activity */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /** Called when returning to the activity */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /** Called before the activity is destroyed */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * doInBackground only posts the request and returns the raw body; parsing is done in
     * onPostExecute on the UI thread, because it updates views and the step 0 flags.
     */
    private class ConfigLoadTask extends AsyncTask<String, Void, String> {
        GenericRespDTO response = null;
        Gson gson = new Gson();

        @Override
        protected String doInBackground(String... params) {
            return loadConfig(params);
        }

        @Override
        protected void onPostExecute(String result) {
            applyConfig(result);
        }

        @Override
        protected void onPreExecute() {
            progressText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/incognitype.ttf"));
            progressText.setText("Connecting to Alien Servers. . . Please wait!");
        }

        protected String loadConfig(String... params) {
            // Preferences are read again here; before RegisterActivity has stored a USER_UUID,
            // null is sent as the third postJson argument.
            prefs = getSharedPreferences(PrefGroup.AUTH.getKey(), MODE_PRIVATE);

            GenericDTO reqDTO = new GenericDTO();
            reqDTO.setFeature(ApiFeature.LOAD_GENERAL_CONFIG.getEndpoint());

            ConfigDTO configDTO = new ConfigDTO();
            reqDTO.setObj(configDTO);

            String jsonReq = gson.toJson(reqDTO);

            JsonHttpClient jsonHttpClient = new JsonHttpClient();
            return jsonHttpClient.postJson(getResources().getString(R.string.server_url), jsonReq, prefs.getString(PrefKey.USER_UUID.getKey(), null));
        }

        protected void applyConfig(String respText) {
            // A body that is not JSON, such as an error page, is handled as no response.
            try {
                response = gson.fromJson(respText, GenericRespDTO.class);
            } catch (JsonSyntaxException e) {
                response = null;
            }
            if(response != null){
                String statusCode = response.getStatusCode();
                if(statusCode != null && statusCode.equalsIgnoreCase(ResponseStatus.SUCCESS.getCode())){

                    Gson gson = new Gson();
                    // The payload in getObj() has no element type, so it is written back to JSON
                    // with Jackson and parsed by Gson as List<ConfigDTO>; the TypeToken keeps the
                    // generic element type.
                    ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
                    try {
                        Type listType = new TypeToken<List<ConfigDTO>>() {
                        }.getType();

                        List<ConfigDTO> list = gson.fromJson(ow.writeValueAsString(response.getObj()), listType);
                        // An empty or null list leaves configLoaded false, so the step 0 button
                        // never appears, and the progress text is still cleared.
                        if(list != null && list.size() > 0){
                            configLoaded = true;
                            if(typingFinished){
                                actionButton.setVisibility(View.VISIBLE);
                            }
                            SharedPreferences.Editor prefsEditor = prefs.edit();

                            for(ConfigDTO dto:list){
                                if(dto.getName().equalsIgnoreCase("ONLINE_USERS")){
                                    // Keep the online users value in the static state
                                    AppState.onlineUsers = Long.parseLong(dto.getValue());
                                }
                                // Each entry is saved under the key that PrefKey.fromKey returns
                                // for its name; a single commit after the loop writes them all.
                                prefsEditor.putString(PrefKey.fromKey(dto.getName()), dto.getValue());
                            }
                            prefsEditor.commit();
                        }
                        progressText.setText("");

                    } catch (Exception e) {
                        e.printStackTrace();
                        progressText.setText(getResources().getString(R.string.common_error));
                    }

                } else {
                    progressText.setText(getResources().getString(R.string.common_error));
                }
            }else {
                // An empty or unparsable body ends here, so the error text is shown and the step 0
                // button stays hidden.
                progressText.setText(getResources().getString(R.string.common_error));
            }
        }
    }
}
