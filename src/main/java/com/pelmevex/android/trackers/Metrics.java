/*
 * An immutable record of one queued tracker row: id is the table's _id key, and the two times are
 * the stored timestamp and timestamp_expiration columns.
 */
package com.pelmevex.android.trackers;

/**
 * One queued tracker URL: its row id, the time it was queued and the time it expires (epoch
 * milliseconds).
 */
public class Metrics {
    private final long id;
    private final String url;
    private final long timestamp;
    private final long timestampExpiration;

    public Metrics(long id, String url, long timestamp, long timestampExpiration) {
        this.id = id;
        this.url = url;
        this.timestamp = timestamp;
        this.timestampExpiration = timestampExpiration;
    }

    public long getId() {
        return id;
    }

    public String getURL() {
        return url;
    }

    public long getTimeStamp() {
        return timestamp;
    }

    /**
     * Returned as stored; OfflineMetricsTest inserts a row whose expiration is 2 to stand for one
     * already past.
     */
    public long getTimeStampExpiraton() {
        return timestampExpiration;
    }
}
