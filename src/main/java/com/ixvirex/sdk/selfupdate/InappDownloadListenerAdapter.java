/*
 * Forwards download events for an in-app update file to a DroiInappUpdateListener, logging each
 * one first. onStart and onFinished also hand on the response given at construction, and onFailed
 * reduces any error to a fixed code. No method uses fileName.
 */
package com.ixvirex.sdk.selfupdate;

import com.ixvirex.sdk.DroiError;
import com.ixvirex.sdk.internal.DroiLog;
import com.ixvirex.sdk.utility.DroiDownloadFile;

/**
 * This class adapts listener for in-app updates from a DroiInappUpdateListener to a 
 * DroiDownloadFileEventListener. It is used for library internal use.
 */
final class InappDownloadListenerAdapter implements DroiDownloadFile.DroiDownloadFileEventListener
{
	/**
	 * May be null. Each callback checks it before forwarding, so a null listener leaves only the
	 * log lines.
	 */
	final DroiInappUpdateListener	listener;
	final DroiInappUpdateResponse	response;

	InappDownloadListenerAdapter(DroiInappUpdateListener listener, DroiInappUpdateResponse response)
	{
		this.listener = listener;
		this.response = response;
	}

	@Override
	public void onFailed(String fileName, DroiError error)
	{
		DroiLog.i("DroiUpdateImpl", "downloadInappUpdateFile:onFailed:DOWNLOAD_FAILED");
		if (listener != null)
		{
			// The DroiError is not passed on, so every download failure reaches the listener as
			// code 1.
			listener.onFailed(1);
		}
	}

	@Override
	public void onFinished(String fileName, String localPath)
	{
		DroiLog.i("DroiUpdateImpl", "downloadInappUpdateFile:onFinished:YES");
		if (listener != null)
		{
			listener.onFinished(localPath, response);
		}
	}

	@Override
	public void onProgress(String fileName, float percent)
	{
		DroiLog.i("DroiUpdateImpl", "downloadInappUpdateFile:onProgress:" + percent);
		if (listener != null)
		{
			listener.onProgress(percent);
		}
	}

	@Override
	public void onStart(String fileName, long totalSize)
	{
		DroiLog.i("DroiUpdateImpl", "downloadInappUpdateFile:onStart");
		if (listener != null)
		{
			// totalSize is passed through unchanged, paired with the stored response.
			listener.onStart(totalSize, response);
		}
	}
}
