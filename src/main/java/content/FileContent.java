package content;

/**
 * A shared file: its name and type, a small preview image (Base64) and its path on the file
 * service.
 */
public class FileContent extends MessageContent {
    private final String fileName;
    private final String fileType;
    private final String preview;
    private final String relativePath;

    public FileContent(String caption, String fileName, String fileType, String preview, String relativePath) {
        super(ContentKind.FILE, caption);
        this.fileName = fileName;
        this.fileType = fileType;
        this.preview = preview;
        this.relativePath = relativePath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileType() {
        return fileType;
    }

    /**
     * The preview image, Base64.
     */
    public String getPreview() {
        return preview;
    }

    /**
     * The file's path on the file service.
     */
    public String getRelativePath() {
        return relativePath;
    }
}
