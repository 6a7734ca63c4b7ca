package participant;

/**
 * The content type a message event declares, such as "text/plain" for text_plain.
 */
public enum ContentCategory {
    text_plain,
    text_html,
    text_structured_content,
    hosted_file,
    forms_secure_invitation,
    forms_secure_submission;

    public String getContentType() {
        return name().replaceFirst("_", "/");
    }

    /**
     * An unknown or missing content type is plain text.
     */
    public static ContentCategory parse(String contentType) {
        for (ContentCategory category : values()) {
            if (category.getContentType().equals(contentType)) {
                return category;
            }
        }
        return text_plain;
    }
}
