/*
 * A named group of feeds for the drawer. feeds stays null for a section without feeds, such as
 * Randomise.
 */
package model;

import java.util.List;

public class FeedSection {
    private String name;
    private List<Feed> feeds;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Feed> getFeeds() {
        return feeds;
    }

    public void setFeeds(List<Feed> feeds) {
        this.feeds = feeds;
    }
}
