/*
 * Once its GoogleApiClient connects, deletes the Wearable data items at "wear" URIs with the given
 * path. WearDeleteCallback then disconnects the client when the delete completes.
 */
package com.selbetia.passconnect.utils;

import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

final class WearDeleteSender implements GoogleApiClient.ConnectionCallbacks
{
	final String path;
	final GoogleApiClient client;

	WearDeleteSender(String path, GoogleApiClient client)
	{
		super();
		this.path = path;
		this.client = client;
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		Wearable.DataApi.deleteDataItems(client, new Uri.Builder().scheme("wear").path(path).build()).setResultCallback(new WearDeleteCallback(this));
		// Unregistering stops a later reconnect from running the delete again.
		client.unregisterConnectionCallbacks(this);
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
	}
}
