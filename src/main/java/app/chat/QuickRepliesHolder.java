/*
 * Holds the quick replies sent with an incoming event, with its time, sender, sequence and a
 * visibility flag, and stores them per brand in app preferences as JSON encrypted with VERSION_1.
 * fromMessage builds a visible holder from an event, load decrypts and parses the stored entry,
 * and persist writes back only when this holder's sequence is not older than the stored one.
 * setShow changes visibility and persists at once, and remove deletes the brand's entry.
 */
package app.chat;

import android.text.TextUtils;

import app.audio.CryptoUtil;
import app.common.EncryptionVersion;
import events.IncomingEvent;
import logging.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import app.prefs.AppPreferences;

public class QuickRepliesHolder
{
    /**
     * Used with the brand id to address the stored entry, so each brand keeps a single holder.
     */
    public static String SHARED_PREFS_KEY =  "quick_replies_shared_preferences_key";

    /**
     * These field names are written by toJsonString and read by fromJson, so both must keep using
     * the same ones.
     */
    private static String QUICK_REPLIES_KEY = "quick_replies_key";
    private static String TIMESTAMP_KEY = "timestamp_key";
    private static String ORIGINATOR_ID_KEY = "originator_id_key";
    private static String SEQUENCE_KEY = "sequence_key";
    private static String SHOW_KEY = "show_key";

    private String repliesJson;
    private long timestamp;
    private String originatorId;
    private int sequence;
    private boolean show;
    private String brandId;

    public QuickRepliesHolder(String brandId, String quickRepliesString, long timestamp,
                              String originatorId, int sequence, boolean show)
    {
        this.repliesJson = quickRepliesString;
        this.timestamp = timestamp;
        this.originatorId = originatorId;
        this.sequence = sequence;
        this.show = show;
        this.brandId = brandId;
    }

    public static QuickRepliesHolder fromMessage(String brandId, IncomingEvent event)
    {
        // Events without quick replies yield null, not an empty holder.
        if(TextUtils.isEmpty(event.payload.quickReplies)){
            return null;
        }

        return new QuickRepliesHolder(brandId, event.payload.quickReplies, event.timestamp, event.senderId,
                event.sequenceNumber, true);
    }

    /**
     * A missing or wrongly typed field fails the parse and returns null instead of a partial
     * holder.
     */
    public static QuickRepliesHolder fromJson(String brandId, String json)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(json);

            return new QuickRepliesHolder(brandId, jsonObject.getString(QUICK_REPLIES_KEY),
                    jsonObject.getLong(TIMESTAMP_KEY), jsonObject.getString(ORIGINATOR_ID_KEY),
                    jsonObject.getInt(SEQUENCE_KEY), jsonObject.getBoolean(SHOW_KEY));
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    public static QuickRepliesHolder load(String brandId)
    {
        String encryptedJson = AppPreferences
                .getInstance()
                .getString(QuickRepliesHolder.SHARED_PREFS_KEY, brandId, null);

        // A null result here is treated as nothing stored.
        String unencryptedJson = CryptoUtil.decrypt(EncryptionVersion.VERSION_1, encryptedJson);
        if(unencryptedJson == null){
            return null;
        }

        return QuickRepliesHolder.fromJson(brandId, unencryptedJson);
    }

    /**
     * Stores the string unchanged; persist passes text encrypted with VERSION_1, matching the
     * decryption in load.
     */
    public static void save(String brandId, String json)
    {
        AppPreferences.getInstance().setString(SHARED_PREFS_KEY, brandId, json);
    }

    public void remove()
    {
        AppPreferences.getInstance().remove(SHARED_PREFS_KEY, brandId);
    }

    public String toJsonString()
    {
        // Without replies the result is an empty string rather than a JSON object.
        if(repliesJson == null)
        {
            return "";
        }

        try
        {
            JSONObject object = new JSONObject();
            object.put(QUICK_REPLIES_KEY, repliesJson);
            object.put(TIMESTAMP_KEY, timestamp);
            object.put(ORIGINATOR_ID_KEY, originatorId);
            object.put(SEQUENCE_KEY, sequence);
            object.put(SHOW_KEY, show);
            return object.toString();
        }
        catch (JSONException e)
        {
            Logger.error("QuickRepliesMessageHolder", "getJsonString: error parsing quick reply json");
            return "";
        }
    }

    public String getRepliesJson()
    {
        return repliesJson;
    }

    public int getSequence()
    {
        return sequence;
    }

    public boolean isVisible()
    {
        return repliesJson != null && show;
    }

    /**
     * A missing holder counts as older, so the first save for a brand goes ahead.
     */
    public boolean isSequenceAtLeast(QuickRepliesHolder other)
    {
        if(other == null){
            return true;
        }

        return sequence >= other.sequence;
    }

    /**
     * Strict comparison: equal sequences give false here but true in isSequenceAtLeast.
     */
    public boolean isSequenceAfter(QuickRepliesHolder other)
    {
        if(other == null){
            return true;
        }

        return sequence > other.sequence;
    }

    public void setShow(boolean show)
    {
        // The field changes even if persist declines to write, so memory and storage can then
        // differ.
        this.show = show;
        persist();
    }

    /**
     * With sequence 7 stored, a holder with 6 returns without writing, while one with 7 rewrites
     * the entry; this is how setShow can hide the replies of the same message.
     */
    public void persist()
    {
        QuickRepliesHolder existing = QuickRepliesHolder.load(brandId);

        if(!isSequenceAtLeast(existing)) { return; }

        String json = this.toJsonString();
        String encryptedJson = CryptoUtil.encrypt(EncryptionVersion.VERSION_1, json);

        QuickRepliesHolder.save(brandId, encryptedJson);
    }

    @Override
    public String toString()
    {
        return "QuickRepliesMessageHolder{" +
                "mQuickRepliesString='" + repliesJson + '\'' +
                ", mOriginatorId='" + originatorId + '\'' +
                ", mSequence=" + sequence +
                ", mTimestamp=" + timestamp +
                ", mShow=" + show +
                ", mBrandId='" + brandId + '\'' +
                '}';
    }
}
