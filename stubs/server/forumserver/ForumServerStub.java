/*
 * Serves XML-RPC methods under the "forum" prefix from the in-memory lists that tests fill through
 * the add methods, which number new ids from the current list size (users from 100, topics from
 * 1000, messages from 5000). start binds a free loopback port and routes every request to one
 * shared Handler, so the sessions map and all lists are shared across calls; start must run before
 * any request and stop after the last. A session comes from openSession or signIn: an unknown
 * token makes most methods throw XmlRpcException, while a guest token maps to null and is refused
 * by the methods that need a user. Paged calls build every row first and then cut them with range,
 * which includes both ends and clamps them to the list, so a start past the end gives an empty
 * page.
 */
package forumserver;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Stand-in for the forum server that ForumService talks to: Apache XML-RPC's WebServer on a loopback
 * port, serving the "forum." methods the client calls. Users, forums, topics, subscriptions and
 * conversations live in memory; tests fill them, and every answer is computed from them. Each method
 * takes the session first ("" for none). Page ranges run from start to last, both included.
 */
public class ForumServerStub {
    public static class User {
        public String id;
        public String name;
        public String displayName;
        public String password;
        public String avatarUrl;
        public final Set<String> subscribedTopics = new HashSet<>();
        public final Set<String> subscribedForums = new HashSet<>();
        public final Set<String> readTopics = new HashSet<>();
    }

    public static class ForumRow {
        public String id;
        public String parentId;
        public String name;
        public boolean subOnly;
    }

    public static class TopicRow {
        public String id;
        public String forumId;
        public String title;
        public String content = "";
        public User author;
        /**
         * "TOP" for a sticky, "ANN" for an announcement, "" for a regular topic.
         */
        public String kind = "";
        public String authorName;
        public boolean closed;
        public boolean deleted;
        public int views;
        public int likes;
        public Date postTime = new Date();
        /**
         * The time of the last reply, null while no one has replied.
         */
        public Date replyTime;
        public final List<User> repliers = new ArrayList<>();
    }

    public static class Message {
        public String id;
        public User author;
        public User recipient;
        public String title;
        public String text;
        public Date date = new Date();
    }

    public final List<User> users = new ArrayList<>();
    public final List<ForumRow> forums = new ArrayList<>();
    public final List<TopicRow> topics = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public boolean guestSearch;
    public boolean unreadState = true;
    /**
     * Session token to user; a guest session maps to null.
     */
    private final Map<String, User> sessions = new HashMap<>();
    private WebServer webServer;

    public User addUser(String name, String password) {
        User user = new User();
        user.id = String.valueOf(100 + users.size());
        user.name = name;
        user.password = password;
        users.add(user);
        return user;
    }

    public ForumRow addForum(String id, String parentId, String name) {
        ForumRow forum = new ForumRow();
        forum.id = id;
        forum.parentId = parentId;
        forum.name = name;
        forums.add(forum);
        return forum;
    }

    public TopicRow addTopic(String forumId, String title, User author) {
        TopicRow topic = new TopicRow();
        topic.id = String.valueOf(1000 + topics.size());
        topic.forumId = forumId;
        topic.title = title;
        topic.author = author;
        topics.add(topic);
        return topic;
    }

    public Message addMessage(User author, User recipient, String title) {
        Message message = new Message();
        message.id = String.valueOf(5000 + messages.size());
        message.author = author;
        message.recipient = recipient;
        message.title = title;
        messages.add(message);
        return message;
    }

    /**
     * Starts serving on a free loopback port and returns the forum's URL.
     */
    public String start() throws Exception {
        webServer = new WebServer(0, InetAddress.getLoopbackAddress());
        PropertyHandlerMapping mapping = new PropertyHandlerMapping();
        final Handler handler = new Handler();
        mapping.setRequestProcessorFactoryFactory(type -> request -> handler);
        mapping.addHandler("forum", Handler.class);
        webServer.getXmlRpcServer().setHandlerMapping(mapping);
        webServer.start();
        return "http://localhost:" + webServer.getPort();
    }

    public void stop() {
        webServer.shutdown();
    }

    private User userNamed(String name) {
        for (User user : users) {
            if (user.name.equals(name)) {
                return user;
            }
        }
        return null;
    }

    private ForumRow forum(String id) {
        for (ForumRow forum : forums) {
            if (forum.id.equals(id)) {
                return forum;
            }
        }
        return null;
    }

    private TopicRow topic(String id) {
        for (TopicRow topic : topics) {
            if (topic.id.equals(id)) {
                return topic;
            }
        }
        return null;
    }

    private List<TopicRow> matching(Predicate<TopicRow> test) {
        List<TopicRow> list = new ArrayList<>();
        for (TopicRow topic : topics) {
            if (test.test(topic)) {
                list.add(topic);
            }
        }
        return list;
    }

