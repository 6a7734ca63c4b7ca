package content;

/**
 * A shared file: its name and type, a small preview image (Base64) and its path on the file
 * service.
 */
public class FileContent extends MessageContent {
    private final String fileName;
    private final String fileType;
    private final String data;
    private final String preview;

    public FileContent(String caption, String fileName, String fileType, String data, String preview) {
        super(ContentKind.FILE, caption);
        this.fileName = fileName;
        this.fileType = fileType;
        this.data = data;
        this.preview = preview;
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
    public String getData() {
        return data;
    }

    /**
     * The file's path on the file service.
     */
    public String getPreview() {
        return preview;
    }
}
