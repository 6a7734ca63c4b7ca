package files;

import java.util.Arrays;
import java.util.List;

/**
 * The file extensions that the conversation shows as images, documents and voice recordings.
 */
public final class FileExtensions {
    public static List<String> getImageExtensions() {
        return Arrays.asList("jpg", "jpeg", "png", "gif");
    }

    public static List<String> getDocumentExtensions() {
        return Arrays.asList("pdf", "docx", "xlsx", "pptx");
    }

    public static List<String> getVoiceExtensions() {
        return Arrays.asList("m4a");
    }
}
