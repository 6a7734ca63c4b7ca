/*
 * Message content of kind FORM_SUBMISSION that pairs a submission id with the invitation id it
 * refers to.
 */
package content;

/**
 * The consumer's submission of a secure form.
 */
public class FormSubmissionContent extends MessageContent {
    private final String invitationId;
    private final String submissionId;

    public FormSubmissionContent(String text, String invitationId, String submissionId) {
        // The given text becomes the content's text, which getText returns.
        super(ContentKind.FORM_SUBMISSION, text);
        this.invitationId = invitationId;
        this.submissionId = submissionId;
    }

    public String getInvitationId() {
        return invitationId;
    }

    public String getSubmissionId() {
        return submissionId;
    }
}
