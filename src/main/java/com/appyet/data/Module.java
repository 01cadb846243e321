package com.appyet.data;

/**
 * A module of the app. The forum module's forumUrl is the address of its forum server.
 */
public class Module {
    public long id;
    public String name;
    public String forumUrl;
}
