/*
 * Message content of kind FORM_INVITATION that carries the invitation, form and language
 * identifiers.
 */
package content;

/**
 * An agent's invitation to fill in a secure form.
 */
public class FormInvitationContent extends MessageContent {
    private final String invitationId;
    private final String formId;
    private final String lang;

    public FormInvitationContent(String title, String invitationId, String formId, String lang) {
        // The title is stored as the content's text, so getText returns it.
        super(ContentKind.FORM_INVITATION, title);
        this.invitationId = invitationId;
        this.formId = formId;
        this.lang = lang;
    }

    public String getInvitationId() {
        return invitationId;
    }

    public String getFormId() {
        return formId;
    }

    public String getLang() {
        return lang;
    }
}
