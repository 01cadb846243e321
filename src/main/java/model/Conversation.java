package model;

import java.util.Date;
import java.util.HashMap;

/**
 * A private conversation. participants maps each participant's user id to an info map holding
 * "username" as bytes and "icon_url".
 */
public class Conversation {
    public String id;
    public String author;
    public String title;
    public Date date;
    public HashMap<String, Object> participants;
}
