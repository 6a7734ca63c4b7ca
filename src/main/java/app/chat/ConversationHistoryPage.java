/*
 * Parses one page of conversation history JSON. The metadata block supplies a count and an
 * optional next-page href, and each entry of conversationHistoryMetadataRecords becomes a
 * ConversationHistoryRecord. Entries that throw RecordParseException are logged and dropped, so
 * getRecords can hold fewer entries than getCount reports.
 */
package app.chat;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import errors.RecordParseException;
import logging.Logger;
import participant.ConversationHistoryRecord;

public class ConversationHistoryPage {

    private static final String TAG = ConversationHistoryPage.class.getSimpleName();

    private ArrayList<ConversationHistoryRecord> records;
    private int count = 0;
    public String nextHref;

    public ConversationHistoryPage(String data) {
        // Stays null if the root JSON, the metadata object or the records array is missing or
        // malformed, and getRecords then returns null. A failure on a later entry leaves the list
        // partly filled, and count and nextHref keep whatever was read before the failure.
        records = null;
        try {
            JSONObject rootObject = new JSONObject(data);
            JSONObject metadata = rootObject.getJSONObject("_responseMetadata");
            count = metadata.optInt("count");
            JSONObject nextJson = metadata.optJSONObject("next");
            if (nextJson != null) {
                nextHref = nextJson.optString("href");
            }
            JSONArray recordsArray = rootObject.getJSONArray("conversationHistoryMetadataRecords");
            records = new ArrayList<>(recordsArray.length());
            for (int i = 0; i < recordsArray.length(); ++i) {
                JSONObject recordObject = recordsArray.getJSONObject(i);
                try {
                    records.add(new ConversationHistoryRecord(recordObject));
                } catch (RecordParseException e) {
                    Logger.warn(TAG, e.getMessage());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<ConversationHistoryRecord> getRecords() {
        return records;
    }

    public int getCount() {
        return count;
    }
}
