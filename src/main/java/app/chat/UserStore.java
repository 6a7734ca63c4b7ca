package app.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The agents the consumer talks to, by user id, with their profile once it is loaded. Kept in
 * memory until the message database keeps them.
 */
public class UserStore {
    private static final UserProfile NOT_LOADED = new UserProfile("{}");

    private final Map<String, UserProfile> users = new ConcurrentHashMap<>();

    /**
     * Adds a user whose profile is not loaded yet, unless the user is known.
     */
    public void addUser(String userId) {
        users.putIfAbsent(userId, NOT_LOADED);
    }

    public List<String> getUsersWithoutProfile() {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, UserProfile> user : users.entrySet()) {
            if (user.getValue() == NOT_LOADED) {
                ids.add(user.getKey());
            }
        }
        return ids;
    }

    public void saveProfile(String userId, UserProfile profile) {
        users.put(userId, profile);
    }

    /**
     * The user's profile, or null while it is not loaded.
     */
    public UserProfile getProfile(String userId) {
        UserProfile profile = users.get(userId);
        return profile == NOT_LOADED ? null : profile;
    }

    public void clear() {
        users.clear();
    }
}
