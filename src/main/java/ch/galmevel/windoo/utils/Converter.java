/*
 * Turns raw sensor frequencies into readings and then into the units stored in the default shared
 * preferences. It also derives wind chill, dew point, sea-level pressure, compass labels and
 * rounded values. The toUser methods expect base units (km/h, °C, hPa, metres), as their factors
 * show. Each reads its preference on every call, so a changed setting applies at once, and an
 * unrecognised setting returns the base value. The derived-value methods compute in base units and
 * convert only their final result.
 */
package ch.galmevel.windoo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ch.galmevel.windoo.R;

import java.util.HashMap;

public class Converter {

	/**
	 * Read on every toUser call for the speed, temperature, pressure and metric keys.
	 */
	private SharedPreferences prefs;
	/**
	 * Context of the first getInstance caller, kept for the singleton's lifetime and used only for
	 * string resources.
	 */
	private Context context;
	private static Converter instance = null;
	/**
	 * Maps each settings key string to its display name; a key not in it makes getFriendlyName
	 * return null.
	 */
	HashMap<String, String> units;

	/**
	 * Resolves every display name once, so the names stay in the locale that was active when the
	 * singleton was created.
	 */
	protected Converter(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.context = context;
		units = new HashMap<String, String>();
		units.put(context.getString(R.string.settings_speed_ms_key), context.getString(R.string.settings_speed_ms));
		units.put(context.getString(R.string.settings_speed_knots_key), context.getString(R.string.settings_speed_knots));
		units.put(context.getString(R.string.settings_speed_kmh_key), context.getString(R.string.settings_speed_kmh));
		units.put(context.getString(R.string.settings_speed_mph_key), context.getString(R.string.settings_speed_mph));
		units.put(context.getString(R.string.settings_speed_fps_key), context.getString(R.string.settings_speed_fps));
		units.put(context.getString(R.string.settings_speed_bft_key), context.getString(R.string.settings_speed_bft));
		units.put(context.getString(R.string.settings_temperature_celcius_key),
				context.getString(R.string.settings_temperature_celcius));
		units.put(context.getString(R.string.settings_temperature_fahrenheit_key),
				context.getString(R.string.settings_temperature_fahrenheit));
		units.put(context.getString(R.string.settings_pressure_hpa_key), context.getString(R.string.settings_pressure_hpa));
		units.put(context.getString(R.string.settings_pressure_mbar_key), context.getString(R.string.settings_pressure_mbar));
		units.put(context.getString(R.string.settings_pressure_inch_key), context.getString(R.string.settings_pressure_inch));
		units.put(context.getString(R.string.settings_metric_meters_key), context.getString(R.string.settings_metric_meters));
		units.put(context.getString(R.string.settings_metric_feet_key), context.getString(R.string.settings_metric_feet));
	}

	/**
	 * Returns the unique instance of the converter.
	 */
	public static Converter getInstance(Context context) {
		// The first Context passed wins; later calls ignore their argument and return the same
		// object.
		if (instance == null)
			instance = new Converter(context);
		return instance;
	}

	public String getFriendlyName(String unit) {
		return units.get(unit);
	}

	// ESTIMATE of wind speed
	public double frequencyToWindSpeed(double frequency) {
		// Scales the frequency by 1/20, multiplies it by a fifth-degree polynomial in that value,
		// and clamps results under 1 to 0; e.g. frequency 20 gives x = 1 and a factor of about
		// 0.664, so 0.66, which becomes 0.
		double x;
		x = frequency / 20.0;
		double factor = (-3.3857 * Math.pow(10, -13) * Math.pow(x, 5)) + (4.384 * Math.pow(10, -10) * Math.pow(x, 4))
				+ (-2.1796 * Math.pow(10, -7) * Math.pow(x, 3)) + (5.2009 * Math.pow(10, -5) * Math.pow(x, 2))
				+ (-6.044 * Math.pow(10, -3) * x) + (6.6953 * Math.pow(10, -1));
		x = x * factor;
		return (x < 1) ? 0 : x;
	}

	public double frequencyToTemperature(double frequency) {
		// Computes a Kelvin value from the logarithm of the scaled frequency, then subtracts
		// 273.15 for Celsius; frequency 0 yields -273.15 and a negative frequency yields NaN.
		return 3380.0 / Math.log((10.0 * frequency) / (10000.0 * Math.exp(-3380.0 / 298.15))) - 273.15;
	}

