package ch.galmevel.windoo.utils.eventDetection;

/**
 * Calibrating event. It passes 1 to EventDetect: true when the analysis starts, false once it has
 * found the dongle's first channel tone.
 */
public class EventDetectCalibrating extends EventDetect {
    private boolean calibrating;

    public EventDetectCalibrating(boolean calibrating) {
        super(1);
        this.calibrating = calibrating;
    }

    public Boolean getData() {
        return calibrating;
    }
}
