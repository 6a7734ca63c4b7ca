package app.chat;

import java.util.HashMap;
import java.util.Map;

import logging.Logger;

/**
 * This class contains all the PciForms that where previously loaded
 */
public class FormRegistry {

    private static final String TAG = FormRegistry.class.getSimpleName();

    /**
     * Keyed by a caller-chosen string, and adding under an existing key replaces that form.
     * HashMap has no locking, so concurrent callers must synchronize.
     */
    private Map<String, PciForm> forms = new HashMap<>();

    /**
     * Called when new PCI form was being loaded.
     */
    public void addForm(String key, PciForm form) {
        Logger.debug(TAG, "form add with id: " + key + " map size: " + forms.size());
        if (forms != null) {
            forms.put(key, form);
        }
    }

    /**
     * @return the saved PciForm or null if the form was not found
     */
    public PciForm getForm(String key) {
        Logger.debug(TAG, "form get with id: " + key + " map size: " + forms.size());
        if (forms != null && forms.containsKey(key)) {
            return forms.get(key);
        }

        return null;
    }

    /**
     * @return the form that the message with this event id invites to, or null
     */
    public PciForm getFormByEventId(String eventId) {
        for (PciForm form : forms.values()) {
            if (form.getEventId().equals(eventId)) {
                return form;
            }
        }
        return null;
    }

    /**
     * Updates the form with final details in case of successful submission
     * Using the key to fetch the {@link PciForm}
     */
    public void submitForm(String key, String submissionId) {
        // An unknown key is only logged, and no form is created.
        if (forms != null && forms.containsKey(key)) {
            PciForm form = forms.get(key);
            form.setSubmissionId(submissionId);
            form.setFormStatus(PciForm.FormStatus.SUBMITTED);
        } else {
            Logger.debug(TAG, "form with id: " + key + " could not be found in map ");
        }
        Logger.debug(TAG, "form update2 with id: " + key + " map size: " + forms.size());
    }

    /**
     * Updates the tokens
     */
    public void updateForm(String key, String readOtk, String writeOtk) {
        // Both tokens must be stored here before buildFormUrl produces a usable URL.
        if (forms != null && forms.containsKey(key)) {
            PciForm form = forms.get(key);
            form.setReadOtk(readOtk);
            form.setWriteOtk(writeOtk);
        } else {
            Logger.debug(TAG, "form with id: " + key + " could not be found in map ");
        }
        Logger.debug(TAG, "form update1 with id: " + key + " map size: " + forms.size());
    }


}
