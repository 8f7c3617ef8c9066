/*
 * Closes any Closeable, doing nothing for null and swallowing the IOException that close throws.
 */
package com.tallalix.updateself.util;

import java.io.Closeable;
import java.io.IOException;

public class CloseUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
