/*
 * Runs one in-app update request, built by UpdateRequestFactory from the context, app id and
 * version name, and routes the answer. A successful response with an update available goes to
 * DroiUpdateImpl.handleInappUpdate. Other outcomes reach the callback, if set, as onFailed codes.
 */
package com.ixvirex.sdk.selfupdate;

import android.content.Context;

import com.ixvirex.sdk.internal.DroiLog;

class InappUpdateCheckTask implements Runnable
{
	Context						context		= null;
	String						versionName	= null;
	DroiInappUpdateListener		callback	= null;
	String						appId		= null;

	public InappUpdateCheckTask(Context context, String versionName, String appId, DroiInappUpdateListener listener)
	{
		this.context = context;
		this.versionName = versionName;
		this.appId = appId;
		this.callback = listener;
	}

	@Override
	public void run()
	{
		DroiInappUpdateResponse response = UpdateApiClient.requestInappUpdate(
				UpdateRequestFactory.createInappUpdateRequest(context, appId, versionName));

		// A null response and a non-zero response code both end in onFailed(2). A zero code with
		// no update available ends in onFailed(0).
		if (response == null)
		{
			DroiLog.i("DroiUpdateImpl", "CheckInappUpdate:REQUEST_FAILED");
			if (callback != null)
			{
				callback.onFailed(2);
			}
		}
		else
		{
			if (response.getResponseCode() == 0)
			{
				if (response.isUpdateAvailable())
				{
					DroiLog.i("DroiUpdateImpl", "CheckInappUpdate:YES");
					// No null check on callback here. It goes to handleInappUpdate as it is,
					// together with the version name.
					DroiUpdateImpl.handleInappUpdate(response, versionName, callback);
				}
				else
				{
					DroiLog.i("DroiUpdateImpl", "CheckInappUpdate:NO_UPDATE");
					if (callback != null)
					{
						callback.onFailed(0);
					}
				}
			}
			else
			{
				DroiLog.i("DroiUpdateImpl", "CheckInappUpdate:REQUEST_FAILED");
				if (callback != null)
				{
					callback.onFailed(2);
				}
			}
		}
	}
}
