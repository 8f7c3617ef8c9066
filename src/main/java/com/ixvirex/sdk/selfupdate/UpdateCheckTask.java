/*
 * Runnable that sends one update request built from the context and reports the outcome through
 * DroiUpdateImpl.notifyUpdateResult.
 */
package com.ixvirex.sdk.selfupdate;

import android.content.Context;

import com.ixvirex.sdk.internal.DroiLog;

/**
 * Task to fetch application upgrade information from server.
 * 
 */
class UpdateCheckTask implements Runnable
{

	Context	context;

	public UpdateCheckTask(Context context)
	{
		this.context = context;
	}

	@Override
	public void run()
	{
		DroiUpdateResponse response = UpdateApiClient.requestUpdate(UpdateRequestFactory.createUpdateRequest(context));

		// The codes are 3 for a null response and 2 for a non-zero error code. With error code 0,
		// they are 1 for a non-zero update type and 0 for type 0. Only code 3 passes a null
		// response.
		if (response == null)
		{
			DroiLog.i("DroiUpdateImpl", "CheckUpdate:TIMEOUT");
			DroiUpdateImpl.notifyUpdateResult(3, null);
		}
		else
		{
			if (response.getErrorCode() == 0)
			{
				if (response.getUpdateType() != 0)
				{
					DroiLog.i("DroiUpdateImpl", "CheckUpdate:YES");
					DroiUpdateImpl.notifyUpdateResult(1, response);
				}
				else
				{
					DroiLog.i("DroiUpdateImpl", "CheckUpdate:NO");
					DroiUpdateImpl.notifyUpdateResult(0, response);
				}
			}
			else
			{
				DroiLog.i("DroiUpdateImpl", "CheckUpdate:ERROR");
				DroiUpdateImpl.notifyUpdateResult(2, response);
			}
		}
	}

}
