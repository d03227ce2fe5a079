/*
 * Supplies test fixtures. Each method returns a fresh Measure with humidity 50, pressure 960 and
 * altitude 470, and varies only wind (7.2 or 36) and temperature (27 or -5). These four
 * combinations repeat under many names. Because each call builds a new object, a test can change
 * its copy without affecting other tests.
 */
package ch.galmevel.windoo.tests.utils;

import ch.galmevel.windoo.model.Measure;

public class Measures {

	/**
	 * Through Converter, wind 7.2 becomes 2 m/s or Beaufort 2, and at 27 °C the wind chill stays
	 * 27.
	 */
	public static Measure getMeasure2() {
		Measure measure = new Measure();
		measure.setWind(Double.valueOf(7.2));
		measure.setTemperature(27);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Wind 36 becomes 10 m/s or Beaufort 5, and air above 10 °C leaves the wind chill at 27.
	 */
	public static Measure getMeasure39() {
		Measure measure = new Measure();
		measure.setWind(36);
		measure.setTemperature(27);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Strong, cold case: the wind chill uses the power formula and comes to about -13.6 °C, or 7.5
	 * °F.
	 */
	public static Measure getMeasure44() {
		Measure measure = new Measure();
		measure.setWind(36);
		measure.setTemperature(-5);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Light, cold case: 7.2 is still at least 5, so the power formula gives a wind chill of about
	 * -8.3 °C.
	 */
	public static Measure getMeasure51() {
		Measure measure = new Measure();
		measure.setWind(Double.valueOf(7.2));
		measure.setTemperature(-5);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same values as getMeasure44; the dew point at 50 % and -5 °C is about -13.8 °C.
	 */
	public static Measure getMeasure63() {
		Measure measure = new Measure();
		measure.setWind(36);
		measure.setTemperature(-5);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same values as getMeasure39; wind 36 is 19.44 knots or 22.37 mph.
	 */
	public static Measure getMeasure68() {
		Measure measure = new Measure();
		measure.setWind(36);
		measure.setTemperature(27);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same values as getMeasure2; the dew point at 50 % and 27 °C is about 15.7 °C.
	 */
	public static Measure getMeasure75() {
		Measure measure = new Measure();
		measure.setWind(Double.valueOf(7.2));
		measure.setTemperature(27);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure39; pressure 960 at altitude 470 reduces to a QNH near 1015.3 hPa.
	 */
	public static Measure getMeasure87() {
		Measure measure = new Measure();
		measure.setWind(36);
		measure.setTemperature(27);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure44; -5 °C shows as 23 °F or 268.15 K.
	 */
	public static Measure getMeasure92() {
		Measure measure = new Measure();
		measure.setWind(36);
		measure.setTemperature(-5);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure51; 7.2 is about 3.89 knots or 4.47 mph.
	 */
	public static Measure getMeasure99() {
		Measure measure = new Measure();
		measure.setWind(Double.valueOf(7.2));
		measure.setTemperature(-5);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure44; pressure 960 in inches is about 28.35 and is rounded to two digits.
	 */
	public static Measure getMeasure111() {
		Measure measure = new Measure();
		measure.setWind(36);
		measure.setTemperature(-5);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure39; 27 °C shows as 80.6 °F.
	 */
	public static Measure getMeasure116() {
		Measure measure = new Measure();
		measure.setWind(36);
		measure.setTemperature(27);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure2; altitude 470 in feet is about 1542.
	 */
	public static Measure getMeasure123() {
		Measure measure = new Measure();
		measure.setWind(Double.valueOf(7.2));
		measure.setTemperature(27);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure39; 36 sits under the bound of 39, so the Beaufort value is 5, not 6.
	 */
	public static Measure getMeasure135() {
		Measure measure = new Measure();
		measure.setWind(36);
		measure.setTemperature(27);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure44; with Fahrenheit, a chill of about -13.6 °C shows as 7.5 °F.
	 */
	public static Measure getMeasure140() {
		Measure measure = new Measure();
		measure.setWind(36);
		measure.setTemperature(-5);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure51; with Fahrenheit, a chill of about -8.3 °C shows as 17.1 °F.
	 */
	public static Measure getMeasure147() {
		Measure measure = new Measure();
		measure.setWind(Double.valueOf(7.2));
		measure.setTemperature(-5);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure44; a QNH near 1015.3 hPa is about 29.98 inches.
	 */
	public static Measure getMeasure159() {
		Measure measure = new Measure();
		measure.setWind(36);
		measure.setTemperature(-5);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure39; 36 in feet per second is about 32.81.
	 */
	public static Measure getMeasure164() {
		Measure measure = new Measure();
		measure.setWind(36);
		measure.setTemperature(27);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure2; 7.2 in feet per second is about 6.56.
	 */
	public static Measure getMeasure171() {
		Measure measure = new Measure();
		measure.setWind(Double.valueOf(7.2));
		measure.setTemperature(27);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure39; humidity 50 passes through toUserHumidity unchanged.
	 */
	public static Measure getMeasure184() {
		Measure measure = new Measure();
		measure.setWind(36);
		measure.setTemperature(27);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure44; -5 °C in Kelvin is 268.15.
	 */
	public static Measure getMeasure189() {
		Measure measure = new Measure();
		measure.setWind(36);
		measure.setTemperature(-5);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure51; the dew point at 50 % and -5 °C is about -13.8 °C.
	 */
	public static Measure getMeasure196() {
		Measure measure = new Measure();
		measure.setWind(Double.valueOf(7.2));
		measure.setTemperature(-5);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure44; wind 36 is 10 m/s.
	 */
	public static Measure getMeasure208() {
		Measure measure = new Measure();
		measure.setWind(36);
		measure.setTemperature(-5);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure39; at 27 °C the dew point is about 15.7 °C.
	 */
	public static Measure getMeasure213() {
		Measure measure = new Measure();
		measure.setWind(36);
		measure.setTemperature(27);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure2; pressure 960 at 470 m gives a QNH near 1015.3 hPa.
	 */
	public static Measure getMeasure220() {
		Measure measure = new Measure();
		measure.setWind(Double.valueOf(7.2));
		measure.setTemperature(27);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure39; altitude 470 is about 1542 feet.
	 */
	public static Measure getMeasure232() {
		Measure measure = new Measure();
		measure.setWind(36);
		measure.setTemperature(27);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure44; 36 is about 19.44 knots.
	 */
	public static Measure getMeasure237() {
		Measure measure = new Measure();
		measure.setWind(36);
		measure.setTemperature(-5);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure51; 7.2 is 2 m/s and Beaufort 2.
	 */
	public static Measure getMeasure244() {
		Measure measure = new Measure();
		measure.setWind(Double.valueOf(7.2));
		measure.setTemperature(-5);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure44; 960 stays 960 under hPa or mbar.
	 */
	public static Measure getMeasure256() {
		Measure measure = new Measure();
		measure.setWind(36);
		measure.setTemperature(-5);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure39; the wind chill ignores wind here because 27 exceeds 10.
	 */
	public static Measure getMeasure261() {
		Measure measure = new Measure();
		measure.setWind(36);
		measure.setTemperature(27);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure2; 27 °C is 300.15 K.
	 */
	public static Measure getMeasure268() {
		Measure measure = new Measure();
		measure.setWind(Double.valueOf(7.2));
		measure.setTemperature(27);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure39; 36 is about 22.37 mph.
	 */
	public static Measure getMeasure280() {
		Measure measure = new Measure();
		measure.setWind(36);
		measure.setTemperature(27);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure44; a chill of about -13.6 °C is 259.5 K.
	 */
	public static Measure getMeasure285() {
		Measure measure = new Measure();
		measure.setWind(36);
		measure.setTemperature(-5);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure51; humidity 50 is shown unchanged.
	 */
	public static Measure getMeasure292() {
		Measure measure = new Measure();
		measure.setWind(Double.valueOf(7.2));
		measure.setTemperature(-5);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure44; -5 °C is 23 °F.
	 */
	public static Measure getMeasure304() {
		Measure measure = new Measure();
		measure.setWind(36);
		measure.setTemperature(-5);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure39; a QNH near 1015.3 hPa rounds to 1015.3 at one digit.
	 */
	public static Measure getMeasure309() {
		Measure measure = new Measure();
		measure.setWind(36);
		measure.setTemperature(27);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}

	/**
	 * Same as getMeasure2; 7.2 is about 4.47 mph.
	 */
	public static Measure getMeasure316() {
		Measure measure = new Measure();
		measure.setWind(Double.valueOf(7.2));
		measure.setTemperature(27);
		measure.setHumidity(50);
		measure.setPressure(960);
		measure.setAltitude(470);
		return measure;
	}
}
