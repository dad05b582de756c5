/*
 * Reads and writes Android system properties as strings or booleans by reaching the platform's
 * `SystemProperties.get` and `set` methods through reflection. The static initializer looks up
 * both methods once, and every accessor turns any failure into a logged error plus a fallback
 * result.
 */
package android.os;

import android.util.Log;

import java.lang.reflect.Method;

public abstract class SysProperties {

    private static final String TAG = "SysProperties";

    private static final Class<?> sSystemPropertiesClass;

    private static final Method sGetStringPropertyMethod;
    private static final Method sSetStringPropertyMethod;

    static {
        Class<?> systemPropertiesClass = null;
        Method getStringPropertyMethod = null;
        Method setStringPropertyMethod = null;

        // If lookup fails partway, the method fields that were not reached stay null, and later
        // calls fall into their catch blocks.
        try {
            systemPropertiesClass = Class.forName("android.os.SystemProperties");

            getStringPropertyMethod = systemPropertiesClass.getDeclaredMethod(
                    "get", String.class, String.class);
            getStringPropertyMethod.setAccessible(true);

            setStringPropertyMethod = systemPropertiesClass.getDeclaredMethod(
                    "set", String.class, String.class);
            setStringPropertyMethod.setAccessible(true);
        } catch (Exception e) {
            Log.e(TAG, "Failed load methods: ", e);
        }

        // The static finals are assigned after the try, so each is set exactly once whether or not
        // the lookup succeeded.
        sSystemPropertiesClass = systemPropertiesClass;

        sGetStringPropertyMethod = getStringPropertyMethod;
        sSetStringPropertyMethod = setStringPropertyMethod;
    }

    /**
     * On any exception, including a null method from a failed lookup, logs and returns `defValue`.
     */
    public static String getString(String key, String defValue) {
        try {
            // The target methods are static, so the class object passed as receiver is ignored by
            // invoke.
            return (String) sGetStringPropertyMethod.invoke(sSystemPropertiesClass, key, defValue);
        } catch (Exception e) {
            Log.e(TAG, "Error in getting system property", e);
            return defValue;
        }
    }

    /**
     * Returns true only when the reflective call completes without throwing.
     */
    public static boolean setString(String key, String value) {
        try {
            sSetStringPropertyMethod.invoke(sSystemPropertiesClass, key, value);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error in setting system property", e);
            return false;
        }
    }

    public static boolean getBoolean(String key, boolean defValue) {
        // The default goes through as text and is parsed back. `parseBoolean` accepts only "true"
        // in any case, so a stored "1" or "yes" reads as false.
        String value = getString(key, Boolean.toString(defValue));
        return Boolean.parseBoolean(value);
    }

    public static boolean setBoolean(String key, boolean value) {
        return setString(key, String.valueOf(value));
    }
}
