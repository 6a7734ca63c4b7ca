/*
 * Holds one chat participant's profile: names, role, user id, description, image locations and a
 * nested PrivateData contact record. An instance is built in one of two ways. The first takes
 * names plus a ParticipantType and starts with empty contact strings. The second parses a JSON
 * object, which must carry a non-empty userId and every profile key. Image setters turn empty or
 * literal "null" values into empty strings, and the contact setters write into the current
 * PrivateData object rather than replacing it.
 */
package participant;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Participant {

    // params
    private String firstName;
    private String lastName;
    private String displayName;
    private long timestamp;
    private String avatarUrl;
    private String backgroundImageUri;
    private String description;
    /**
     * This is null after the JSON constructor when the privateData key is absent or JSON null. The
     * name-based constructor always sets it.
     */
    private PrivateData privateData;
    private long lastModified;
    private String role;
    private ParticipantType type;
    private String userId;

    public enum ParticipantType {
        CONSUMER,
        AGENT,
        CONTROLLER
    }

    /**
     * Leaves userId, role, description and both image fields null, because their setters are not
     * called here. The empty PrivateData lets setMail and setMobileNumber work at once.
     */
    public Participant(String firstName, String lastName, ParticipantType type) {
        setFirstName(firstName);
        setLastName(lastName);
        setType(type);
        setPrivateData(new PrivateData("", ""));
    }

    public void setType(ParticipantType type) {
        this.type = type;
    }

    // Getters
    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getBackgroundImageUri() {
        return backgroundImageUri;
    }

    public String getDescription() {
        return description;
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Joins the names with one space, so an empty last name leaves a trailing space. By Java
     * concatenation, a null part shows as the text "null".
     */
    public String getFullName() {
        return getFirstName() + " " + getLastName();
    }

    public String getLastName() {
        return lastName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public static class PrivateData {
        public String mobileNumber;
        public String mail;
        public PrivateData(String mobile, String mail) {
            this.mobileNumber = mobile;
            this.mail = mail;
        }

        /**
         * Both keys are required. getString throws JSONException when either is missing, which
         * also aborts the enclosing Participant constructor.
         */
        public PrivateData(JSONObject privateData) throws JSONException {
            mobileNumber = privateData.getString("mobileNum");
            mail = privateData.getString("mail");
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUserId() {
        return userId;
    }

    public PrivateData getPrivateData() {
        return privateData;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getRole() {
        return role;
    }

    public ParticipantType getType() {
        return type;
    }

    // Setters
    public void setAvatarUrl(String avatarUrl) {
        // Null, empty and any casing of "null" all become an empty string. For example, "NULL" is
        // stored as "" while "a.png" is kept as it is.
        this.avatarUrl = TextUtils.isEmpty(avatarUrl) || avatarUrl.equalsIgnoreCase("null") ? "" : avatarUrl;
    }

    public void setBackgroundImageUri(String backgroundImageUri) {
        this.backgroundImageUri = TextUtils.isEmpty(backgroundImageUri) || backgroundImageUri.equalsIgnoreCase("null") ? "" : backgroundImageUri;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Writes into the existing PrivateData, so an object obtained earlier from getPrivateData sees
     * the change. privateData must be non-null here.
     */
    public void setMail(String mail){
        this.privateData.mail = mail;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setMobileNumber(String number){
        this.privateData.mobileNumber = number;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPrivateData(PrivateData privateData) {
        this.privateData = privateData;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * userId is read and checked first, so an empty id fails before any other key is read. Every
     * getString key must be present or JSONException is thrown. type, displayName, timestamp and
     * lastModified are not read and keep their defaults.
     */
    public Participant(JSONObject jsonObject) throws JSONException {

        setUserId(jsonObject.getString("userId"));

        if (TextUtils.isEmpty(userId)) {
            throw new JSONException("no originator id");
        }

        setFirstName(jsonObject.getString("firstName"));
        setLastName(jsonObject.getString("lastName"));
        setAvatarUrl(jsonObject.getString("avatarUrl"));
        setRole(jsonObject.getString("role"));
        setBackgroundImageUri(jsonObject.getString("backgndImgUri"));
        setDescription(jsonObject.getString("description"));

        // isNull is true both for a missing key and for an explicit JSON null; in either case
        // privateData stays unset.
        if (!jsonObject.isNull("privateData")) {
            setPrivateData(new PrivateData(jsonObject.getJSONObject("privateData")));
        }
    }

}
