package com.norletor.commonframework;

import android.os.UserHandle;

/**
 * User handles for board apps.
 */
public final class SMARTUserHandle {

    /** The user id the platform resolves to whichever user is in the foreground. */
    private static final int USER_CURRENT = -2;

    /** The current (foreground) user. */
    public static final UserHandle CURRENT = UserHandle.of(USER_CURRENT);

    private SMARTUserHandle() {
    }
}
