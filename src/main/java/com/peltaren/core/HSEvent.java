/*
 * Carries one event as five values set by the constructor and read through getters, with no
 * setters.
 */
package com.peltaren.core;

public class HSEvent {
    protected int objectId;
    protected int classId;
    protected int eventId;
    protected String value;
    protected String name;

    /**
     * The arguments come in event, class, object order, which differs from the field order, and
     * swapping two of these ints still compiles.
     */
    public HSEvent(final int eventId, final int classId, final int objectId, final String value, final String name) {
        this.eventId = eventId;
        this.classId = classId;
        this.objectId = objectId;
        this.value = value;
        this.name = name;
    }

    public int getObjectId() {
        return objectId;
    }

    public int getClassId() {
        return classId;
    }

    public int getEventId() {
        return eventId;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
