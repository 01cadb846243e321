package model;

import com.appyet.data.Module;

import java.util.HashMap;
import java.util.List;

/**
 * The user's account on one forum module: the forum's settings and index once loaded, and the
 * signed-in identity (null for a guest).
 */
public class ForumAccount {
    public Module module;
    public String userName;
    public String userId;
    public HashMap<String, Object> settings;
    /**
     * Every forum by id, null until the index is loaded.
     */
    public HashMap<String, Forum> forumIndex;
    public List<Forum> forums;

    public boolean isSignedIn() {
        return userId != null;
    }

    public boolean supportsUnreadState() {
        return isSet("unreadState");
    }

    public boolean isGuestSearchEnabled() {
        return isSet("guestSearch");
    }

    private boolean isSet(String setting) {
        return settings != null && Boolean.TRUE.equals(settings.get(setting));
    }
}
