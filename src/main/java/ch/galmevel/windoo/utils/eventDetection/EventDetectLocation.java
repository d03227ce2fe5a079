/*
 * Event holding one Location, returned unchanged by getData; the EventDetect base is constructed
 * with 9.
 */
package ch.galmevel.windoo.utils.eventDetection;

import android.location.Location;

public class EventDetectLocation extends EventDetect {
    private Location data;

    public EventDetectLocation(Location data) {
        super(9);
        this.data = data;
    }

    public Location getData() {
        return this.data;
    }
}
