/*
 * Holds an id, a long version and an int byte count, all set in the constructor and readable only
 * through getters; no setter changes them afterwards.
 */
package ru.elraria.toptriptip.russia.data.gudedata;

public class GuideUpdateInfo {
    private int id;
    private long version;
    private int bytes;

    public GuideUpdateInfo(int id, long version, int bytes) {
        this.id = id;
        this.version = version;
        this.bytes = bytes;
    }

    public int getId() {
        return id;
    }

    public long getVersion() {
        return version;
    }

    public int getBytes() {
        return bytes;
    }
}
