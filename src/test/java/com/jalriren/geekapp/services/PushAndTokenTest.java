/*
 * Robolectric tests for push handling and for sending the notification token to the server. The
 * push tests feed data bundles to the push receiver service, then read the posted notification and
 * the intents saved in its pending intent: MainActivity first, then the detail screen chosen by
 * the contentType code. Each token test first registers user u1 on the test server by posting JSON
 * directly and saves that UUID. It then triggers the token refresh service, the registration
 * intent service or the package-replaced receiver, and checks that the server holds the token
 * InstanceID gives for the app's sender id.
 */
package com.jalriren.geekapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalriren.geekapp.AppTestCase;
import com.jalriren.geekapp.ExpHowToActivity;
import com.jalriren.geekapp.ExpNewsActivity;
import com.jalriren.geekapp.GeneralNotificationActivity;
import com.jalriren.geekapp.MainActivity;
import com.jalriren.geekapp.R;
import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.constants.PrefKey;
import com.jalriren.geekapp.network.JsonHttpClient;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PushAndTokenTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();

    static {
        // Android's URL.getContent() gives an image's stream; the JVM's would give an ImageProducer.
        try {
            // The factory can be set only once per JVM and a second call throws an Error, which is
            // caught so the other test classes run in the same JVM can still load this one.
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection c) throws IOException {
                    return c.getInputStream();
                }
            });
        } catch (Error alreadySet) {
        }
    }

    @Test
    public void pushPostsANotificationOpeningTheDetailOverMain() {
        GCMPushReceiverService service = Robolectric.buildService(GCMPushReceiverService.class).create().get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The codes pair by index with the detail screens below: H opens the how-to, N the news
        // and G the general notification.
        String[] types = {"H", "N", "G"};
        Class<?>[] details = {ExpHowToActivity.class, ExpNewsActivity.class, GeneralNotificationActivity.class};
        for (int i = 0; i < types.length; i++) {
            Bundle data = new Bundle();
            data.putString("contentType", types[i]);
            data.putString("messageTitle", "Title " + types[i]);
            data.putString("messageBody", "Body");
            data.putString("date", "2025-03-14 09:00");
            // The image URL points at the test server, and the big picture fetched from it is
            // checked through EXTRA_PICTURE.
            data.putString("imageURL", "http://localhost:18473/images/push.png");
            data.putString("contentURL", "http://localhost:18473/pages/news-101.html");
            data.putString("totalViews", "42");
            data.putString("showButton", "t");
            service.onMessageReceived("sender", data);

            // Each pass expects a single notification, and cancelAll at the end of the pass keeps
            // index 0 the current one.
            Notification n = shadowOf(manager).getAllNotifications().get(0);
            assertEquals("Title " + types[i], n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
            // The pending intent holds a back stack, with MainActivity at index 0 under the detail
            // at index 1.
            Intent[] opened = shadowOf(n.contentIntent).getSavedIntents();
            assertEquals(MainActivity.class.getName(), opened[0].getComponent().getClassName());
            assertEquals(details[i].getName(), opened[1].getComponent().getClassName());
            assertEquals("Title " + types[i], opened[1].getStringExtra("NAME"));
            assertEquals("t", opened[1].getStringExtra("SHOW_BUTTON"));
            assertTrue(opened[1].getBooleanExtra("IS_FROM_NOTIF", false));
            // G opens the detail with no view count, so it reads 0, while H and N pass 42.
            assertEquals(types[i].equals("G") ? 0 : 42, opened[1].getLongExtra("TOTAL_VIEWS", 0));
            manager.cancelAll();
        }
    }

    @Test
    public void pushWithoutTypeOrViewCountStillNotifies() {
        GCMPushReceiverService service = Robolectric.buildService(GCMPushReceiverService.class).create().get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only a title is set, so the type, view count, image and URLs are all absent.
        Bundle data = new Bundle();
        data.putString("messageTitle", "Title");
        // A missing type opens the general notification screen.
        String[] types = {null, "N"};
        Class<?>[] details = {GeneralNotificationActivity.class, ExpNewsActivity.class};
        for (int i = 0; i < types.length; i++) {
            // The same bundle is reused, and on the first pass the type maps to null.
            data.putString("contentType", types[i]);
            service.onMessageReceived("sender", data);
            Intent[] opened = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntents();
            assertEquals(details[i].getName(), opened[1].getComponent().getClassName());
            assertEquals("Title", opened[1].getStringExtra("NAME"));
            manager.cancelAll();
        }
    }

    private String registerUser() {
        // The registration goes straight through the client to the server URL from resources, with
        // the token "old" that the token tests expect to be replaced.
        String reply = new JsonHttpClient().postJson(app.getString(R.string.server_url),
                "{\"feature\":\"register\",\"obj\":{\"email\":\"geek@example.com\",\"userUUID\":\"u1\",\"gcmRegId\":\"old\"}}", null);
        assertTrue(reply.contains("\"S\""));
        // The saved UUID is the one whose server record the token tests read.
        prefs(PrefGroup.AUTH).edit().putString(PrefKey.USER_UUID.getKey(), "u1").commit();
        return "u1";
    }

    private void assertServerHasToken(String uuid) throws Exception {
        // Settling lets the token upload finish before the server's record is read.
        settle();
        // The expected token comes from InstanceID with the same sender id and the GCM scope.
        assertEquals(InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_senderId), "GCM", null),
                server.getUsers().get(uuid).get("gcmRegId").getAsString());
    }

    @Test
    public void tokenRefreshSendsTheTokenToTheServer() throws Exception {
        String uuid = registerUser();
        Robolectric.buildService(GCMTokenRefreshListenerService.class).create().get().onTokenRefresh();
        assertServerHasToken(uuid);
    }

    @Test
    public void registrationServiceSendsTheTokenAndSaysSo() throws Exception {
        String uuid = registerUser();
        // The registration service runs with the user already marked as registered.
        prefs(PrefGroup.AUTH).edit().putBoolean(PrefKey.IS_REGISTERED.getKey(), true).commit();
        Robolectric.buildIntentService(GCMRegistrationIntentService.class, new Intent()).create().handleIntent();
        assertServerHasToken(uuid);
        assertEquals("Successfully updated the notification token.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appUpdateSendsTheTokenAgain() throws Exception {
        String uuid = registerUser();
        // The package-replaced broadcast is delivered straight to the receiver.
        new UpdateReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertServerHasToken(uuid);
    }

    @Test
    public void postJsonReturnsNullWithoutServer() {
        server.stop();
        // With the server stopped, the client returns null rather than throwing.
        assertNull(new JsonHttpClient().postJson(app.getString(R.string.server_url), "{}", null));
    }
}
