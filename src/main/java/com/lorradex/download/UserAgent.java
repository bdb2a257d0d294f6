/*
 * Builds a fixed user-agent string once, at class load, from the device's Android release, model
 * and build id, leaving out any empty part.
 */
package com.lorradex.download;

import android.os.Build;
import android.text.TextUtils;

@com.lorradex.annotation.ClassInfo(value = {0, 1, 805, 21})
public class UserAgent {
    public static final String USER_AGENT;

    static {
        StringBuilder builder = new StringBuilder();
        boolean isVersionNull = TextUtils.isEmpty(Build.VERSION.RELEASE);
        boolean isIdNull = TextUtils.isEmpty(Build.ID);
        // The model is added only on release builds, where the codename is "REL".
        boolean includeModel = "REL".equals(Build.VERSION.CODENAME) && !TextUtils.isEmpty(Build.MODEL);

        builder.append("AppDownloader");
        if (!isVersionNull) {
            builder.append("/").append(Build.VERSION.RELEASE);
        }

        builder.append(" (Linux; U; Android");
        if (!isVersionNull) {
            builder.append(" ").append(Build.VERSION.RELEASE);
        }

        // The semicolon is written only when a model or build id follows it; release "14", model
        // "X1" and id "ABC1" give "AppDownloader/14 (Linux; U; Android 14; X1 Build/ABC1)".
        if (includeModel || !isIdNull) {
            builder.append(";");
            if (includeModel) {
                builder.append(" ").append(Build.MODEL);
            }
            if (!isIdNull) {
                builder.append(" Build/").append(Build.ID);
            }
        }

        builder.append(")");

        USER_AGENT = builder.toString();
    }
}