	public double frequencyToHumidity(double freequency) {
		// Multiplies by 4, then maps linearly over 2^16; e.g. 4096 becomes 16384, giving -6 + 125
		// × 16384 / 65536 = 25.25 %.
		freequency = freequency * 4.0;
		return -6.0 + 125.0 / (Math.pow(2.0, 16.0)) * freequency;
	}

	public double frequencyToHumidityTemp(double freequency) {
		// Same scaling as frequencyToHumidity with other linear constants; 4096 gives -46.85 +
		// 175.72 / 4 = -2.92.
		freequency = freequency * 4.0;
		return -46.85 + 175.72 / (Math.pow(2.0, 16.0)) * freequency;
	}

	public double frequencyToPressure(double frequency) {
		// Floating-point division, e.g. 9600 becomes 960.
		return frequency / 10;
	}

	public double toUserWindSpeed(double speed) {
		// Input is treated as km/h; "kmh" and any unknown value return it unchanged, while 36
		// gives 10 m/s, 19.44 knots or 22.37 mph.
		String settingSpeed = prefs.getString("speed", context.getString(R.string.settings_speed_default));

		if (settingSpeed.equals("ms"))
			// M/S
			speed = speed * 0.2777777777777778;
		else if (settingSpeed.equals("knots"))
			// knots
			speed = speed * 0.5399568034557235;
		else if (settingSpeed.equals("mph"))
			// mph
			speed = speed * 0.621371;
		else if (settingSpeed.equals("fps"))
			// fps
			speed = speed * 0.9113444152814232;
		else if (settingSpeed.equals("bft")) {
			// Beaufort buckets use exclusive km/h upper bounds, so 36 maps to 5 and 39 to 6; a NaN
			// speed matches no branch and stays NaN.
			if (speed < 2)
				speed = 0; // Calm
			else if (speed < 5)
				speed = 1; // Light air
			else if (speed < 11)
				speed = 2; // Light breeze
			else if (speed < 19)
				speed = 3; // Gentle breeze
			else if (speed < 29)
				speed = 4; // Moderate breeze
			else if (speed < 39)
				speed = 5; // Fresh breeze
			else if (speed < 50)
				speed = 6; // Strong breeze
			else if (speed < 61)
				speed = 7; // Near gale
			else if (speed < 74)
				speed = 8; // Gale
			else if (speed < 87)
				speed = 9; // Strong gale
			else if (speed < 102)
				speed = 10; // Storm
			else if (speed < 119)
				speed = 11; // Violent storm
			else if (speed >= 119)
				speed = 12; // Hurricane force
		}
		return speed;
	}

	public double toUserTemperature(double temperature) {
		// Any value other than "fahrenheit" or "kelvin" returns Celsius unchanged; 27 gives 80.6
		// °F or 300.15 K.
		String settingTemp = prefs.getString("temperature", context.getString(R.string.settings_temperature_default));

		if (settingTemp.equals("fahrenheit"))
			temperature = 9.0 * temperature / 5.0 + 32;
		else if (settingTemp.equals("kelvin"))
			temperature = temperature + 273.15;
		return temperature;
	}

	public double toUserHumidity(double humidity) {
		return humidity;
	}

	public double toUserPressure(double pressure) {
		String settingPressure = prefs.getString("pressure", context.getString(R.string.settings_pressure_default));

		// Only "inch" converts, because hPa and mbar are numerically equal; 960 becomes about
		// 28.35.
		if (settingPressure.equals("inch"))
			pressure = pressure * 0.0295299830714;
		return pressure;
	}

	public double toUserMetric(double metric) {
		String settingMetric = prefs.getString("metric", context.getString(R.string.settings_metric_default));
		// Converts metres only for "ft"; 470 gives about 1542.0.
		if (settingMetric.equals("ft"))
			metric = metric * 3.28084;
		return metric;
	}

