/*
 * Receives the result of the data item write and disconnects the client of its owning
 * WearDataSender, whatever the result was.
 */
package com.selbetia.passconnect.utils;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;

class WearDataSenderCallback implements ResultCallback<DataApi.DataItemResult>
{
	final WearDataSender owner;

	WearDataSenderCallback(WearDataSender owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public void onResult(DataApi.DataItemResult result)
	{
		owner.client.disconnect();
	}
}
