package model;

/**
 * A row of the topic list: a subscribed forum or a topic. The ItemType order is the adapter's view
 * type order.
 */
public class TopicItem extends Topic {
    public enum ItemType {
        Forum, Topic
    }

    public ItemType type;
    public String forumTitle;
    public String forumDescription;
    public String forumLogoUrl;
}
