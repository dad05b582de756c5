package com.norletor.kappiq.shareusagedata;

import android.content.Context;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * The board's configuration as usage data reports it.
 */
public class BoardConfiguration {
    /**
     * SHA-256 of the board's build number (Build.DISPLAY) as lower-case hex, so reports can be
     * grouped by build without naming it.
     */
    public static String getHashedBuildNumber(Context context) {
        try {
            final byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(Build.DISPLAY.getBytes(StandardCharsets.UTF_8));
            final StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format(Locale.ROOT, "%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
