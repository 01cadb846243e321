package com.appyet.context;

import model.Conversation;
import model.TopicItem;

/**
 * What the forum screens selected last, read by the screen that opens it.
 */
public class ForumSession {
    public Conversation selectedConversation;
    public TopicItem selectedItem;
}
