/*
 * Keeps one account per forum module and turns each server method into a Java call. Every request
 * goes through call, which builds a client from the module's current URL and puts the shared
 * session ahead of the parameters. Replies pass through fill and list, which copy struct keys into
 * model fields by reflection. Methods declared to throw leave failures to their caller, while the
 * wrapped ones log the failure and return null. The session and current module are shared across
 * modules, so getAccount must name the module before logIn uses it, and a successful signIn
 * replaces the session whatever module it is for.
 */
package service;

import android.net.Uri;

import com.appyet.context.ModuleManager;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Conversation;
import model.ConversationPage;
import model.Forum;
import model.ForumAccount;
import model.Topic;
import util.ErrorLogger;

/**
 * Client of the forum server, over XML-RPC at the forum module's URL plus "/rpc". Each call sends
 * the server session first ("" before one is open). Structs come back keyed by the model's field
 * names. Lists come back as new ArrayLists, or null when the call failed. Page p of size n asks for
 * items p * n to p * n + n - 1.
 */
public class ForumService {
    /**
     * Reply with an outcome: success and message come from the struct keys of those names, and
     * data is set only when success is true.
     */
    public static class ForumPage<T> {
        public boolean success;
        public T data;
        public String message;
    }

    /**
     * Outcome of a write request, filled from the reply's success and message keys; the wrapped
     * calls return null in its place when the request itself fails.
     */
    public static class ActionResult {
        public boolean success;
        public String message;
    }

    private final ModuleManager moduleManager;
    /**
     * One account per module id, made on first request and kept for the life of the service.
     */
    private final HashMap<Long, ForumAccount> accounts = new HashMap<>();
    /**
     * Subscribed topics held per module, by page, until cleared or a subscription changes.
     */
    private final HashMap<Long, HashMap<Integer, ArrayList<Topic>>> subscribedTopics = new HashMap<>();
    /**
     * Subscribed forums per module, null for a module until refreshSubscribedForums succeeds.
     */
    private final HashMap<Long, List<Forum>> subscribedForums = new HashMap<>();
    /**
     * The server session, opened by logIn or signIn for the module whose account was asked for last.
     */
    private String session;
    /**
     * Set by every getAccount call, including those made inside getForum, loadSettings,
     * loadForumIndex and a successful signIn, and read by logIn; zero before any account is asked
     * for.
     */
    private long currentModuleId;

    public ForumService(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
    }

    /**
     * Announcements use an /announcement/ segment in place of /topic/, and the title is
     * URL-encoded, with a null title leaving the link ending in a slash: forum 1, topic 1000,
     * title "Winter tyres" gives <forumUrl>/forum/1/topic/1000/Winter%20tyres.
     */
    public static String getTopicUrl(ForumAccount account, String topicId, String title, String forumId, boolean isAnnouncement) {
        return account.module.forumUrl + "/forum/" + forumId + (isAnnouncement ? "/announcement/" : "/topic/") + topicId
                + "/" + Uri.encode(title == null ? "" : title);
    }

    /**
     * Conversation 5000 gives <forumUrl>/conversation/5000.
     */
    public static String getConversationUrl(ForumAccount account, String conversationId) {
        return account.module.forumUrl + "/conversation/" + conversationId;
    }

    /**
     * Synchronized so that concurrent first requests for one module share a single account; the
     * module object is fetched only when the account is made.
     */
    public synchronized ForumAccount getAccount(long moduleId) {
        currentModuleId = moduleId;
        ForumAccount account = accounts.get(moduleId);
        if (account == null) {
            account = new ForumAccount();
            account.module = moduleManager.getModule(moduleId);
            accounts.put(moduleId, account);
        }
        return account;
    }

    public Forum getForum(long moduleId, String forumId) {
        ForumAccount account = getAccount(moduleId);
        // Null both before loadForumIndex has run and for an id the index does not hold.
        return account.forumIndex == null ? null : account.forumIndex.get(forumId);
    }

    @SuppressWarnings("unchecked")
    public void loadSettings(long moduleId) throws Exception {
        // The getConfig reply becomes the map that ForumAccount's setting checks read; a reply
        // that is not a HashMap fails the cast and throws.
        getAccount(moduleId).settings = (HashMap<String, Object>) call(moduleId, "getConfig");
    }

    public boolean isLoggedIn() {
        // True once any session string has been stored; it is not tied to one module.
        return session != null;
    }

