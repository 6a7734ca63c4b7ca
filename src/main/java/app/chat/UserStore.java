/*
 * Keeps agent records in the users table, keyed by originatorId. addUser inserts a placeholder row
 * with an empty first name, no nickname and encryption version NONE, and getUsersWithoutProfile
 * lists the rows still in that shape. saveUser later overwrites the row with the full profile. The
 * nickname and avatar URL are encrypted with the version EncryptionResolver picks, and that
 * version is saved in the row, so loadUserById decrypts with the version the values were written
 * under.
 */
package app.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.audio.CryptoUtil;
import app.audio.EncryptionResolver;
import app.common.EncryptionVersion;
import app.resources2.ApiClientHolder;
import database.BaseTable;
import database.DatabaseCommand;
import participant.Participant;

/**
 * The agents the consumer talks to, kept in the users table by their user id. An agent is added
 * with no names until its profile is loaded; the nickname and picture are stored encrypted.
 */
public class UserStore extends BaseTable {
    public UserStore() {
        super("users");
    }

    /**
     * Adds a user whose profile is not loaded yet, unless the user is known.
     */
    public void addUser(String userId) {
        ContentValues values = new ContentValues();
        values.put("originatorId", userId);
        values.put("firstName", "");
        values.put("userType", Participant.ParticipantType.AGENT.ordinal());
        // NONE is recorded because no encrypted column holds a value yet, and loadUserById reads
        // encryptVer to choose how to decrypt.
        values.put("encryptVer", EncryptionVersion.NONE.ordinal());
        getTable().insertIgnore(values);
    }

    public List<String> getUsersWithoutProfile() {
        List<String> ids = new ArrayList<>();
        // The condition matches rows as addUser leaves them. A saved user with an empty first name
        // is listed only if its nickname is also null.
        try (Cursor cursor = getTable().query(new String[]{"originatorId"}, "firstName = '' and nickname is null", null, null, null, null)) {
            for (boolean more = cursor.getCount() > 0; more; more = cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }

    public void saveUser(ExtendedMessage user) {
        // The version is resolved on every save and stored with the row, so each row names the
        // version its values were encrypted with.
        EncryptionVersion version = EncryptionResolver.resolve(ApiClientHolder.instance.getApplicationContext());
        ContentValues values = new ContentValues();
        values.put("originatorId", user.getUserId());
        values.put("brandId", user.getLabel());
        // A null or empty first name is stored as an empty string, the same value addUser writes.
        values.put("firstName", TextUtils.isEmpty(user.getFirstName()) ? "" : user.getFirstName());
        values.put("lastName", user.getLastName());
        values.put("nickname", CryptoUtil.encrypt(version, user.getDisplayName()));
        values.put("profileImage", CryptoUtil.encrypt(version, user.getAvatarUrl()));
        values.put("description", user.getDescription());
        // With no private data, the email is stored as null.
        values.put("email", user.getPrivateData() == null ? null : user.getPrivateData().mail);
        values.put("userType", user.getType().ordinal());
        values.put("encryptVer", version.ordinal());
        // The row is updated first, and a new one is inserted only when no row has this user id.
        if (getTable().update(values, "originatorId = ?", new String[]{user.getUserId()}) == 0) {
            getTable().insertIgnore(values);
        }
    }

    /**
     * The command yields the stored user, or null.
     */
    public DatabaseCommand<ExtendedMessage> loadUserById(final String userId) {
        return new DatabaseCommand<>(() -> {
            try (Cursor cursor = getTable().query(null, "originatorId = ?", new String[]{userId}, null, null, null)) {
                if (cursor.getCount() == 0) {
                    return null;
                }
                // The version comes from the row, not from the resolver, so values saved under an
                // earlier version still decrypt with that version.
                EncryptionVersion version = EncryptionVersion.fromValue(cursor.getInt(cursor.getColumnIndex("encryptVer")));
                // userType is read back by index into the ParticipantType values, so their order
                // must match the stored ordinals.
                ExtendedMessage user = new ExtendedMessage(cursor.getString(cursor.getColumnIndex("firstName")),
                        cursor.getString(cursor.getColumnIndex("lastName")),
                        Participant.ParticipantType.values()[cursor.getInt(cursor.getColumnIndex("userType"))]);
                // The user id is taken from the argument, which equals the originatorId the query
                // matched.
                user.setUserId(userId);
                user.setLabel(cursor.getString(cursor.getColumnIndex("brandId")));
                user.setDisplayName(CryptoUtil.decrypt(version, cursor.getString(cursor.getColumnIndex("nickname"))));
                user.setAvatarUrl(CryptoUtil.decrypt(version, cursor.getString(cursor.getColumnIndex("profileImage"))));
                user.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                user.setMail(cursor.getString(cursor.getColumnIndex("email")));
                user.setEncryptionVersion(version);
                return user;
            }
        });
    }
}
