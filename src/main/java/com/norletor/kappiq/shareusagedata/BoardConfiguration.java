package com.norletor.kappiq.shareusagedata;

import android.content.Context;
import android.os.Build;

import com.norletor.commonframework.util.HexUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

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
            return HexUtils.byteArrayToHexString(MessageDigest.getInstance("SHA-256")
                    .digest(Build.DISPLAY.getBytes(StandardCharsets.UTF_8)), false);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
