/*
 * Receives the result of a data item delete and disconnects the client of its owning
 * WearDeleteSender, whatever the result was.
 */
package com.selbetia.passconnect.utils;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;

class WearDeleteCallback implements ResultCallback<DataApi.DeleteDataItemsResult>
{
	final WearDeleteSender owner;

	WearDeleteCallback(WearDeleteSender owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public void onResult(DataApi.DeleteDataItemsResult result)
	{
		owner.client.disconnect();
	}
}
