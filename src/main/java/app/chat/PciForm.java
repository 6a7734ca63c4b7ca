/*
 * Holds the state of one form invitation in a conversation and builds the URL that opens it on the
 * tokenizer host. FormRegistry stores these by key, fills in the read and write tokens through
 * updateForm, and marks them SUBMITTED through submitForm. buildFormUrl needs the tokens set
 * first. Locale, logo flag and font are read once, in the constructor.
 */
package app.chat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.common.LocaleHelper;
import app.R;
import config.ConfigReader;
import logging.Logger;

public class PciForm {

    private static final String TAG = PciForm.class.getSimpleName();
    /** The tokenizer's page that the form goes on to once it was submitted. */
    public static final String SUBMITTED_PAGE = "/pcigw/pci_dynamic_submitted_le.html";
    private String dialogId;
    private String invitationId;
    private String formId;
    private int seqId;
    private String eventId;
    private String conversationId;

    private String submissionId;
    private String readOtk;
    private String writeOtk;
    private FormStatus formStatus;
    private String tokenizer;
    private String lang;
    private String siteId;
    private String formTitle;
    private boolean hideLogo;
    private String fontName;

    public PciForm(String dialogId, String conversationId, String invitationId, String formId, String formTitle, String tokenizerBaseUrl, String siteId, int seqId, String eventId) {
        this.dialogId = dialogId;
        this.conversationId = conversationId;
        this.invitationId = invitationId;
        this.formId = formId;
        this.formTitle = formTitle;
        this.tokenizer = tokenizerBaseUrl;
        this.siteId = siteId;
        this.seqId = seqId;
        this.formStatus = FormStatus.READY;
        this.eventId = eventId;
        this.lang = LocaleHelper.getInstance().getLocaleString();
        this.hideLogo = ConfigReader.getBoolean(R.bool.pci_form_hide_logo);
        this.fontName = ConfigReader.getString(R.string.pci_form_font_name);
        Logger.debug(TAG, "New form was created: " + this);
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getDialogId() {
        return dialogId;
    }

    public String getEventId() {
        return eventId;
    }

    public FormStatus getFormStatus() {
        return formStatus;
    }

    public String getFormTitle() {
        return formTitle;
    }

    public String getInvitationId() {
        return invitationId;
    }

    public String getLang() {
        return lang;
    }

    public int getSeqId() {
        return seqId;
    }

    public String getSiteId() {
        return siteId;
    }

    public String getSubmissionId() {
        return submissionId;
    }

    /**
     * Only the css value is URL-encoded; siteId, tokens, lang and the redirect URL are appended as
     * they are, and a token not yet set appears as the text null.
     */
    public String buildFormUrl() {
        String encodedCss = "";
        // For font "serif" this gives {"1":{"f":"serif"}}, which encodes to
        // %7B%221%22%3A%7B%22f%22%3A%22serif%22%7D%7D.
        String encodedChatCss = String.format("{\"1\":{\"f\":\"%1$s\"}}", fontName);

        try {
            encodedCss = URLEncoder.encode(encodedChatCss, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The otkJson value joins the site id and invitation id with a colon, e.g. site 123 and
        // invitation abc give 123:abc.
        return "https://" + tokenizer +
                "/pcigw/pci_dynamic_le.jsp?siteid=" + siteId +
                "&redirect=https://" + tokenizer + SUBMITTED_PAGE +
                "&otk=" + writeOtk +
                "&lang=" + getLang() +
                "&formOtk=" + readOtk +
                "&otkJson=" + siteId + ":" + invitationId +
                "&hideLogo=" + hideLogo +
                "&css=" + encodedCss;
    }

    public void setFormStatus(FormStatus formStatus) {
        Logger.debug(TAG, "robin setFormStatus: " + formStatus + " invId: " + invitationId);
        this.formStatus = formStatus;
    }

    public void setReadOtk(String readOtk) {
        this.readOtk = readOtk;
    }

    public void setSubmissionId(String submissionId) {
        this.submissionId = submissionId;
    }

    public void setWriteOtk(String writeOtk) {
        this.writeOtk = writeOtk;
    }

    @Override
    public String toString() {
        // Lists every field except hideLogo and fontName, tokens included.
        return "Form {" +
                "mDialogId='" + dialogId + '\'' +
                ", mInvitationId='" + invitationId + '\'' +
                ", mSubmissionId='" + submissionId + '\'' +
                ", mReadOTK='" + readOtk + '\'' +
                ", mWriteOTK='" + writeOtk + '\'' +
                ", mFormId='" + formId + '\'' +
                ", mEventId='" + eventId + '\'' +
                ", mSeqId=" + seqId +
                ", mSiteId='" + siteId + '\'' +
                ", mFormTitle='" + formTitle + '\'' +
                ", mFormStatus=" + formStatus +
                ", mTokenizer='" + tokenizer + '\'' +
                ", mLang='" + lang + '\'' +
                '}';
    }

    /**
     * The constructor starts each form at READY and FormRegistry.submitForm sets SUBMITTED; any
     * other value arrives through setFormStatus.
     */
    public enum FormStatus {
        READY, VIEWED, SUBMITTED, ERROR, ABORTED, EXPIRED, COMPLETED
    }

}
