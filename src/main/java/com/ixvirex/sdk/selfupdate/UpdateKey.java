package com.ixvirex.sdk.selfupdate;

/**
 * Three ids and a version name, joined with "|".
 * 
 */
class UpdateKey
{

	StringBuilder	buffer	= new StringBuilder();

	public UpdateKey(int appid, int platformid, int channelid, String versionName)
	{
		// For example, (5, 2, 9, "1.0") gives "5|2|9|1.0". A null versionName appends "null".
		buffer.append(appid).append("|").append(platformid).append("|").append(channelid).append("|").append(versionName);
	}

	@Override
	public String toString()
	{
		return buffer.toString();
	}

}
