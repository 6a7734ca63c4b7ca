package sharing;

/**
 * The kinds of file a message can carry, by the extension the file store records (upper case).
 */
public enum FileType {
    JPG, JPEG, PNG, GIF, PDF, DOCX, XLSX, PPTX, VOICE, UNKNOWN
}