    /**
     * Opens a server session for the identity, or a guest session when the user name is null.
     */
    public void logIn(String userName, String userId) throws Exception {
        // Null name and id go out as empty strings; the module is currentModuleId, so getAccount
        // must be called for the intended module first.
        session = (String) call(currentModuleId, "openSession", text(userName), text(userId));
    }

    public ActionResult signIn(long moduleId, String userName, String password) {
        try {
            // Besides success and message, a successful reply carries session, userName and
            // userId, which ActionResult has no fields for, so they are read from the map
            // directly.
            Map<?, ?> reply = (Map<?, ?>) call(moduleId, "signIn", userName, password);
            ActionResult result = fill(new ActionResult(), reply);
            if (result.success) {
                ForumAccount account = getAccount(moduleId);
                session = (String) reply.get("session");
                account.userName = (String) reply.get("userName");
                account.userId = (String) reply.get("userId");
                // A new identity makes this module's held subscribed-topic pages stale.
                subscribedTopics.remove(moduleId);
            }
            return result;
        } catch (Exception ex) {
            // Any failure, including a reply that is not a struct, gives null rather than an
            // ActionResult with success false.
            ErrorLogger.logException(ex);
            return null;
        }
    }

    public void loadForumIndex(long moduleId) throws Exception {
        // Throws before anything is assigned, so on failure the account keeps its previous forums
        // and index.
        ArrayList<Forum> forums = list(call(moduleId, "getForums"), Forum.class);
        HashMap<String, Forum> index = new HashMap<>();
        for (Forum forum : forums) {
            // A repeated id leaves the last such forum in the index, while both stay in the list.
            index.put(forum.id, forum);
        }

        ForumAccount account = getAccount(moduleId);
        // forums keeps the order the server sent; forumIndex serves lookups by id.
        account.forums = forums;
        account.forumIndex = index;
    }

