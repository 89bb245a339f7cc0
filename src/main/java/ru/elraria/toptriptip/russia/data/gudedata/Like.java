/*
 * Carries a like counter and its modification time for an entity identified by three separate ids
 * (object, event and route); all five values are fixed in the constructor and only read
 * afterwards.
 */
package ru.elraria.toptriptip.russia.data.gudedata;

public class Like {
    private int objectId;
    private int eventId;
    private int routeId;
    private int counter;
    private long modified;

    public Like(int objectId, int eventId, int routeId, int counter, long modified) {
        this.objectId = objectId;
        this.eventId = eventId;
        this.routeId = routeId;
        this.counter = counter;
        this.modified = modified;
    }

    public int getObjectId() {
        return objectId;
    }

    public int getEventId() {
        return eventId;
    }

    public int getRouteId() {
        return routeId;
    }

    public int getCounter() {
        return counter;
    }

    public long getModified() {
        return modified;
    }
}
