/*
 * Turns each incoming GCM message into a big-picture notification. The bundle's fields are copied
 * into extras on an intent for the matching detail screen, and that intent is stacked above
 * MainActivity in one PendingIntent, so Back from the detail leads home. The picture is downloaded
 * synchronously before the notification is built; if that fails, the notification still posts
 * without it.
 */
package com.jalriren.geekapp.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.jalriren.geekapp.ExpHowToActivity;
import com.jalriren.geekapp.ExpNewsActivity;
import com.jalriren.geekapp.GeneralNotificationActivity;
import com.jalriren.geekapp.MainActivity;
import com.jalriren.geekapp.R;
import com.google.android.gms.gcm.GcmListenerService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

public class GCMPushReceiverService extends GcmListenerService {
	@Override
	public void onMessageReceived(String from, Bundle data) {
		showNotification(data);
	}

	/**
	 * Builds and posts a notification from the push data. contentType H or N chooses the how-to or
	 * news screen, and any other (G, or none) the general notification screen; all three get the
	 * same display and button extras.
	 */
	private void showNotification(Bundle data) {
		Intent intent = null;
		String contentType = data.getString("contentType");
		String url = data.getString("contentURL");
		String displayName = data.getString("messageTitle");
		String description = data.getString("messageBody");
		String imageUrl = data.getString("imageURL");
		
		// Matched case-insensitively, so "h" also works; a null contentType falls through to the
		// general screen, because equalsIgnoreCase(null) is false.
		if ("H".equalsIgnoreCase(contentType)) {
			intent = new Intent(this, ExpHowToActivity.class);
			intent.putExtra("NAME", displayName);
			intent.putExtra("TIME", data.getString("date"));
			intent.putExtra("FEED_IMAGE", imageUrl);
			intent.putExtra("DATA_URL", url);
			intent.putExtra("DESC", description);
			
			intent.putExtra("SHOW_BUTTON", data.getString("showButton"));
			intent.putExtra("BUTTON_TEXT", data.getString("buttonText"));
			intent.putExtra("BUTTON_LINK", data.getString("buttonLink"));
			intent.putExtra("BUTTON_BACKUP_LINK", data.getString("buttonBackupLink"));
			
			// A missing or non-numeric totalViews counts as 0 views for H and N messages.
			intent.putExtra("TOTAL_VIEWS", totalViews(data));
		} else if ("N".equalsIgnoreCase(contentType)) {
			intent = new Intent(this, ExpNewsActivity.class);
			intent.putExtra("NAME", displayName);
			intent.putExtra("TIME", data.getString("date"));
			intent.putExtra("FEED_IMAGE", imageUrl);
			intent.putExtra("DATA_URL", url);
			intent.putExtra("DESC", description);
			intent.putExtra("SHOW_BUTTON", data.getString("showButton"));
			intent.putExtra("BUTTON_TEXT", data.getString("buttonText"));
			intent.putExtra("BUTTON_LINK", data.getString("buttonLink"));
			intent.putExtra("BUTTON_BACKUP_LINK", data.getString("buttonBackupLink"));
			intent.putExtra("TOTAL_VIEWS", totalViews(data));
		} else {
			// The general screen gets no TOTAL_VIEWS extra.
			intent = new Intent(this, GeneralNotificationActivity.class);
			intent.putExtra("NAME", displayName);
			intent.putExtra("TIME", data.getString("date"));
			intent.putExtra("FEED_IMAGE", imageUrl);
			intent.putExtra("DATA_URL", url);
			intent.putExtra("DESC", description);
			intent.putExtra("SHOW_BUTTON", data.getString("showButton"));
			intent.putExtra("BUTTON_TEXT", data.getString("buttonText"));
			intent.putExtra("BUTTON_LINK", data.getString("buttonLink"));
			intent.putExtra("BUTTON_BACKUP_LINK", data.getString("buttonBackupLink"));
		} 
		
		// Added after the branch so all three screens receive it.
		intent.putExtra("IS_FROM_NOTIF", true);
		// Activities above an existing instance of the target in the task are closed instead of
		// another copy being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Used only as the PendingIntent request code; a fresh value per message stops an earlier
		// notification's PendingIntent from matching and having its extras replaced under
		// FLAG_UPDATE_CURRENT.
		int notificationId = ("geekapp" + System.currentTimeMillis())
				.hashCode();
		
		
		Intent homeIntent = new Intent(this, MainActivity.class);
		
		// The first intent in the array starts the task, and a service has no activity task to
		// join, so it carries NEW_TASK.
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The last intent ends up on top with the earlier ones beneath it in the back stack, so
		// the order matters.
		PendingIntent pIntent = PendingIntent.getActivities(this,
				notificationId,new Intent[]{homeIntent,intent}, PendingIntent.FLAG_UPDATE_CURRENT);

		Uri soundUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
		bigPictureStyle.setBigContentTitle(displayName);
		bigPictureStyle.setSummaryText(description);

		Bitmap bitmap = null;
		// A malformed imageURL throws MalformedURLException, an IOException, which leaves bitmap
		// null; decodeStream also returns null for data it cannot decode.
		try {
			URL imageurl = new URL(imageUrl);
			InputStream in = (InputStream) imageurl.getContent();
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		bigPictureStyle.bigPicture(bitmap);

		// Auto-cancel removes the notification once it is tapped; PRIORITY_MAX with sound asks for
		// the most prominent display.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher) 
				.setAutoCancel(true).setSound(soundUri)
				.setContentTitle(displayName).setContentText(description)
				.setTicker(displayName).setPriority(NotificationCompat.PRIORITY_MAX)
				.setStyle(bigPictureStyle).setContentIntent(pIntent);

		NotificationManager manager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is milliseconds since the epoch, so only messages arriving within the same
		// millisecond replace each other.
		int id = (int) (new Date().getTime() % Integer.MAX_VALUE);
		// The modulo keeps the millisecond count below Integer.MAX_VALUE before the cast, so the
		// id is never negative.
		manager.notify(id, mBuilder.build());
	}

	/**
	 * Long.parseLong throws NumberFormatException for a null string as well, which is how a
	 * missing key ends at 0; "42" gives 42.
	 */
	private static long totalViews(Bundle data) {
		try {
			return Long.parseLong(data.getString("totalViews"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

}
