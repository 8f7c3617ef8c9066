/*
 * Talks to the update server in two steps that share the context, log tag and observer fixed at
 * construction. queryUpdate sends the query built by RequestBuilder, decrypts and unpacks the
 * reply with PacketPolicies, saves the parsed NewUpdateInfo through Util, and compares its verCode
 * with the installed versionCode. downloadUpdate fetches the apk that a DownloadInfo describes. It
 * resumes from the bytes already on disk with a ranged request, and reports progress to the
 * IProgressObserver each time the whole percent changes. It then checks the finished file's MD5
 * and ends with a finished(result) call.
 */
package com.tallalix.updateself.download;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.RemoteException;

import com.tallalix.updateself.custom.Custom;
import com.tallalix.updateself.helper.HttpUtils;
import com.tallalix.updateself.helper.Logcat;
import com.tallalix.updateself.helper.Util;
import com.tallalix.updateself.update.IProgressObserver;
import com.tallalix.updateself.update.UpdateManager.DownloadRes;
import com.tallalix.updateself.update.UpdateManager.QueryRes;
import com.tallalix.updateself.util.CloseUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

/**
 * Queries the update server with the DES packet of PacketPolicies and downloads the new apk.
 */
public class HttpManager {
    private Context mContext;
    /**
     * Used as the log tag and passed along with each request.
     */
    private String mTag;
    private IProgressObserver mObserver;

    /**
     * Fields read from the server's JSON reply in queryUpdate and handed to Util.saveNewInfo.
     */
    public static class NewUpdateInfo {
        public int verCode;
        public String dTitle;
        public String dContent;
        public int policy;
        public String fileUrl;
        public String md5;
        public long totelsize;
        public int updateFrequency;
    }

    public HttpManager(Context context, String tag, IProgressObserver observer) {
        mContext = context;
        mTag = tag;
        mObserver = observer;
    }

