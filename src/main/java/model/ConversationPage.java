/*
 * Holds the conversations that one getConversations page returned.
 */
package model;

import java.util.List;

public class ConversationPage {
    public List<Conversation> conversations;
}
