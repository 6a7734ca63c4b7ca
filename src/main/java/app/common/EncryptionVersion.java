/*
 * Maps stored integer codes to encryption versions by ordinal; codes outside 0..1 fall back to
 * VERSION_1.
 */
package app.common;

public enum EncryptionVersion {
    NONE,
    VERSION_1;

    private static final EncryptionVersion[] VALUES = values();

    /**
     * Code 0 gives NONE and 1 gives VERSION_1, so reordering the constants changes what stored
     * numbers mean.
     */
    public static EncryptionVersion fromValue(int intValue) {
        if (intValue >= 0 && intValue < VALUES.length)
            return VALUES[intValue];
        return VERSION_1;
    }
}
