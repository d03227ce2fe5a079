package ch.galmevel.windoo.utils.eventDetection;

/**
 * Measure event: the frequency in Hz of the value tone that followed a channel tone. Its type is
 * the channel's: 2 wind, 3 temperature, 4 humidity, 5 humidity sensor temperature, 8 pressure.
 */
public class EventDetectFrequency extends EventDetect {
    private Double frequency;

    public EventDetectFrequency(int type, Double frequency) {
        super(type);
        this.frequency = frequency;
    }

    public Double getData() {
        return this.frequency;
    }
}
