/*
 * Covers start-up: the splash screen, the typed briefing on TerminalSplashActivity, registration,
 * and uncaught-exception forwarding on six screens, all against the GeekServer from AppTestCase.
 * The AUTH flags IS_REGISTERED and BRIEFING_DONE decide where the splash and the briefing lead, so
 * tests write them before they build an activity. assertStarted pops the next started intent and
 * checks its target, type lets the briefing finish typing, and startRegister and register drive
 * the registration screen.
 */
package com.jalriren.geekapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.jalriren.geekapp.app.AppController;
import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.constants.PrefKey;
import com.jalriren.geekapp.services.GCMRegistrationIntentService;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

public class StartTest extends AppTestCase {

    private static void assertStarted(Class<?> expected, Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // A NullPointerException here means the screen started no activity.
        assertEquals(expected.getName(), next.getComponent().getClassName());
    }

    private static void type() {
        // Ten simulated seconds on the main looper let the scheduled typing run with no real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void splashPlaysTheLogoOnFirstLaunchElseGoesStraightToTheBriefing() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowVideoView video = shadowOf((VideoView) splash.findViewById(R.id.splashVV));
        // With neither flag set, the splash plays the logo clip and starts nothing until the clip
        // reports completion.
        assertTrue(video.getVideoPath().endsWith("/raw/" + R.raw.jalriren_logo_animation_1_1));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertNull(shadowOf(splash).getNextStartedActivity());
        video.getOnCompletionListener().onCompletion(null);
        assertStarted(TerminalSplashActivity.class, splash);

        // Either flag alone skips the clip; the prefs are cleared first so that only that one flag
        // is set.
        for (PrefKey key : new PrefKey[]{PrefKey.IS_REGISTERED, PrefKey.BRIEFING_DONE}) {
            prefs(PrefGroup.AUTH).edit().clear().putBoolean(key.getKey(), true).commit();
            splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertNull(shadowOf((VideoView) splash.findViewById(R.id.splashVV)).getVideoPath());
            assertStarted(TerminalSplashActivity.class, splash);
        }
    }

    @Test
    public void briefingLoadsConfigTypesTheStepsAndOpensRegistration() throws Exception {
        TerminalSplashActivity t = Robolectric.buildActivity(TerminalSplashActivity.class).setup().get();
        // settle lets the config request finish, after which the premium SKU and the how-to count
        // are in the AUTH prefs.
        settle();
        assertEquals("vip_zone_access", prefs(PrefGroup.AUTH).getString(PrefKey.PREMIUM_SKU.getKey(), null));
        assertNotNull(prefs(PrefGroup.AUTH).getString(PrefKey.HOWTO_COUNT.getKey(), null));

        View button = t.findViewById(R.id.terminalButton);
        EditText text = (EditText) t.findViewById(R.id.terminalET);
        int[] steps = {R.string.welcome_app_name_text, R.string.welcome_start_help_message,
                R.string.welcome_start_help_message1, R.string.register_terms_and_conditions};
        // Each step is typed out in full before the button shows, and a click moves on to the next
        // step. Only the fourth click starts registration and records BRIEFING_DONE.
        for (int step : steps) {
            type();
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals(t.getString(step), text.getText().toString());
            assertNull(shadowOf(t).getNextStartedActivity());
            button.performClick();
        }
        assertStarted(RegisterActivity.class, t);
        assertTrue(prefs(PrefGroup.AUTH).getBoolean(PrefKey.BRIEFING_DONE.getKey(), false));
    }

    @Test
    public void briefingSendsRegisteredUsersToMainAndBriefedOnesToRegistration() throws Exception {
        // keys and targets are parallel: IS_REGISTERED leads to MainActivity and BRIEFING_DONE
        // alone leads to RegisterActivity, each after a single click.
        PrefKey[] keys = {PrefKey.IS_REGISTERED, PrefKey.BRIEFING_DONE};
        Class<?>[] targets = {MainActivity.class, RegisterActivity.class};
        for (int i = 0; i < keys.length; i++) {
            prefs(PrefGroup.AUTH).edit().clear().putBoolean(keys[i].getKey(), true).commit();
            TerminalSplashActivity t = Robolectric.buildActivity(TerminalSplashActivity.class).setup().get();
            settle();
            type();
            t.findViewById(R.id.terminalButton).performClick();
            assertStarted(targets[i], t);
        }
    }

