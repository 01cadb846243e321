/*
 * Holds the enums for topic list modes and screen kinds.
 */
package com.appyet.context;

public class Constants {
    public enum ForumDisplayMode {
        Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
    }

    public enum ScreenKind {
        FeedArticleView
    }
}
