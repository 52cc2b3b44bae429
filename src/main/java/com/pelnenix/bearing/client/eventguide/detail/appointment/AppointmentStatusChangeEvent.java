/*
 * Carries a model class name and an oid, both fixed in the constructor and returned unchanged by
 * the getters; nothing checks them, so either may be null.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

/**
 * EventBus event: the appointment (a row of the given model class, e.g. "ScheduleItem") with
 * the given oid changed state or was deleted, so lists showing it should reload.
 */
public class AppointmentStatusChangeEvent {

    private final String className;
    private final String oid;

    public AppointmentStatusChangeEvent(String className, String oid) {
        this.className = className;
        this.oid = oid;
    }

    public String getClassName() {
        return className;
    }

    public String getOid() {
        return oid;
    }
}
