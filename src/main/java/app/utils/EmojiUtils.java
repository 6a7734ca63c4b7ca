package app.utils;

/**
 * Emoji-only messages are shown larger: the size type is the number of emojis when the text is
 * nothing but one or two of them, otherwise 0.
 */
public final class EmojiUtils {
    private EmojiUtils() {
    }

    public static int getEmojiSizeType(String text) {
        if (text == null || text.trim().isEmpty()) {
            return 0;
        }
        int count = 0;
        String trimmed = text.trim();
        for (int i = 0; i < trimmed.length(); ) {
            int codePoint = trimmed.codePointAt(i);
            i += Character.charCount(codePoint);
            int type = Character.getType(codePoint);
            if (codePoint == 0x200D || codePoint == 0xFE0F || Character.isWhitespace(codePoint)
                    || (codePoint >= 0x1F3FB && codePoint <= 0x1F3FF)) {
                continue;
            }
            if (type != Character.OTHER_SYMBOL) {
                return 0;
            }
            count++;
        }
        return count <= 2 ? count : 0;
    }
}
