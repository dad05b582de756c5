package android.content;

import android.os.UserHandle;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reaches the hidden Context.startActivityAsUser through reflection. If the lookup fails, a start
 * only logs the error.
 */
public abstract class SMARTContext {

    private static final String TAG = "SMARTContext";

    private static final Method sStartActivityAsUserMethod;

    static {
        Method startActivityAsUserMethod = null;

        try {
            startActivityAsUserMethod = Context.class.getDeclaredMethod(
                    "startActivityAsUser", Intent.class, UserHandle.class);
            startActivityAsUserMethod.setAccessible(true);
        } catch (Exception e) {
            Log.e(TAG, "Failed load methods: ", e);
        }

        sStartActivityAsUserMethod = startActivityAsUserMethod;
    }

    public static void startActivityAsUser(Context context, Intent intent, UserHandle user) {
        try {
            // Invoked on the given context, so its own implementation of the hidden method runs.
            sStartActivityAsUserMethod.invoke(context, intent, user);
        } catch (Exception e) {
            Log.e(TAG, "Error in starting activity as user", e);
        }
    }
}
