/*
 * Posts, replaces and cancels the app's notifications: pass messages, loyalty messages, check-ins
 * and local alerts. Each kind uses its own notification id and tag, and a cancel call finds its
 * notification only by passing the same id and tag that the show call used. A pass notification
 * with id 2 whose pass has a barcode follows a second path: the phone copy is kept off the watch,
 * and WearDataSender writes a Wearable data item at "/notification/2/<tag>".
 * cancelPassNotification deletes that data item again through WearDeleteSender, so both methods
 * must build the same tag and path.
 */
package com.selbetia.passconnect.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.domainobjects.Pass;
import com.selbetia.passconnect.receivers.NotificationActionBroadcastReceiver;
import com.selbetia.passconnect.ui.MessagesActivity;
import com.selbetia.passconnect.ui.WalletListActivity;

import java.util.Locale;

public class NotificationHelper
{
//-------------------------------------------------------------------------------------------------
// Pass Message Notifications
//-------------------------------------------------------------------------------------------------

	public static void showPassNotification(Context context, int notificationID, Pass pass, Bitmap logo, String tickerContent, String suffixTitle, String messageText)
	{
		// The tag together with notificationID decides whether this call replaces an existing
		// notification or adds a new one.
		String tag = buildPassTag(notificationID, pass, messageText);

		Intent resultIntent = new Intent(context, WalletListActivity.class);
		// PendingIntents with equal intents are shared, and extras don't count toward that
		// equality, so a timestamp action gives each notification its own PendingIntent carrying
		// its own pass extras.
		resultIntent.setAction(Long.toString(System.currentTimeMillis()));
		resultIntent.putExtra("pass_type_identifier", pass.getPassTypeIdentifier());
		resultIntent.putExtra("pass_serialnumber", pass.getSerialNumber());
		// FLAG_ONE_SHOT lets this PendingIntent be sent only once.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);

		// Standard notification (phone or wear)
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_notify)
				.setTicker(tickerContent)
				.setContentTitle(suffixTitle)
				.setContentText(messageText)
				.setAutoCancel(true)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(messageText))
				.setContentIntent(resultPendingIntent);

		// Special notification (wear), only for notification id 2 with a barcode
		if(notificationID == 2 && pass.getBarcode() != null)
		{
			// With setLocalOnly the system doesn't bridge this notification to a paired watch,
			// which gets the data item written below instead.
			notificationBuilder.setLocalOnly(true);
			// For example, pass type identifier "T" and serial "S" with id 2 give the path
			// "/notification/2/T-S".
			String path = String.format(Locale.US, "/notification/%d/%s", notificationID, tag);
			GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
					.addApi(Wearable.API)
					.build();
			// The sender writes the data item once the client connects, and its result callback
			// then disconnects the client.
			googleApiClient.registerConnectionCallbacks(new WearDataSender(path, suffixTitle, messageText, pass, googleApiClient));
			googleApiClient.connect();

			// Fired when the user dismisses the phone notification, this intent carries the same
			// wear URI as the data item.
			Intent dismissIntent = new Intent("com.selbetia.passconnect.wear.DISMISS").setPackage(context.getPackageName());
			dismissIntent.putExtra("uri", new Uri.Builder().scheme("wear").path(path).build());
			// Using the current time as the request code keeps this PendingIntent apart from those
			// of earlier notifications.
			PendingIntent pendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis(), dismissIntent, PendingIntent.FLAG_ONE_SHOT);
			notificationBuilder.setDeleteIntent(pendingIntent);
		}
		else
		{
			// If this is a fallback notification then add a brand color background
			Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
			// This 1x1 bitmap filled with the brand color becomes the watch background for the
			// bridged notification.
			bitmap.eraseColor(context.getResources().getColor(R.color.brand));
			notificationBuilder.extend(new NotificationCompat.WearableExtender().setBackground(bitmap));
		}

		if(logo != null)
		{
			notificationBuilder.setLargeIcon(logo);
		}

		// If a notification with the same tag and id is showing, this one replaces it.
		NotificationManagerCompat.from(context).notify(tag, notificationID, notificationBuilder.build());
	}

	public static void cancelPassNotification(Context context, int notificationID, Pass pass)
	{
		String tag = buildPassTag(notificationID, pass, null);
		NotificationManagerCompat.from(context).cancel(tag, notificationID);

		// This condition must match the one in showPassNotification, so that a data item is
		// deleted only where one was written.
		if(notificationID == 2 && pass.getBarcode() != null)
		{
			String path = String.format(Locale.US, "/notification/%d/%s", notificationID, tag);
			GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
					.addApi(Wearable.API)
					.build();
			googleApiClient.registerConnectionCallbacks(new WearDeleteSender(path, googleApiClient));
			googleApiClient.connect();
		}
	}

	/**
	 * Builds the tag that, together with notificationID, names a pass notification.
	 */
	private static String buildPassTag(int notificationID, Pass pass, String messageText)
	{
		// Notification id 0 gets one notification per message text
		if (notificationID == 0)
		{
			// Because the text is part of the tag, messages with different text stay as separate
			// notifications.
			return pass.getPassTypeIdentifier() + "-" + pass.getPassId() + "-" + messageText;
		}
		else
		{
			// For other ids the tag depends only on the pass, so a new message for the same pass
			// replaces the previous one.
			return pass.getPassTypeIdentifier() + "-" + pass.getSerialNumber();
		}
	}

