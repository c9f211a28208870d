/*
 * Posts one scheduled local notification and then schedules the next one from a queue kept in the
 * local_notification.xml preferences. A broadcast is dropped unless its class extra equals the
 * stored localClass; otherwise a notification is built whose tap opens that activity. The queue is
 * a count under n plus entries n0 to n(count-1), each a time in milliseconds and a content text
 * split by a tab. Entries are consumed from the highest index down, and each scheduled alarm
 * broadcasts back to this receiver with the notification id raised by one.
 */
package com.velverel.lib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.valrelin.clashofwars.R;

import java.lang.reflect.Method;

/**
 * local push msg;
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String clsName = intent.getStringExtra("class");
		SharedPreferences pref=context.getSharedPreferences("local_notification.xml", Context.MODE_PRIVATE);
		// A missing class extra is null and never equals the stored string, so that case also
		// returns here.
		if(!pref.getString("localClass", "").equals(clsName)){
			return;
		}
		
		Notification notification = null;
		
		String content = intent.getStringExtra("content");
		String title = intent.getStringExtra("title");
		if(title==null) title="";
		
		long when = intent.getLongExtra("when", System.currentTimeMillis());
		
		// Used as the notification id; a repeated id replaces the earlier notification.
		int id_index = intent.getIntExtra("num", 0);
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		try {
			Intent main = new Intent(context, Class.forName(clsName));
			PendingIntent contentIntent = PendingIntent.getActivity(context,0, main,PendingIntent.FLAG_UPDATE_CURRENT);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				// <11
				notification = new Notification();
				notification.tickerText = content;
				notification.icon = 	R.mipmap.notify_icon ;
				notification.when = when;
				notification.defaults = Notification.DEFAULT_SOUND;
				try {
					Class myClass = notification.getClass();
					Method method = myClass.getDeclaredMethod(
							"setLatestEventInfo", Context.class,
							CharSequence.class, CharSequence.class,
							PendingIntent.class);
					method.invoke(notification, context, title,
							content, contentIntent);
				} catch (Exception e) {
				}
			} else {
				Notification.Builder builder = new Notification.Builder(
						context);
				builder.setContentIntent(contentIntent);
				builder.setLargeIcon(BitmapFactory.decodeResource(
						context.getResources(), R.mipmap.icon));
				builder.setSmallIcon(R.mipmap.notify_icon);
				builder.setTicker(content);
				builder.setWhen(when);
				builder.setDefaults(Notification.DEFAULT_SOUND);
				builder.setContentTitle(title);
				builder.setContentText(content);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					notification = builder.getNotification();
				} else {
					notification = builder.build();
				}
			}
			nm.notify(id_index, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//the next msg;
		try {
			// Example: with n = 3, key n2 is removed, n becomes 2 and entry n1 is scheduled; with
			// n = 1, n0 is removed, n becomes 0 and the chain ends.
			int n=pref.getInt("n", 0);
			if(n>0){
				SharedPreferences.Editor ed=pref.edit();
				ed.remove("n"+(n-1));
				ed.putInt("n", n-1);
				ed.commit(); 
				
				if(n-1>0){
					String msg=pref.getString("n"+(n-2), null);
					// A missing or short entry ends the chain with the count already lowered; a
					// bad number or a missing tab throws and is caught below.
					if(msg==null || msg.length()<10) return;
					String mm[]=msg.split("\t");
					long nt=Long.parseLong(mm[0]);
					//schedule the next notification
					AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					
					Intent intent2 = new Intent(context, LocalNotificationReceiver.class);
					intent2.setAction("lib.action.notify");
					intent2.putExtra("content", mm[1]);
					intent2.putExtra("title", title);
					intent2.putExtra("when",nt);
					intent2.putExtra("icon", R.mipmap.notify_icon);
					intent2.putExtra("class", clsName);
					intent2.putExtra("num", id_index+1);
					// Request code 0 and the same action give every chained alarm the same
					// PendingIntent, so cancel removes any earlier pending alarm and
					// FLAG_UPDATE_CURRENT carries the new extras.
					PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
					am.cancel(sender);
					am.set(AlarmManager.RTC_WAKEUP, nt, sender);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
	}
	
	
}
