/*
 * Keeps a small history of strings in one private app file, stored as entries that each begin with
 * "&". readFile returns the whole file as text, writeFile(String) appends one entry, clear empties
 * the file, and writeFile(String, int) uses all three to trim the history to its newest entries.
 */
package com.jalvetra.calculator.utils;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.http.util.EncodingUtils;

public class FileUtils {

    private static final String FILE_NAME = "calculator.txt";
    private Context mContext;

    public FileUtils(Context c) {
        this.mContext = c;
    }

    public String readFile() {
        String res = "";
        try {
            FileInputStream fin = mContext.openFileInput(FILE_NAME);
            // available() sizes the buffer for the single read below. On any exception the stack
            // trace is printed and res stays "", so a missing file gives an empty string, not
            // null.
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            res = EncodingUtils.getString(buffer, "UTF-8");
            fin.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Rebuilds the file so it keeps only the count newest entries. With the file "&a&b", content
     * "c" and count=2, the file becomes "&b&c".
     */
    public void writeFile(String content, int count) {
        String mString;
        if (readFile() == null) {
            mString = content;
        } else {
            // The file text starts with "&", so "&a&b" plus "c" splits into "", "a", "b", "c". The
            // leading empty entry is later skipped by writeFile(String).
            mString = readFile() + "&" + content;
        }
        String[] mStrings = mString.split("&");
        // The file is emptied before rewriting because the one-argument writeFile only appends.
        clear();
        int j = 0;
        String[] kept = new String[10];
        // Walks back from the newest entry, so kept[0] holds the newest, and stops once count
        // entries are taken.
        for (int i = mStrings.length - 1; i >= 0; i--) {
            kept[j] = mStrings[i];
            j++;
            if (j == count) {
                Log.v("calc_dev", "" + j);
                break;
            }
        }
        // Writing from the last slot to the first restores oldest-first order. Unused slots are
        // null and are skipped by the null check in writeFile(String).
        for (int i = kept.length - 1; i >= 0; i--) {
            Log.v("calc_dev", "" + i);
            writeFile(kept[i]);
        }
    }

    public void writeFile(String content) {
        if (content != null && !"".equals(content)) {
            try {
                FileOutputStream fout = mContext.openFileOutput(FILE_NAME,
                        mContext.MODE_APPEND);
                // The separator is written before each entry, which is why the file begins with
                // "&".
                fout.write("&".getBytes());
                byte[] bytes = content.getBytes();
                fout.write(bytes);
                fout.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void clear() {
        try {
            // Opening without MODE_APPEND replaces the file, so writing zero bytes leaves it
            // empty.
            FileOutputStream fout = mContext
                    .openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            byte[] bytes = new byte[0];
            fout.write(bytes);
            fout.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