    /**
     * mode "TOP" lists the forum's stickies, "ANN" its announcements, "" its other topics.
     */
    public ArrayList<Topic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) {
        // Page 1 of size 20 asks for items 20 to 39.
        return topics(moduleId, "getTopics", forumId, mode, page * pageSize, page * pageSize + pageSize - 1);
    }

    /**
     * Synchronized over the whole fetch, so a second caller waits instead of requesting the same
     * page again.
     */
    public synchronized ArrayList<Topic> getSubscribedTopics(long moduleId, int page, int pageSize) {
        HashMap<Integer, ArrayList<Topic>> held = subscribedTopics.get(moduleId);
        if (held == null) {
            held = new HashMap<>();
            subscribedTopics.put(moduleId, held);
        }

        if (!held.containsKey(page)) {
            ArrayList<Topic> topics = topics(moduleId, "getSubscribedTopics", page * pageSize, page * pageSize + pageSize - 1);
            // A failed fetch is not held, so the next request for that page asks the server again.
            if (topics == null) {
                return null;
            }
            held.put(page, topics);
        }
        // A copy, so callers can change their list without touching the held page; the Topic
        // objects themselves are shared.
        return new ArrayList<>(held.get(page));
    }

    public synchronized void clearSubscribedTopics(long moduleId) {
        // Drops every held page of the module, so the next getSubscribedTopics call fetches again.
        subscribedTopics.remove(moduleId);
    }

    public void refreshSubscribedForums(long moduleId) throws Exception {
        // Throws on failure, leaving the previous list in place.
        subscribedForums.put(moduleId, list(call(moduleId, "getSubscribedForums"), Forum.class));
    }

    public List<Forum> getSubscribedForums(long moduleId) {
        return subscribedForums.get(moduleId);
    }

    public ArrayList<Topic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) {
        return topics(moduleId, "getParticipatedTopics", text(userName), text(userId), page * pageSize, page * pageSize + pageSize - 1);
    }

    public ArrayList<Topic> getUnreadTopics(long moduleId, int page, int pageSize) {
        return topics(moduleId, "getUnreadTopics", page * pageSize, page * pageSize + pageSize - 1);
    }

    public ArrayList<Topic> getTimelineTopics(long moduleId, int page, int pageSize) {
        return topics(moduleId, "getTimelineTopics", page * pageSize, page * pageSize + pageSize - 1);
    }

    public ArrayList<Topic> searchTopics(long moduleId, int page, int pageSize, String query) {
        return topics(moduleId, "searchTopics", text(query), page * pageSize, page * pageSize + pageSize - 1);
    }

    public ForumPage<ArrayList<Topic>> getTopicsStartedBy(long moduleId, String userName, String userId) {
        // Not paged: one request returns the whole result.
        return userTopics(moduleId, "getTopicsStartedBy", userName, userId);
    }

    public ForumPage<ArrayList<Topic>> getTopicsRepliedBy(long moduleId, String userName, String userId) {
        return userTopics(moduleId, "getTopicsRepliedBy", userName, userId);
    }

    public ActionResult subscribeTopic(long moduleId, String topicId) {
        // Held pages are dropped before the request, whether or not it then succeeds;
        // unsubscribeTopic does the same.
        clearSubscribedTopics(moduleId);
        return action(moduleId, "subscribeTopic", topicId);
    }

    public ActionResult unsubscribeTopic(long moduleId, String topicId) {
        clearSubscribedTopics(moduleId);
        return action(moduleId, "unsubscribeTopic", topicId);
    }

    public ActionResult newTopic(long moduleId, String forumId, String title, String text) {
        // Only the forum id passes through text; title and text are sent as given.
        return action(moduleId, "newTopic", text(forumId), title, text);
    }

    public ActionResult newConversation(long moduleId, String recipient, String title, String text) {
        return action(moduleId, "newConversation", recipient, title, text);
    }

    public ForumPage<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
        try {
            // The reply holds success, message and a conversations array; fill passes over
            // conversations because ForumPage has no such field, so it is converted separately
            // below.
            Map<?, ?> reply = (Map<?, ?>) call(moduleId, "getConversations", page * pageSize, page * pageSize + pageSize - 1);
            ForumPage<ConversationPage> result = fill(new ForumPage<ConversationPage>(), reply);
            if (result.success) {
                result.data = new ConversationPage();
                result.data.conversations = list(reply.get("conversations"), Conversation.class);
            }
            return result;
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            return null;
        }
    }

    private ForumPage<ArrayList<Topic>> userTopics(long moduleId, String method, String userName, String userId) {
        try {
            // Same reply shape as getConversations, with the rows under "topics".
            Map<?, ?> reply = (Map<?, ?>) call(moduleId, method, text(userName), text(userId));
            ForumPage<ArrayList<Topic>> result = fill(new ForumPage<ArrayList<Topic>>(), reply);
            if (result.success) {
                result.data = list(reply.get("topics"), Topic.class);
            }
            return result;
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            return null;
        }
    }

    /**
     * Shared by the paged list methods; a failed request, a missing reply or a reply that is not
     * an array all give null.
     */
    private ArrayList<Topic> topics(long moduleId, String method, Object... params) {
        try {
            return list(call(moduleId, method, params), Topic.class);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            return null;
        }
    }

    private ActionResult action(long moduleId, String method, Object... params) {
        try {
            // fill needs a struct reply; anything else throws, is logged and gives null.
            return fill(new ActionResult(), call(moduleId, method, params));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            return null;
        }
    }

    private Object call(long moduleId, String method, Object... params) throws Exception {
        // A new client per request reads forumUrl each time, so changing a module's URL takes
        // effect on the next call.
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(moduleManager.getModule(moduleId).forumUrl + "/rpc"));
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);

        Object[] sessionAndParams = new Object[params.length + 1];
        // Parameters shift one place right: searchTopics for page 0 of 20 sends session, query, 0,
        // 19.
        sessionAndParams[0] = text(session);
        System.arraycopy(params, 0, sessionAndParams, 1, params.length);
        // "getTopics" is sent as forum.getTopics.
        return client.execute("forum." + method, sessionAndParams);
    }

    private static String text(String value) {
        // Null values are sent as empty strings.
        return value == null ? "" : value;
    }

    private static <T> ArrayList<T> list(Object rows, Class<T> type) throws Exception {
        ArrayList<T> list = new ArrayList<>();
        // Apache XML-RPC returns arrays as Object[]; each row must be a struct and becomes a new
        // model made through its no-argument constructor.
        for (Object row : (Object[]) rows) {
            list.add(fill(type.getDeclaredConstructor().newInstance(), row));
        }
        return list;
    }

    /**
     * Sets each public field named by a key of the struct; keys the model has no field for are
     * passed over.
     */
    private static <T> T fill(T target, Object struct) throws IllegalAccessException {
        // Keys must be Strings matching public field names exactly.
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) struct).entrySet()) {
            try {
                // Field.set needs the value to fit the field's type, a Boolean unboxing into a
                // boolean field; a mismatch throws IllegalArgumentException out of fill.
                target.getClass().getField((String) entry.getKey()).set(target, entry.getValue());
            } catch (NoSuchFieldException ex) {
                // Not a value this model holds.
            }
        }
        return target;
    }
}
