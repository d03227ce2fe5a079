package ch.galmevel.windoo.model;

/**
 * Keeps the last measures decoded from the dongle: wind in km/h, temperature in C, humidity in %
 * and pressure in hPa, each null until measured. The filters reject values that are not numbers or
 * lie outside what the sensors can measure.
 */
public class DataManager {

	private static DataManager instance = null;
	private Double windMeasure;
	private Double tempMeasure;
	private Double humidityMeasure;
	private Double pressureMeasure;

	public static synchronized DataManager getInstance() {
		if (instance == null) {
			instance = new DataManager();
		}
		return instance;
	}

	// A NaN fails every comparison, so each filter rejects it.
	public boolean filterWind(double wind) {
		return wind >= 0 && wind <= 150;
	}

	// Beyond -25..60 the screens show the bounds, but the value is still a measure.
	public boolean filterTemperature(double temperature) {
		return temperature >= -40 && temperature <= 125;
	}

	public boolean filterHumidity(double humidity) {
		return humidity >= 0 && humidity <= 100;
	}

	public boolean filterPressure(double pressure) {
		return pressure >= 300 && pressure <= 1100;
	}

	public Double getWindMeasure() {
		return windMeasure;
	}

	public void setWindMeasure(Double windMeasure) {
		this.windMeasure = windMeasure;
	}

	public Double getTempMeasure() {
		return tempMeasure;
	}

	public void setTempMeasure(Double tempMeasure) {
		this.tempMeasure = tempMeasure;
	}

	public Double getHumidityMeasure() {
		return humidityMeasure;
	}

	public void setHumidityMeasure(Double humidityMeasure) {
		this.humidityMeasure = humidityMeasure;
	}

	public Double getPressureMeasure() {
		return pressureMeasure;
	}

	public void setPressureMeasure(Double pressureMeasure) {
		this.pressureMeasure = pressureMeasure;
	}
}
