/*
 * Once a GoogleApiClient connects, writes a Wearable data item at a given path holding the
 * notification title, the message and the message of the pass barcode. NotificationHelper
 * registers it and calls connect(). WearDataSenderCallback then disconnects the shared client
 * after the write completes.
 */
package com.selbetia.passconnect.utils;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.selbetia.passconnect.domainobjects.Pass;

final class WearDataSender implements GoogleApiClient.ConnectionCallbacks
{
	final String path;
	final String title;
	final String message;
	final Pass pass;
	/**
	 * The client is left package-visible so that WearDataSenderCallback can disconnect it.
	 */
	final GoogleApiClient client;

	WearDataSender(String path, String title, String message, Pass pass, GoogleApiClient client)
	{
		super();
		this.path = path;
		this.title = title;
		this.message = message;
		this.pass = pass;
		this.client = client;
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		PutDataMapRequest request = PutDataMapRequest.create(path);
		request.getDataMap().putString("title", title);
		request.getDataMap().putString("message", message);
		// This assumes the pass has a barcode, which NotificationHelper checks before creating a
		// sender.
		request.getDataMap().putString("barcode", pass.getBarcode().getMessage());
		PutDataRequest putDataRequest = request.asPutDataRequest();
		Wearable.DataApi.putDataItem(client, putDataRequest).setResultCallback(new WearDataSenderCallback(this));
		// Unregistering stops a later reconnect from writing the item again.
		client.unregisterConnectionCallbacks(this);
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
	}
}
