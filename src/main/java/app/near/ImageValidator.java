package app.near;

import android.util.Base64;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

/**
 * Checks that a base64 string holds a JPEG, by its first bytes and within a size limit.
 */
public final class ImageValidator {
    public static final ImageValidator INSTANCE = new ImageValidator();

    private ImageValidator() {
    }

    /** Accepts base64 whose decoded bytes begin with the JPEG marker FF D8 FF. */
    public final boolean isJpegBase64(String base64) {
        Intrinsics.checkNotNullParameter(base64, "base64");
        String trimmed = StringsKt.trim(base64).toString();
        // 40000 base64 characters decode to at most 30000 bytes. Fewer than 8 cannot be checked
        // for the marker.
        if (trimmed.length() < 8 || trimmed.length() > 40000) {
            return false;
        }
        try {
            // Eight base64 characters decode to six bytes, enough to cover the three-byte marker.
            String head = trimmed.substring(0, 8);
            Intrinsics.checkNotNullExpressionValue(head, "substring(...)");
            // Only the first eight characters are decoded, so the rest of the string is not
            // checked as base64.
            byte[] bytes = Base64.decode(head, Base64.DEFAULT);
            if (bytes.length < 3) {
                return false;
            }
            // -1 and -40 are the signed byte values of 0xFF and 0xD8.
            return bytes[0] == -1 && bytes[1] == -40 && bytes[2] == -1;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
