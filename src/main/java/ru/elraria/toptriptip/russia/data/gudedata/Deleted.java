/*
 * Records an id, a modification time and an entity string. All three are fixed at construction and
 * are then only read.
 */
package ru.elraria.toptriptip.russia.data.gudedata;

public class Deleted {
    private int id;
    private long modified;
    private String entity;

    public Deleted(int id, long modified, String entity) {
        this.id = id;
        this.modified = modified;
        this.entity = entity;
    }

    public int getId() {
        return id;
    }

    public long getModified() {
        return modified;
    }

    public String getEntity() {
        return entity;
    }
}