    private static Date lastActivity(TopicRow topic) {
        return topic.replyTime == null ? topic.postTime : topic.replyTime;
    }

    private static Map<String, Object> result(boolean success, String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("message", message);
        return result;
    }

    private static Object[] range(List<Map<String, Object>> rows, int start, int last) {
        int from = Math.min(start, rows.size());
        return rows.subList(from, Math.max(from, Math.min(last + 1, rows.size()))).toArray();
    }

    /**
     * The methods served, one instance for all requests.
     */
    public class Handler {
        private User user(String session) throws XmlRpcException {
            if (!sessions.containsKey(session)) {
                throw new XmlRpcException("No such session");
            }
            return sessions.get(session);
        }

        private User signedIn(String session) throws XmlRpcException {
            User user = user(session);
            if (user == null) {
                throw new XmlRpcException("Sign in first");
            }
            return user;
        }

        private String open(User user) {
            String token = UUID.randomUUID().toString();
            sessions.put(token, user);
            return token;
        }

        private List<Map<String, Object>> rows(User viewer, List<TopicRow> list) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (TopicRow topic : list) {
                Map<String, Object> row = new HashMap<>();
                row.put("topicId", topic.id);
                row.put("forumId", topic.forumId);
                row.put("forumName", forum(topic.forumId).name);
                row.put("title", topic.title);
                row.put("shortContent", topic.content);
                if (topic.authorName != null) {
                    row.put("authorName", topic.authorName);
                }
                if (topic.author.displayName != null) {
                    row.put("authorDisplayName", topic.author.displayName);
                }
                row.put("authorLoginName", topic.author.name);
                if (topic.author.avatarUrl != null) {
                    row.put("avatarUrl", topic.author.avatarUrl);
                }
                row.put("postTime", topic.postTime);
                if (topic.replyTime != null) {
                    row.put("replyTime", topic.replyTime);
                }
                row.put("replyCount", topic.repliers.size());
                row.put("viewCount", topic.views);
                row.put("likeCount", topic.likes);
                row.put("isClosed", topic.closed);
                row.put("isDeleted", topic.deleted);
                row.put("isApproved", true);
                row.put("isSubscribed", viewer != null && viewer.subscribedTopics.contains(topic.id));
                row.put("hasNewPost", viewer != null && !viewer.readTopics.contains(topic.id));
                rows.add(row);
            }
            return rows;
        }

        private Map<String, Object> forumRow(ForumRow forum) {
            Map<String, Object> row = new HashMap<>();
            row.put("id", forum.id);
            row.put("parentId", forum.parentId);
            row.put("name", forum.name);
            row.put("description", "");
            row.put("subOnly", forum.subOnly);
            return row;
        }

        public Map<String, Object> getConfig(String session) {
            Map<String, Object> config = new HashMap<>();
            config.put("guestSearch", guestSearch);
            config.put("unreadState", unreadState);
            return config;
        }

        public String openSession(String session, String userName, String userId) throws XmlRpcException {
            if (userName.isEmpty()) {
                return open(null);
            }
            User user = userNamed(userName);
            if (user == null || !user.id.equals(userId)) {
                throw new XmlRpcException("No such user");
            }
            return open(user);
        }

        public Map<String, Object> signIn(String session, String userName, String password) {
            User user = userNamed(userName);
            if (user == null || !user.password.equals(password)) {
                return result(false, "Wrong user name or password");
            }
            Map<String, Object> result = result(true, "");
            result.put("session", open(user));
            result.put("userName", user.name);
            result.put("userId", user.id);
            return result;
        }

        public Object[] getForums(String session) throws XmlRpcException {
            user(session);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (ForumRow forum : forums) {
                rows.add(forumRow(forum));
            }
            return rows.toArray();
        }

        public Object[] getTopics(String session, String forumId, String kind, int start, int last) throws XmlRpcException {
            User viewer = user(session);
            if (forum(forumId) == null) {
                throw new XmlRpcException("No such forum");
            }
            List<TopicRow> list = matching(topic -> topic.forumId.equals(forumId) && topic.kind.equals(kind));
            return range(rows(viewer, list), start, last);
        }

        public Object[] getSubscribedTopics(String session, int start, int last) throws XmlRpcException {
            User viewer = signedIn(session);
            List<TopicRow> list = matching(topic -> viewer.subscribedTopics.contains(topic.id));
            return range(rows(viewer, list), start, last);
        }

        public Object[] getSubscribedForums(String session) throws XmlRpcException {
            User viewer = signedIn(session);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (ForumRow forum : forums) {
                if (viewer.subscribedForums.contains(forum.id)) {
                    rows.add(forumRow(forum));
                }
            }
            return rows.toArray();
        }