    /**
     * Saves the server's answer; FOUND_NEW when its verCode is above the installed versionCode.
     */
    public int queryUpdate() {
        // Runs before the request is built, so the query carries its output.
        RequestParameter.build(mContext);
        HttpURLConnection conn = null;
        try {
            conn = RequestBuilder.getInstance(mContext).requestQuery(Custom.getUpdateQueryUrl(mContext)).execute(mTag);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logcat.w(mTag, "queryUpdate http code " + conn.getResponseCode());
                return QueryRes.HTTP_ERROR;
            }
            // The whole reply is buffered first, because decryption needs every byte before any
            // text exists.
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            try {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    packet.write(buf, 0, n);
                }
            } finally {
                CloseUtils.closeQuietly(in);
            }
            // DES pads the packet with zero bytes, trim drops them
            String reply = new String(PacketPolicies.dencrypt(packet.toByteArray()), "utf-8").trim();
            // The decrypted text is unpacked as a query message before it is parsed as JSON. A
            // wrong message code or broken text throws and lands in the catch below.
            JSONObject body = new JSONObject(PacketPolicies.unpack(PacketPolicies.MSG_CODE_QUERY, reply));
            NewUpdateInfo info = new NewUpdateInfo();
            info.verCode = body.optInt("verCode");
            info.dTitle = body.optString("title", null);
            info.dContent = body.optString("content", null);
            // Absent keys take defaults: policy 2, updateFrequency 24, and 0 for verCode and size.
            info.policy = body.optInt("policy", 2);
            info.fileUrl = body.optString("fileUrl", null);
            info.md5 = body.optString("md5", null);
            info.totelsize = body.optLong("size");
            info.updateFrequency = body.optInt("updateFrequency", 24);
            // Saved before the version comparison, so a NO_NEW answer also replaces the stored
            // info.
            Util.saveNewInfo(mContext, info);
            PackageInfo pkgInfo = Util.getPackageInfo(mContext, mContext.getPackageName());
            // A missing verCode reads as 0, so any positive installed versionCode gives NO_NEW;
            // for example, server 2 against installed 1 gives FOUND_NEW.
            return info.verCode > pkgInfo.versionCode ? QueryRes.FOUND_NEW : QueryRes.NO_NEW;
        } catch (Exception e) {
            // Any failure from the connection, decryption, unpacking, JSON or package lookup is
            // reported as HTTP_ERROR.
            Logcat.w(mTag, "queryUpdate failed", e);
            return QueryRes.HTTP_ERROR;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Downloads on from the bytes already in the partial file, then reports a DownloadRes code.
     */
    public void downloadUpdate(DownloadInfo info) {
        // The observer gets exactly one finished call per downloadUpdate, whatever download
        // returns.
        int result = download(info);
        Logcat.i(mTag, "downloadUpdate result " + result);
        try {
            mObserver.finished(result);
        } catch (RemoteException e) {
            Logcat.w(mTag, "finished", e);
        }
    }

    private int download(DownloadInfo info) {
        File file = info.getDownloadFile(mContext);
        file.getParentFile().mkdirs();
        // The partial file's length is the resume offset. When it already reaches totalSize, the
        // network part is skipped and only the length and MD5 checks run.
        long start = file.length();
        if (start < info.totalSize) {
            // Only the bytes still missing must fit; for example, 50,000 on disk of 200,000 asks
            // for 150,000 free.
            int sdcard = Util.checkSdcardIsAvailable(mContext, info.totalSize - start);
            if (sdcard == Util.SdcardState.STATE_LOSE) {
                return DownloadRes.SDCARD_LOST;
            } else if (sdcard == Util.SdcardState.STATE_INSUFFICIENT) {
                return DownloadRes.NO_ENOUGH_SPACE;
            }
            HttpURLConnection conn = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                int code;
                try {
                    conn = HttpUtils.requestDownload(mContext, info.url, (int) start, mTag);
                    code = conn.getResponseCode();
                } catch (SocketTimeoutException e) {
                    throw e;
                } catch (IOException e) {
                    Logcat.w(mTag, "download connect", e);
                    return DownloadRes.CONNECT_ERROR;
                }
                if (code == HttpURLConnection.HTTP_OK) {
                    // the server ignored the Range: start over
                    start = 0;
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    Logcat.w(mTag, "download http code " + code);
                    return DownloadRes.DOWNLOAD_FAILED;
                }
                in = conn.getInputStream();
                // Appends only when resuming with a 206 reply. A 200 reply resets start to 0, so
                // the file is overwritten from its first byte.
                out = new FileOutputStream(file, start > 0);
                byte[] buf = new byte[8192];
                long current = start;
                int percent = -1;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    current += n;
                    // Progress is saved and reported only when the whole percent changes. For
                    // example, with totalSize 200,000, current 8,192 gives 819,200 / 200,000 = 4.
                    if (current * 100 / info.totalSize != percent) {
                        percent = (int) (current * 100 / info.totalSize);
                        Util.saveDownloadSize(mContext, (int) current);
                        mObserver.update((int) current, (int) info.totalSize);
                    }
                }
            } catch (SocketTimeoutException e) {
                Logcat.w(mTag, "download timeout", e);
                Util.saveTimeout(mContext, true);
                return DownloadRes.HTTP_ERROR_TIMEOUT;
            } catch (IOException e) {
                Logcat.w(mTag, "download", e);
                return DownloadRes.HTTP_ERROR;
            } catch (RemoteException e) {
                Logcat.w(mTag, "update", e);
            } finally {
                CloseUtils.closeQuietly(out);
                CloseUtils.closeQuietly(in);
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        // A stream that ended early leaves the file short, which counts as HTTP_ERROR; the partial
        // file stays for the next resume.
        if (file.length() < info.totalSize) {
            return DownloadRes.HTTP_ERROR;
        }
        // On a mismatch the file is deleted and the saved size reset to 0, so the next attempt
        // starts from nothing instead of resuming corrupt bytes.
        if (!info.md5.equals(Util.getFileMd5(file.getAbsolutePath()))) {
            Logcat.w(mTag, "download md5 mismatch, file deleted");
            file.delete();
            Util.saveDownloadSize(mContext, 0);
            return DownloadRes.DOWNLOAD_FAILED;
        }
        return DownloadRes.DOWNLOAD_COMPLETE;
    }
}
