/*
 * Turns each received broadcast into a system notification: its extras are copied as strings into
 * a JSON object together with a generated message id, and generateNotification builds a
 * notification that reopens AppLauncher with that JSON. The same id serves as the PendingIntent
 * request code and the notification id, and a badge count kept in preferences is raised by one per
 * notification.
 */
package com.lorranix.android.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import me.leolin.shortcutbadger.ShortcutBadger;
import com.lorranix.android.AppLauncher;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.ProjectUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {

	/**
	 * Preference key of the badge count that each generated notification increments.
	 */
	public static final String BADGE_COUNT = "notificationcount";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			Bundle extras = intent.getExtras();
			try {
				JSONObject push = new JSONObject();
				// Casting keeps the low 32 bits of the clock and the mask keeps 28 of them, so the
				// id always lies between 0 and 268435455.
				int messageId = (int)System.currentTimeMillis() & 0x0FFFFFFF;
				push.put("messageid", messageId);
				Log.i("NotificationService", "Message id:" + push.getInt("messageid"));
		        // Every extra is read as a string.
		        for (String key: extras.keySet()) {
		        	push.put(key, extras.getString(key));
		        }
		        NotificationReceiver.generateNotification(context, push, true);
		     } catch (JSONException e) {
				e.printStackTrace();
			}
		}			
	}

	/**
	 * The JSON must contain "message"; otherwise getString throws JSONException, which onReceive
	 * catches, and nothing is shown.
	 */
	private static void generateNotification(Context context, JSONObject push, boolean vibStatus) throws JSONException{
		if ((push != null) && (push.length() > 0)) {
			int icon = R.drawable.icon;        // icon from resources
	        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	        Notification notification = new Notification(icon, push.getString("message"), System.currentTimeMillis());
	        
	        CharSequence contentTitle = context.getString(R.string.app_name);  // message title
	        
	        Intent notificationIntent = new Intent(context, AppLauncher.class);
	 
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        notificationIntent.putExtra("data", push.toString());
	        
	        // Using the message id as request code gives each notification its own PendingIntent,
	        // so one notification's data extra is not reused by another.
	        PendingIntent contentIntent = PendingIntent.getActivity(context, push.getInt("messageid"), notificationIntent, 0);
	        notification.contentIntent = contentIntent;
	        notification.extras.putCharSequence(Notification.EXTRA_TITLE, contentTitle);
	        notification.extras.putCharSequence(Notification.EXTRA_TEXT, push.getString("message"));
	         
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        
	        notification.defaults |= Notification.DEFAULT_SOUND;
	        	
	        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
	        // When vibStatus is true the default vibration is added and the device also vibrates
	        // for 500 ms at once; otherwise any running vibration is cancelled.
	        if (vibStatus) {
	        	notification.defaults |= Notification.DEFAULT_VIBRATE; 
            	vibrator.vibrate(500);
            } else {
            	vibrator.cancel();
            }
	        
	        // The stored count is read, raised by one for the badge and written back only after
	        // the notification is posted; a stored 4, for example, shows and saves 5.
	        int badgeCount = ProjectUtil.readPrefIntParam(context.getApplicationContext(), BADGE_COUNT);
			ShortcutBadger.with(context.getApplicationContext()).count(++badgeCount);
			
	        notificationManager.notify(push.getInt("messageid"), notification);   
	        ProjectUtil.updatePrefIntParam(context.getApplicationContext(), BADGE_COUNT, badgeCount);
		}
	}
}
