/*
 * Event holding one Double, returned unchanged by getData; the EventDetect base receives 10.
 */
package ch.galmevel.windoo.utils.eventDetection;

public class EventDetectAltitude extends EventDetect {
    private Double data;

    public EventDetectAltitude(Double data) {
        super(10);
        this.data = data;
    }

    public Double getData() {
        return this.data;
    }
}