//-------------------------------------------------------------------------------------------------
// Loyalty Message Notifications
//-------------------------------------------------------------------------------------------------

	public static void showMessageNotification(Context context, int messageID, String messageText)
	{
		Intent intent = new Intent(context,MessagesActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("message_id", messageID);
		// Using messageID as the request code gives each message its own PendingIntent.
		// FLAG_UPDATE_CURRENT refreshes its extras if one already exists.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, messageID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		// inPurgeable lets the system reclaim the memory of the decoded launcher icon.
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher, options);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_notify)
				.setLargeIcon(icon)
				.setTicker(messageText)
				.setContentTitle(context.getString(R.string.app_name_full))
				.setContentText(messageText)
				.setAutoCancel(true)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(messageText))
				.setContentIntent(pendingIntent);

		Intent markReadIntent = new Intent(context, NotificationActionBroadcastReceiver.class);
		markReadIntent.setAction("com.selbetia.passconnect.MESSAGE_MARK_READ");
		markReadIntent.putExtra("message_id", messageID);
		PendingIntent pendingMarkReadIntent = PendingIntent.getBroadcast(context,messageID,markReadIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.addAction(R.drawable.ic_redeem,context.getString(R.string.action_mark_read),pendingMarkReadIntent);

		Intent deleteIntent = new Intent(context, NotificationActionBroadcastReceiver.class);
		deleteIntent.setAction("com.selbetia.passconnect.MESSAGE_DELETE");
		deleteIntent.putExtra("message_id", messageID);
		// The delete action uses messageID*100 as its request code, for example 700 for message 7.
		PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context,messageID*100,deleteIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.addAction(R.drawable.ic_delete,context.getString(R.string.action_delete),pendingDeleteIntent);

		// The fixed tag "loyalty" plus messageID names the notification, and
		// cancelMessageNotification must use the same pair.
		NotificationManagerCompat.from(context).notify("loyalty", messageID, notificationBuilder.build());
	}

	public static void cancelMessageNotification(Context context, int notificationID)
	{
		NotificationManagerCompat.from(context).cancel("loyalty", notificationID);
	}

//-------------------------------------------------------------------------------------------------
// Check-In Notifications
//-------------------------------------------------------------------------------------------------

	public static void showCheckInNotification(Context context, String tag, String location)
	{
		String title = context.getString(R.string.check_in_notification_title);
		String message = context.getString(R.string.check_in_notification_message, location);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_notify)
				.setTicker(message)
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setContentIntent(pendingIntent);

		// Check-ins always use id 4, so the caller's tag alone decides which check-in notification
		// gets replaced.
		NotificationManagerCompat.from(context).notify(tag, 4, notificationBuilder.build());
	}

//-------------------------------------------------------------------------------------------------
// Local Notifications
//-------------------------------------------------------------------------------------------------

	public static void showLocalNotification(Context context, String title, String message, PendingIntent pendingIntent)
	{
		// With a null pendingIntent, nothing is shown.
		if (pendingIntent != null)
		{
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_notify)
					.setTicker(message)
					.setContentTitle(title)
					.setContentText(message)
					.setAutoCancel(true)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.setContentIntent(pendingIntent)
					.setLocalOnly(true);

			// The fixed id 5 with no tag means each local notification replaces the previous one.
			NotificationManagerCompat.from(context).notify(5, notificationBuilder.build());
		}
	}

	public static void cancelLocalNotification(Context context)
	{
		NotificationManagerCompat.from(context).cancel(5);
	}
}
