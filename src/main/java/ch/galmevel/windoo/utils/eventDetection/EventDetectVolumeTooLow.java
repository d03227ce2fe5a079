/*
 * Event holding one boolean, boxed to Boolean by getData; the EventDetect base is constructed with
 * 11.
 */
package ch.galmevel.windoo.utils.eventDetection;

public class EventDetectVolumeTooLow extends EventDetect {
    private boolean  tooLow;

    public EventDetectVolumeTooLow(boolean tooLow) {
        super(11);
        this.tooLow = tooLow;
    }

    public Boolean getData() {
        return tooLow;
    }
}
