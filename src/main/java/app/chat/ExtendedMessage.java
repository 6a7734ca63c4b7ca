/*
 * Adds a label and an encryption version to Participant; neither constructor sets them, so both
 * stay null until their setters run. The copy constructor rebuilds a participant from another
 * one's fields, and isEmpty reports a participant without any name.
 */
package app.chat;

import android.text.TextUtils;

import app.common.EncryptionVersion;
import participant.Participant;

/**
 * Participant with an additional label and encryption version.
 */
public class ExtendedMessage extends Participant
{
    private EncryptionVersion encryptionVersion;
    private String label;

    public ExtendedMessage(String firstName, String lastName, ParticipantType type)
    {
        super(firstName, lastName, type);
    }

    /**
     * Copies the names, type and each listed profile field through setters; the source's
     * label-like extras are not part of Participant and are not copied.
     */
    public ExtendedMessage(Participant participant)
    {
        super(participant.getFirstName(), participant.getLastName(), participant.getType());

        setTimestamp(participant.getTimestamp());
        setUserId(participant.getUserId());
        setAvatarUrl(participant.getAvatarUrl());
        setRole(participant.getRole());
        setBackgroundImageUri(participant.getBackgroundImageUri());
        setDescription(participant.getDescription());
        setLastModified(participant.getLastModified());
        setPrivateData(participant.getPrivateData());
    }

    public String getLabel()
    {
        return label;
    }

    public EncryptionVersion getEncryptionVersion()
    {
        return encryptionVersion;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so first, last and display name must all be null
     * or empty for true.
     */
    public boolean isEmpty()
    {
        return TextUtils.isEmpty(getFirstName()) &&
            TextUtils.isEmpty(getLastName())&& TextUtils.isEmpty(getDisplayName());
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setEncryptionVersion(EncryptionVersion encryptionVersion){
        this.encryptionVersion = encryptionVersion;
    }
}
