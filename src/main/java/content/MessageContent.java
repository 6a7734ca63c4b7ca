package content;

/**
 * What a message event carries: text, or a file, a secure form invitation or its submission.
 */
public class MessageContent {
    public enum ContentKind {
        TEXT,
        FILE,
        FORM_INVITATION,
        FORM_SUBMISSION
    }

    private final ContentKind kind;
    private final String text;

    public MessageContent(String text) {
        this(ContentKind.TEXT, text);
    }

    protected MessageContent(ContentKind kind, String text) {
        this.kind = kind;
        this.text = text;
    }

    public ContentKind getKind() {
        return kind;
    }

    public String getText() {
        return text;
    }
}
