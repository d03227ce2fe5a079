/*
 * Event holding one boolean, boxed to Boolean by getData; the EventDetect base receives 0.
 */
package ch.galmevel.windoo.utils.eventDetection;

public class EventDetectPlugDongle extends EventDetect {
    private boolean  plug;

    public EventDetectPlugDongle(boolean plug) {
        super(0);
        this.plug = plug;
    }

    public Boolean getData() {
        return plug;
    }
}
