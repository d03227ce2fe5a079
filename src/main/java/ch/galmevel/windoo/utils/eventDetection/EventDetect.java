package ch.galmevel.windoo.utils.eventDetection;

/**
 * An event sent to the observers of the dongle and of the location. Its type tells what the data
 * is: 0 plug, 1 calibrating, 2 wind, 3 temperature, 4 humidity, 5 humidity sensor temperature,
 * 8 pressure, 9 location, 10 altitude, 11 volume too low.
 */
public abstract class EventDetect {
    private int type;

    public EventDetect(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public abstract Object getData();
}