        public Object[] getParticipatedTopics(String session, String userName, String userId, int start, int last)
                throws XmlRpcException {
            User viewer = user(session);
            List<TopicRow> list = matching(topic -> topic.author.id.equals(userId)
                    || topic.repliers.stream().anyMatch(replier -> replier.id.equals(userId)));
            return range(rows(viewer, list), start, last);
        }

        public Object[] getUnreadTopics(String session, int start, int last) throws XmlRpcException {
            User viewer = signedIn(session);
            List<TopicRow> list = matching(topic -> !topic.deleted && !viewer.readTopics.contains(topic.id));
            return range(rows(viewer, list), start, last);
        }

        public Object[] getTimelineTopics(String session, int start, int last) throws XmlRpcException {
            User viewer = user(session);
            List<TopicRow> list = matching(topic -> !topic.deleted);
            list.sort((a, b) -> lastActivity(b).compareTo(lastActivity(a)));
            return range(rows(viewer, list), start, last);
        }

        public Object[] searchTopics(String session, String query, int start, int last) throws XmlRpcException {
            User viewer = user(session);
            if (viewer == null && !guestSearch) {
                throw new XmlRpcException("Sign in to search");
            }
            String words = query.toLowerCase();
            List<TopicRow> list = matching(
                    topic -> !topic.deleted && (topic.title + "\n" + topic.content).toLowerCase().contains(words));
            return range(rows(viewer, list), start, last);
        }

        public Map<String, Object> getTopicsStartedBy(String session, String userName, String userId) throws XmlRpcException {
            return userTopics(user(session), userName, true);
        }

        public Map<String, Object> getTopicsRepliedBy(String session, String userName, String userId) throws XmlRpcException {
            return userTopics(user(session), userName, false);
        }

        private Map<String, Object> userTopics(User viewer, String userName, boolean started) {
            User user = userNamed(userName);
            if (user == null) {
                return result(false, "No such user: " + userName);
            }
            List<TopicRow> list = matching(topic -> started ? topic.author == user : topic.repliers.contains(user));
            Map<String, Object> result = result(true, "");
            result.put("topics", rows(viewer, list).toArray());
            return result;
        }

        public Map<String, Object> subscribeTopic(String session, String topicId) throws XmlRpcException {
            return subscription(session, topicId, true);
        }

        public Map<String, Object> unsubscribeTopic(String session, String topicId) throws XmlRpcException {
            return subscription(session, topicId, false);
        }

        private Map<String, Object> subscription(String session, String topicId, boolean subscribe) throws XmlRpcException {
            User viewer = user(session);
            if (viewer == null) {
                return result(false, "Sign in to subscribe");
            }
            if (topic(topicId) == null) {
                return result(false, "No such topic");
            }
            if (subscribe) {
                viewer.subscribedTopics.add(topicId);
            } else {
                viewer.subscribedTopics.remove(topicId);
            }
            return result(true, "");
        }

        public Map<String, Object> newTopic(String session, String forumId, String title, String text) throws XmlRpcException {
            User viewer = user(session);
            ForumRow forum = forum(forumId);
            if (viewer == null) {
                return result(false, "Sign in to post");
            }
            if (forum == null || forum.subOnly) {
                return result(false, "Topics can't be posted here");
            }
            if (title.trim().isEmpty()) {
                return result(false, "A topic needs a title");
            }
            addTopic(forumId, title, viewer).content = text;
            return result(true, "");
        }

        public Map<String, Object> getConversations(String session, int start, int last) throws XmlRpcException {
            User viewer = user(session);
            if (viewer == null) {
                return result(false, "Sign in to read conversations");
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (int i = messages.size() - 1; i >= 0; i--) {
                Message message = messages.get(i);
                if (message.author != viewer && message.recipient != viewer) {
                    continue;
                }
                Map<String, Object> participants = new HashMap<>();
                for (User participant : new User[]{message.author, message.recipient}) {
                    if (!users.contains(participant)) {
                        continue; // a removed account has no info left
                    }
                    Map<String, Object> info = new HashMap<>();
                    info.put("username", participant.name.getBytes(StandardCharsets.UTF_8));
                    info.put("icon_url", participant.avatarUrl == null ? "" : participant.avatarUrl);
                    participants.put(participant.id, info);
                }
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", message.id);
                row.put("author", message.author.id);
                row.put("title", message.title);
                row.put("date", message.date);
                row.put("participants", participants);
                rows.add(row);
            }
            Map<String, Object> result = result(true, "");
            result.put("conversations", range(rows, start, last));
            return result;
        }

        public Map<String, Object> newConversation(String session, String recipient, String title, String text)
                throws XmlRpcException {
            User viewer = signedIn(session);
            User to = userNamed(recipient);
            if (to == null) {
                return result(false, "No such user: " + recipient);
            }
            addMessage(viewer, to, title).text = text;
            return result(true, "");
        }
    }
}
