package com.norletor.commonframework;

/**
 * The board models, as SMARTBuild.MODEL reports them. UNKNOWN stands for any name this library
 * does not know.
 */
public enum ModelType {
    UNKNOWN(false),
    iQM995(true);

    private final boolean mPlatform995;

    ModelType(boolean platform995) {
        mPlatform995 = platform995;
    }

    public boolean isPlatform995() {
        return mPlatform995;
    }

    /**
     * Maps the board's model name to its ModelType; a null or unknown name gives UNKNOWN.
     */
    public static ModelType fromName(String name) {
        for (ModelType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