    @Test
    public void briefingWithoutServerShowsTheErrorAndNoButton() throws Exception {
        // With the server down the config load fails, so the briefing never offers its button.
        server.stop();
        TerminalSplashActivity t = Robolectric.buildActivity(TerminalSplashActivity.class).setup().get();
        settle();
        type();
        assertEquals(t.getString(R.string.common_error), ((TextView) t.findViewById(R.id.progressTV)).getText().toString());
        assertEquals(View.INVISIBLE, t.findViewById(R.id.terminalButton).getVisibility());
    }

    private static RegisterActivity startRegister() {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // RegisterActivity starts the GCM registration service, and the test runs that intent
        // itself, because Robolectric does not run started services.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(GCMRegistrationIntentService.class, service).create().handleIntent();
        // Idling delivers to the main thread whatever the service posted back, before the form is
        // used.
        shadowOf(Looper.getMainLooper()).idle();
        return reg;
    }

    private static void register(RegisterActivity reg, String email) throws InterruptedException {
        ((EditText) reg.findViewById(R.id.emailET)).setText(email);
        reg.findViewById(R.id.registerButton).performClick();
        settle();
    }

    @Test
    public void registrationRefusesABadEmailThenRegistersWithTheToken() throws Exception {
        RegisterActivity reg = startRegister();
        // A malformed address is refused before any request is made, so the server records no
        // user.
        register(reg, "not-an-email");
        assertEquals("Please enter a valid Email Address", ShadowToast.getTextOfLatestToast());
        assertTrue(server.getUsers().isEmpty());

        // The surrounding spaces are trimmed: the stored email has none.
        register(reg, " geek@example.com ");
        JsonObject user = server.getUsers().get(prefs(PrefGroup.AUTH).getString(PrefKey.USER_UUID.getKey(), null));
        assertEquals("geek@example.com", user.get("email").getAsString());
        assertEquals(InstanceID.getInstance(reg).getToken(reg.getString(R.string.gcm_senderId), "GCM", null),
                user.get("gcmRegId").getAsString());
        assertTrue(prefs(PrefGroup.AUTH).getBoolean(PrefKey.IS_REGISTERED.getKey(), false));
        assertStarted(MainActivity.class, reg);
    }

    @Test
    public void registrationFailureShowsTheToastAndStaysUnregistered() throws Exception {
        RegisterActivity reg = startRegister();
        // Stopped after startRegister, so the token is obtained but the register request fails.
        server.stop();
        register(reg, "geek@example.com");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to register."));
        assertFalse(prefs(PrefGroup.AUTH).getBoolean(PrefKey.IS_REGISTERED.getKey(), false));
        assertNull(shadowOf(reg).getNextStartedActivity());
    }

    @Test
    public void anErrorPageShowsTheBriefingErrorAndLetsRegistrationBeTriedAgain() throws Exception {
        RegisterActivity reg = startRegister();
        serveErrorPage();
        register(reg, "geek@example.com");
        // The latest dialog is no longer showing after the failed request.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to register."));

        // A briefing built afterwards meets the same error page and shows the common error.
        TerminalSplashActivity t = Robolectric.buildActivity(TerminalSplashActivity.class).setup().get();
        settle();
        assertEquals(t.getString(R.string.common_error), ((TextView) t.findViewById(R.id.progressTV)).getText().toString());
    }

    @Test
    public void uncaughtExceptionsOnEveryScreenGoOnToThePlatformHandler() throws Exception {
        Throwable[] handed = new Throwable[1];
        // The platform handler is saved and restored in finally, so later tests get it back even
        // when an assertion fails.
        Thread.UncaughtExceptionHandler platform = AppController.platformHandler;
        AppController.platformHandler = (thread, e) -> handed[0] = e;
        try {
            for (Class<? extends Activity> screen : Arrays.asList(SplashActivity.class, TerminalSplashActivity.class,
                    RegisterActivity.class, ExpNewsActivity.class, ExpVIPActivity.class, GeneralNotificationActivity.class)) {
                Robolectric.buildActivity(screen, new Intent().putExtra("NAME", "Name")).setup();
                // Cleared for each screen, so a result left over from the previous screen cannot
                // pass the check.
                handed[0] = null;
                Thread worker = new Thread(() -> {
                    throw new IllegalStateException();
                });
                worker.start();
                // join returns only after the thread has died, and so after the handler has run.
                worker.join();
                assertTrue(screen.getName(), handed[0] instanceof IllegalStateException);
            }
        } finally {
            AppController.platformHandler = platform;
        }
    }
}
