package model;

import java.util.Date;

/**
 * A topic as the forum server lists it. isSticky and isAnnouncement are set by the topic list from
 * the list the topic came in.
 */
public class Topic {
    public String forumId;
    public String topicId;
    public String title;
    public String forumName;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public boolean isApproved;
    public boolean isSubscribed;
    public boolean hasNewPost;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public String authorName;
    public String authorDisplayName;
    public String authorLoginName;
    public Date replyTime;
    public Date postTime;
    public String shortContent;
    public String avatarUrl;
    public boolean canClose;
    public boolean canDelete;
    public boolean canStick;
    public boolean canMove;
    public boolean canRename;
    public boolean canApprove;
}
