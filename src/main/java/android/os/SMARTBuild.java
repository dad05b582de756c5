package android.os;

import com.norletor.commonframework.ModelType;

/**
 * Information about the board, read from its system properties.
 */
public final class SMARTBuild {

    /** The board's model name is kept in this system property. */
    private static final String PROPERTY_MODEL = "ro.smart.board.model";

    /** This board's model; UNKNOWN when the property is missing or names no known model. */
    public static final ModelType MODEL = ModelType.fromName(
            SysProperties.getString(PROPERTY_MODEL, ""));

    private SMARTBuild() {
    }
}
