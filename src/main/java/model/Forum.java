package model;

/**
 * One forum of the forum index. Top-level forums have the parent id "-1", so parentId is never null.
 */
public class Forum {
    public String id;
    public String parentId = "-1";
    public String name;
    public String description;
    public boolean hasNewPost;
    public String logoUrl;
    /**
     * A forum that only groups sub-forums and holds no topics itself.
     */
    public boolean subOnly;
}
