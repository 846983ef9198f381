package com.bravirix.instadownloader;

/**
 * One saved history row: its database id, the link and the time it was saved.
 */
public class HistoryModel {
    int id;
    String link;
    String time;

    public HistoryModel(int id, String link, String time) {
        this.id = id;
        this.link = link;
        this.time = time;
    }

    public int getId() {
        return this.id;
    }

    public String getLink() {
        return this.link;
    }

    public String getTime() {
        return this.time;
    }
}
