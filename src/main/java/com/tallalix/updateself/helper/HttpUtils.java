/*
 * Static shortcuts that build a query or download request through RequestBuilder.getInstance and
 * execute it with the caller tag, returning the HttpURLConnection. OtaResult holds integer outcome
 * codes 0 to 4.
 */
package com.tallalix.updateself.helper;

import android.content.Context;

import com.tallalix.updateself.download.RequestBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HttpUtils {
    public static HttpURLConnection requestQuery(Context mContext, String caller) throws IOException {
        // The query always targets the fixed host and port in this literal; only download URLs
        // come from the caller.
        return RequestBuilder.getInstance(mContext).requestQuery("http://ota.update.example:3051").execute(caller);
    }

    public static HttpURLConnection requestDownload(Context mContext, String requestUrl, int startPosition, String caller) throws IOException {
        return RequestBuilder.getInstance(mContext).requestDownload(requestUrl, startPosition).execute(caller);
    }

    public static class OtaResult {
        public static final int RESULT_SUCCESS = 0;
        public static final int RESULT_CANCEL = 1;
        public static final int RESULT_ZIPERROR = 2;
        public static final int RESULT_CHECKERROR = 3;
        public static final int RESULT_FAILED = 4;
    }
}
