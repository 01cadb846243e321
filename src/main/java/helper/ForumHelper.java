package helper;

import model.ForumAccount;

/**
 * Reads the identity an account signs in with. Both are null for a guest.
 */
public class ForumHelper {
    public String getUserName(ForumAccount account) {
        return account.userName;
    }

    public String getUserId(ForumAccount account) {
        return account.userId;
    }
}
