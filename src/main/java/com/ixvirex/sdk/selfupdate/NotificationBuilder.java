/*
 * Builds a Notification across Android versions. On ICE_CREAM_SANDWICH and later, each setter
 * feeds a Notification.Builder. Most setters also write matching fields of a plain Notification,
 * which is used below that level. Setters return this so that calls can be chained, and build()
 * picks its source by API level.
 */
package com.ixvirex.sdk.selfupdate;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;

/**
 * 
 * This is a notification builder for multi android version.
 */
class NotificationBuilder {
	private String title = "";
	private String contentText = "";
	/**
	 * Setters write into this plain Notification as well as the builder. build() returns it only
	 * where there is no builder.
	 */
	protected Notification notification = new Notification();
	protected Notification.Builder builder;
	protected Context context;
	
	public NotificationBuilder(Context context) {
		// The application context is what gets stored, while the builder below is created with the
		// context passed in.
		this.context = context.getApplicationContext();
		// builder stays null below ICE_CREAM_SANDWICH. Every setter tests at least that level
		// before touching it, so it is never dereferenced there.
		if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) {
			builder = new Notification.Builder(context);
		}
	}
	
	public Notification build() {
		// Without a builder (before ICE_CREAM_SANDWICH) the plain notification is returned.
		// Notification.Builder.build() arrived in API 16, so older versions use getNotification().
		if (VERSION.SDK_INT < VERSION_CODES.ICE_CREAM_SANDWICH) {
			return notification;
		} else if (VERSION.SDK_INT < VERSION_CODES.JELLY_BEAN) {
			return builder.getNotification();
		}
		return builder.build();
	}

	public NotificationBuilder setProgress(int progress) {
		if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) {
			// The maximum is fixed at 100, so progress acts as a percent: 40 fills 40% of a
			// determinate bar. Nothing is recorded below ICE_CREAM_SANDWICH.
			builder.setProgress(100, progress, false);
		}
		return this;
	}

	public NotificationBuilder setContentIntent(PendingIntent pendingIntent) {
		if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) {
			builder.setContentIntent(pendingIntent);
		}
		notification.contentIntent = pendingIntent;
		return this;
	}

	public NotificationBuilder setContentText(CharSequence text) {
		if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) {
			builder.setContentText(text);
		}
		// text must be non-null, because toString() on null throws NullPointerException. The same
		// holds for title.
		contentText = text.toString();
		return this;
	}

	public NotificationBuilder setAutoCancel(boolean autoCancelable) {
		if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) {
			builder.setAutoCancel(autoCancelable);
		}
		// Only the FLAG_AUTO_CANCEL bit is set or cleared, and the other flag bits are kept. The
		// AND with its complement removes just that one bit.
		if (autoCancelable) {
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		} else {
			notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
		}
		return this;
	}

	public NotificationBuilder setSmallIcon(int smallIcon) {
		if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) {
			builder.setSmallIcon(smallIcon);
		}
		notification.icon = smallIcon;
		return this;
	}

	public NotificationBuilder setContentTitle(CharSequence title) {
		if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) {
			builder.setContentTitle(title);
		}
		this.title = title.toString();
		return this;
	}

	public NotificationBuilder setBigText(CharSequence text) {
		// BigTextStyle needs JELLY_BEAN. On older versions the big text is dropped, with nothing
		// written to the plain notification.
		if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
			builder.setStyle(new Notification.BigTextStyle().bigText(text));
		}
		return this;
	}

	public NotificationBuilder setTicker(CharSequence tickerText) {
		if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) {
			builder.setTicker(tickerText);
		}
		notification.tickerText = tickerText;
		return this;
	}
}