	public double toUserWindChill(double wind, double temperature) {
		// Wind is in km/h. From 5 up, with air between -50 and 10 °C, the power formula applies,
		// so 36 km/h at -5 gives about -13.6. Below 5, the chill shrinks linearly to the air
		// temperature at zero wind. Warmer air, or air colder than -50 with wind of 5 or more, is
		// returned as given.
		if (wind >= 5 && temperature >= -50 && temperature <= 10)
			temperature = 13.12 + 0.6125 * temperature - 11.37 * Math.pow(wind, 0.16) + 0.39625 * temperature * Math.pow(wind, 0.16);
		else if (wind < 5 && temperature <= 10)
			// Low wind speeds: linear approximation
			temperature = temperature + ((-1.59 + 0.1345 * temperature) / 5) * wind;

		// Converts the user's defined unit
		return toUserTemperature(temperature);
	}

	public double toUserDewPoint(double humidity, double temperature) {
		// Reuses humidity to hold the Magnus term, where dividing log10 by 0.4343 gives ln(h/100);
		// 50 % at 27 °C gives 1.068 and a dew point near 15.7 °C, while humidity 0 yields NaN.
		humidity = (Math.log10(humidity) - 2) / 0.4343 + (17.62 * temperature) / (243.12 + temperature);
		temperature = 243.12 * humidity / (17.62 - humidity);
		// Converts the user's defined unit
		return toUserTemperature(temperature);
	}

	/**
	 * Reduces station pressure to sea level with standard-atmosphere constants; 960 hPa at 470 m
	 * gives about 1015.3 hPa before unit conversion.
	 */
	public double toUserQnh(double pressure, double altitude) {
		// Altimeter setting
		// pressure in hPa
		// altitude in m
		double p0hPa = 1013.25;
		double CRGasSI = 287.053;
		double dTdh0SI = -0.00650;
		double CgSI = 9.80665;
		double T0 = 288.15;
		pressure = Math.pow(Math.pow((pressure / p0hPa), -(CRGasSI * dTdh0SI) / CgSI) - (altitude * dTdh0SI / T0),
				-CgSI / (CRGasSI * dTdh0SI))
				* p0hPa;
		// Converts the user's defined unit
		return toUserPressure(pressure);
	}

	public String windDirection(double angle) {
		// Splits the circle into 16 sectors of 22.5° centred on each point, so 200 gives SSW. The
		// input is not normalised, so angles below 11.25, at or above 348.75, or NaN all fall
		// through to N.
		return angle >= 11.25 && angle < 33.75 ? context.getString(R.string.card_nne) : angle >= 33.75 && angle < 56.25
				? context.getString(R.string.card_ne) : angle >= 56.25 && angle < 78.75 ? context.getString(R.string.card_ene)
				: angle >= 78.75 && angle < 101.25 ? context.getString(R.string.card_e) : angle >= 101.25 && angle < 123.75
						? context.getString(R.string.card_ese) : angle >= 123.75 && angle < 146.25 ? context.getString(R.string.card_se)
							: angle >= 146.25 && angle < 168.75 ? context.getString(R.string.card_sse)
								: angle >= 168.75 && angle < 191.25 ? context.getString(R.string.card_s)
									: angle >= 191.25 && angle < 213.75 ? context.getString(R.string.card_ssw)
										: angle >= 213.75 && angle < 236.25 ? context.getString(R.string.card_sw)
											: angle >= 236.25 && angle < 258.75 ? context.getString(R.string.card_wsw)
												: angle >= 258.75 && angle < 281.25 ? context.getString(R.string.card_w)
													: angle >= 281.25 && angle < 303.75 ? context.getString(R.string.card_wnw)
														: angle >= 303.75 && angle < 326.25 ? context.getString(R.string.card_nw)
															: angle >= 326.25 && angle < 348.75 ? context.getString(R.string.card_nnw)
																: context.getString(R.string.card_n);
	}

	public int getNbDigits(String speedUnit) {
		// Returns two digits only for the exact text "inHg"; null or any other unit gives 1.
		return (speedUnit != null && speedUnit.contentEquals("inHg")) ? 2 : 1;
	}

	public double roundDoubleDecimal(int nbDigits, double value) {
		// Scales by 10^nbDigits, rounds half up with Math.round and scales back; at 2 digits,
		// 28.349 becomes 28.35, and at 1 digit, -0.25 becomes -0.2.
		double r = Math.pow(10, nbDigits);
		return Math.round(value * r) / r;
	}
}
