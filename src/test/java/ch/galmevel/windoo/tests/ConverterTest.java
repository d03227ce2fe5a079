/*
 * Checks, inside a running app process, that the converter turns a stored measure into whatever
 * temperature, speed, pressure and length units the shared preferences currently name. setUp gets
 * MainActivity, the converter bound to it and the default preferences. Each test then calls
 * editPrefs, takes a measure from the Measures helper and compares each converted value with a
 * hand-worked figure inside a tolerance band. The pressure and altitude tests reuse one measure
 * across six unit combinations. The wind chill tests form a grid of speed unit, temperature unit
 * and measure.
 */
package ch.galmevel.windoo.tests;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.test.ActivityInstrumentationTestCase2;

import ch.galmevel.windoo.R;
import ch.galmevel.windoo.activity.main.MainActivity;
import ch.galmevel.windoo.model.Measure;
import ch.galmevel.windoo.tests.utils.Measures;
import ch.galmevel.windoo.utils.Converter;

/**
 * Instrumentation test that drives the converter through MainActivity's context. Each test writes
 * all four unit preferences, then checks the converter's output against expected figures. Most
 * checks use the ACC tolerance.
 */
public class ConverterTest extends ActivityInstrumentationTestCase2<MainActivity>
{
	/**
	 * Every assertion except humidity goes through this object, so a wrong unit lookup in it shows
	 * up as a failed expectation rather than as an exception.
	 */
	private Converter converter;
	/**
	 * Serves as the Context for both resource lookups and preferences; editPrefs resolves its
	 * resource ids through it, so it must be set before any test body runs.
	 */
	private MainActivity activity;
	/**
	 * editPrefs writes to this store and reads back from it. The tests can only pass if the
	 * converter consults this same store, because otherwise it would keep showing whatever units
	 * were there before.
	 */
	private SharedPreferences prefs;
    /**
     * Preference keys are plain literals, not resources, so they must match the keys the converter
     * reads; renaming one here without the other leaves the converter on its previous unit.
     */
    private final String TEMP = "temperature";
    private final String SPEED = "speed";
    private final String PRES = "pressure";
    /**
     * Holds the length unit used by toUserMetric; editPrefs stores the meters or feet resource
     * value under it, not a metric-versus-imperial flag.
     */
    private final String METRIC = "metric";



    /**
     * Half a unit either way. Expected figures are rounded to at most one decimal, so this band
     * absorbs the rounding and the differences between conversion constants.
     */
    private static final double ACC = 0.5D ;

	/**
	 * The no-argument constructor is what the instrumentation runner calls; the class literal
	 * tells it which activity getActivity() must launch.
	 */
	public ConverterTest()
	{
		super(MainActivity.class);
	}


	@Override
	protected void setUp() throws Exception
	{
		// Runs the instrumentation base class setup before the activity is requested below.
		super.setUp();
		// getActivity() launches the activity if it is not running yet, so every test has a live
		// context before touching resources or preferences.
		activity = getActivity();
		// The converter is fetched once per test, before editPrefs changes any unit. These tests
		// therefore only pass if the converter reads the unit preferences when each conversion is
		// made.
		converter = Converter.getInstance(activity);
		// These are the app's default shared preferences. They persist across tests, so a unit
		// left over from an earlier test stays in effect unless overwritten. That is why every
		// test sets all four units.
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	}


    /**
     * Takes string resource ids, not raw strings: the stored value is whatever those resources
     * resolve to, so the tests follow any change in the resource values.
     */
    private void editPrefs(final int temp, final int speed, final int pressure, final int metric) {
        // All four ids are resolved to their strings before anything is written. If a lookup
        // fails, getString throws before any preference has changed.
        String tempUnity = activity.getString(temp);
        String speedUnity = activity.getString(speed);
        String pressureUnity = activity.getString(pressure);
        String metricUnity = activity.getString(metric);
        // commit() writes synchronously before the converter is called; its boolean result is
        // ignored, and the read-back below is the actual check.
        prefs.edit().putString(TEMP, tempUnity).commit();
        // "error" is only returned when the key is absent, so a failed or missing write shows up
        // here rather than as a wrong conversion later.
        assertEquals("setPrefs:" + TEMP + " value:" + tempUnity, prefs.getString(TEMP, "error"), tempUnity);

        // Same write-then-read check for the speed unit. Each key is committed on its own, so a
        // failure on a later key leaves the earlier keys already changed.
        prefs.edit().putString(SPEED, speedUnity).commit();
        assertEquals("setPrefs:" + SPEED + " value:" + speedUnity, prefs.getString(SPEED, "error"), speedUnity);

        // Pressure unit, written and verified the same way; toUserPressure and toUserQnh both
        // depend on it.
        prefs.edit().putString(PRES, pressureUnity).commit();
        assertEquals("setPrefs:" + PRES + " value:" + pressureUnity, prefs.getString(PRES, "error"), pressureUnity);

        // Length unit comes last; only toUserMetric in the altitude tests reads it here.
        prefs.edit().putString(METRIC, metricUnity).commit();
        assertEquals("setPrefs:" + METRIC + " value:" + metricUnity, prefs.getString(METRIC, "error"), metricUnity);
    }



    /**
     * Metric baseline: hPa and metres. The same measure is reused through test27_31, so only the
     * unit changes between those tests.
     */
    public void test1_6() {
        // editPrefs needs all four units, so temperature and speed are pinned to Celsius and m/s
        // even though nothing in this test reads them.
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_ms_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);
        // The assertions across the pressure tests expect this measure to give about 960 hPa at
        // about 470 m. test32_38 expects the same measure to give 27 °C and 50 % humidity.
        Measure m = Measures.getMeasure2();

        // With ACC, any result from 959.5 to 960.5 passes.
        assertEquals("pressure", converter.toUserPressure(m.getPressure()), 960D, ACC);
        // Metres selected, so 469.5 to 470.5 passes; the feet tests reuse this altitude.
        assertEquals("altitude", converter.toUserMetric(m.getAltitude()), 470D, ACC);
        // QNH gets a 5 hPa band instead of ACC. Reducing 960 hPa at 470 m with the
        // standard-atmosphere formula gives about 1015, and other reduction methods land a few hPa
        // away.
        assertEquals("qnh", converter.toUserQnh(m.getPressure(), m.getAltitude()), 1014D, 5D);
    }

    /**
     * Same measure as test1_6 with only the length unit switched to feet.
     */
    public void test7_11() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_ms_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_feet_key);
        Measure m = Measures.getMeasure2();


        assertEquals("pressure", converter.toUserPressure(m.getPressure()), 960D, ACC);
        // Only the length unit differs from test1_6: 470 m is roughly 1540 ft at about 3.28 ft per
        // metre. Pressure and QNH must stay unchanged.
        assertEquals("altitude", converter.toUserMetric(m.getAltitude()), 1542D, ACC);
        // toUserQnh gets the measure's raw altitude, not the converted feet value. That is why the
        // expected QNH matches the metres case exactly.
        assertEquals("qnh", converter.toUserQnh(m.getPressure(), m.getAltitude()), 1014D,5D);
    }

    /**
     * Millibar with feet; together with test17_21 this covers both length units for the millibar
     * setting.
     */
    public void test12_16() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_ms_key, R.string.settings_pressure_mbar_key, R.string.settings_metric_feet_key);
        Measure m = Measures.getMeasure2();

        // Millibar and hectopascal are the same size, so every expectation matches the hPa tests
        // exactly.
        assertEquals("pressure", converter.toUserPressure(m.getPressure()), 960D, ACC);
        assertEquals("altitude", converter.toUserMetric(m.getAltitude()), 1542D, ACC);
        assertEquals("qnh", converter.toUserQnh(m.getPressure(), m.getAltitude()), 1014D, 5D);
    }

    /**
     * Millibar with metres, the last of the four hPa/mbar and m/ft combinations.
     */
    public void test17_21() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_ms_key, R.string.settings_pressure_mbar_key, R.string.settings_metric_meters_key);
        Measure m = Measures.getMeasure2();


        // Same 960 band as hPa: selecting millibar must not rescale the value.
        assertEquals("pressure", converter.toUserPressure(m.getPressure()), 960D, ACC);
        // Metres again, so the altitude returns to 470 after the feet tests.
        assertEquals("altitude", converter.toUserMetric(m.getAltitude()),  470D, ACC);
        assertEquals("qnh", converter.toUserQnh(m.getPressure(), m.getAltitude()), 1014D, 5D);
    }
    /**
     * Inches of mercury with metres; only the pressure unit changes from test17_21.
     */
    public void test22_26() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_ms_key, R.string.settings_pressure_inch_key, R.string.settings_metric_meters_key);
        Measure m = Measures.getMeasure2();

        // Inches of mercury: 960 hPa × 0.02953 ≈ 28.35 inHg, inside ACC of 28.3.
        assertEquals("pressure", converter.toUserPressure(m.getPressure()), 28.3D, ACC);
        // Altitude stays at 470 m, showing the pressure unit does not leak into the length
        // conversion.
        assertEquals("altitude", converter.toUserMetric(m.getAltitude()), 470D, ACC);
        // 1014 hPa × 0.02953 ≈ 29.94 inHg; the 0.5 band here corresponds to about 17 hPa.
        assertEquals("qnh", converter.toUserQnh(m.getPressure(), m.getAltitude()), 29.9D, 0.5D);
    }

    /**
     * Inches of mercury with feet, the last pressure and length combination for this measure.
     */
    public void test27_31() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_ms_key, R.string.settings_pressure_inch_key, R.string.settings_metric_feet_key);
        Measure m = Measures.getMeasure2();

        // Same 28.3 band as test22_26 (27.8 to 28.8), so switching to feet must leave the pressure
        // untouched.
        assertEquals("pressure", converter.toUserPressure(m.getPressure()), 28.3D, ACC);
        // The altitude band is widened to 2 ft here, unlike the 0.5 used for feet in test7_11.
        assertEquals("altitude", converter.toUserMetric(m.getAltitude()), 1540D, 2D);
        // QNH in inHg with feet selected; as in test7_11, the raw altitude feeds the reduction, so
        // the expectation is unchanged.
        assertEquals("qnh", converter.toUserQnh(m.getPressure(), m.getAltitude()), 29.9D, 0.5D);
    }

    /**
     * Resets every unit to the metric baseline so the temperature and dew point expectations below
     * are in Celsius.
     */
    public void test32_38() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_ms_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);
        Measure m = Measures.getMeasure2();

        // Celsius selected; 27 ± 0.5 accepts 26.5 to 27.5.
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 27D, ACC);
        // Humidity is read straight from the measure, not through the converter, so no unit
        // preference affects it.
        assertEquals("humidity",m.getHumidity(),50D, ACC);
        // At 27 °C and 50 % humidity, the Magnus dew-point approximation gives about 15.7 °C.
        assertEquals("pt rose", converter.toUserDewPoint(m.getHumidity(), m.getTemperature()),15.7D, ACC);
    }

    /*wind chill*/

    public void test39_43() {
        // The wind chill tests below pair a wind speed (about 2 or 10 m/s) with a temperature (27
        // °C or -5 °C). They repeat these pairs across every speed unit and both temperature
        // units.
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_ms_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);
        // The assertions expect this measure to carry 10 m/s at 27 °C.
        Measure m = Measures.getMeasure39();

        // m/s selected, so the expected figure is the measure's speed with no scaling; 9.5 to 10.5
        // passes.
        assertEquals("wind",converter.toUserWindSpeed(m.getWind()), 10D, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 27D, ACC);
        // At 27 °C the expected wind chill equals the ambient temperature even at 10 m/s. The
        // converter must leave warm temperatures unreduced rather than apply the chill formula.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 27D, ACC);

    }


    /**
     * Cold counterpart of test39_43: same speed and units, with the ambient temperature at -5 °C.
     */
    public void test44_50() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_ms_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);
        // The assertions expect 10 m/s, -5 °C and 50 % humidity from this measure.
        Measure m = Measures.getMeasure44();


        assertEquals("wind",converter.toUserWindSpeed(m.getWind()),10D, ACC);
        // -5 ± 0.5 accepts -5.5 to -4.5 °C.
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), -5D, ACC);
        // The common wind chill index with wind in km/h gives 13.12 + 0.6215T − 11.37V^0.16 +
        // 0.3965TV^0.16. With T = -5 and V = 36 (10 m/s), that is about -13.7; the -14 here is
        // within ACC of it.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), -14D, ACC);
        // 50 ± 0.5 accepts 49.5 to 50.5; the same expectation appears in every test that checks
        // humidity.
        assertEquals("humidity",m.getHumidity(),50D, ACC);
        // Magnus at -5 °C and 50 % gives roughly -13.8 °C, within ACC of -13.7.
        assertEquals("pt rose", converter.toUserDewPoint(m.getHumidity(), m.getTemperature()),-13.7D, ACC);
    }

    /**
     * Low-wind cold case: 2 m/s at -5 °C, all units metric.
     */
    public void test51_55() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_ms_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);
        // The assertions expect 2 m/s and -5 °C from this measure.
        Measure m = Measures.getMeasure51();


        // 2 ± 0.5 accepts 1.5 to 2.5 m/s.
        assertEquals("wind",converter.toUserWindSpeed(m.getWind()),2D, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), -5D, ACC);
        // The same formula at -5 °C and 7.2 km/h (2 m/s) gives about -8.3.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), -8D, ACC);
    }

    /**
     * Knots with the same measure as test51_55, so only the speed unit differs.
     */
    public void test56_62() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_knots_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);
        // Same low-wind cold measure; -8 wind chill and -13.7 dew point are expected below.
        Measure m = Measures.getMeasure51();


        // Knots: 2 m/s × 1.9438 ≈ 3.9 kn. The chill result is still in °C, so changing the speed
        // unit must not change it.
        assertEquals("wind",converter.toUserWindSpeed(m.getWind()),3.9D, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), -5D, ACC);
        // Still -8 °C. toUserWindChill receives the raw wind from the measure, not the knot figure
        // shown above.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), -8D, ACC);
        assertEquals("humidity",m.getHumidity(),50D, ACC);
        // Dew point depends only on humidity and temperature, so it matches the m/s tests.
        assertEquals("pt rose", converter.toUserDewPoint(m.getHumidity(), m.getTemperature()),-13.7D, ACC);
    }

    /**
     * Knots at 10 m/s and -5 °C.
     */
    public void test63_67() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_knots_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);
        // The assertions expect 10 m/s and -5 °C from this measure.
        Measure m = Measures.getMeasure63();


        // 10 m/s × 1.9438 ≈ 19.4 kn.
        assertEquals("wind",converter.toUserWindSpeed(m.getWind()),19.4, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), -5D, ACC);
        // Same chill as test44_50, since only the displayed speed unit changed.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), -14D, ACC);
    }

    /**
     * Knots at 10 m/s and 27 °C.
     */
    public void test68_74() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_knots_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);
        // The assertions expect 10 m/s, 27 °C and 50 % humidity from this measure.
        Measure m = Measures.getMeasure68();

        assertEquals("wind",converter.toUserWindSpeed(m.getWind()),19.4, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 27D, ACC);
        // Warm case in knots: the chill stays at the ambient 27 °C regardless of the speed unit.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 27D, ACC);
        assertEquals("humidity",m.getHumidity(),50D, ACC);
        // 27 °C and 50 % give the same 15.7 °C dew point as test32_38.
        assertEquals("pt rose", converter.toUserDewPoint(m.getHumidity(), m.getTemperature()),15.7D, ACC);
    }

    /**
     * Knots at 2 m/s and 27 °C, completing the four speed and temperature pairs for knots.
     */
    public void test75_79() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_knots_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);
        // The assertions expect 2 m/s and 27 °C from this measure.
        Measure m = Measures.getMeasure75();

        assertEquals("wind",converter.toUserWindSpeed(m.getWind()),3.9, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 27D, ACC);
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 27D, ACC);
    }

    /**
     * km/h with the same measure as test75_79.
     */
    public void test80_86() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_kmh_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);
        Measure m = Measures.getMeasure75();


        // 2 m/s × 3.6 = 7.2 km/h.
        assertEquals("wind",converter.toUserWindSpeed(m.getWind()),7.2, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 27D, ACC);
        // Warm case: the chill stays at 27 °C.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 27D, ACC);
        assertEquals("humidity",m.getHumidity(),50D, ACC);
        assertEquals("pt rose", converter.toUserDewPoint(m.getHumidity(), m.getTemperature()),15.7D, ACC);
    }

    /**
     * km/h at 10 m/s and 27 °C.
     */
    public void test87_91() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_kmh_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);
        // The assertions expect 10 m/s and 27 °C from this measure.
        Measure m = Measures.getMeasure87();


        // 10 m/s × 3.6 = 36 km/h.
        assertEquals("wind",converter.toUserWindSpeed(m.getWind()),36, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 27D, ACC);
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 27D, ACC);
    }

    /**
     * km/h at 10 m/s and -5 °C.
     */
    public void test92_98() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_kmh_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);
        // The assertions expect 10 m/s, -5 °C and 50 % humidity from this measure.
        Measure m = Measures.getMeasure92();

        assertEquals("wind",converter.toUserWindSpeed(m.getWind()),36, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), -5D, ACC);
        // 36 km/h is the same wind used in the worked chill formula, so -14 ± 0.5 accepts -14.5 to
        // -13.5.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), -14D, ACC);
        assertEquals("humidity",m.getHumidity(),50D, ACC);
        assertEquals("pt rose", converter.toUserDewPoint(m.getHumidity(), m.getTemperature()),-13.7D, ACC);
    }

    /**
     * km/h at 2 m/s and -5 °C.
     */
    public void test99_103() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_kmh_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);
        // The assertions expect 2 m/s and -5 °C from this measure.
        Measure m = Measures.getMeasure99();

        assertEquals("wind",converter.toUserWindSpeed(m.getWind()),7.2, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), -5D, ACC);
        // -8 ± 0.5 accepts -8.5 to -7.5, covering the worked -8.3.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), -8D, ACC);
    }

    /**
     * mph with the same measure as test99_103.
     */
    public void test104_110() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_mph_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);
        Measure m = Measures.getMeasure99();

        // Miles per hour: 2 m/s × 2.2369 ≈ 4.5 mph.
        assertEquals("wind",converter.toUserWindSpeed(m.getWind()),4.5, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), -5D, ACC);
        // The chill stays at -8 °C, since the speed unit only affects toUserWindSpeed.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), -8D, ACC);
        assertEquals("humidity",m.getHumidity(),50D, ACC);
        assertEquals("pt rose", converter.toUserDewPoint(m.getHumidity(), m.getTemperature()),-13.7D, ACC);
    }

    /**
     * mph at 10 m/s and -5 °C.
     */
    public void test111_115() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_mph_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);
        // The assertions expect 10 m/s and -5 °C from this measure.
        Measure m = Measures.getMeasure111();

        // 10 m/s × 2.2369 ≈ 22.4 mph.
        assertEquals("wind",converter.toUserWindSpeed(m.getWind()),22.4, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), -5D, ACC);
        // Expected as -13.7 here but -14 in test44_50 for the same wind and temperature. Both
        // bands accept a result near -13.5 to -13.7.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), -13.7D, ACC);
    }

    /**
     * mph at 10 m/s and 27 °C.
     */
    public void test116_122() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_mph_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);
        // The assertions expect 10 m/s, 27 °C and 50 % humidity from this measure.
        Measure m = Measures.getMeasure116();

        assertEquals("wind",converter.toUserWindSpeed(m.getWind()),22.4, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 27D, ACC);
        // The warm chill stays at 27 °C in mph as well.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 27D, ACC);
        assertEquals("humidity",m.getHumidity(),50D, ACC);

        assertEquals("pt rose", converter.toUserDewPoint(m.getHumidity(), m.getTemperature()),15.7D, ACC);
    }

    /**
     * mph at 2 m/s and 27 °C.
     */
    public void test123_127() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_mph_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);
        // The assertions expect 2 m/s and 27 °C from this measure.
        Measure m = Measures.getMeasure123();

        assertEquals("wind",converter.toUserWindSpeed(m.getWind()),4.5, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 27D, ACC);
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 27D, ACC);
    }

    /**
     * ft/s with the same measure as test123_127.
     */
    public void test128_134() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_fps_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);
        Measure m = Measures.getMeasure123();

        // Feet per second: 2 m/s × 3.2808 ≈ 6.6 ft/s, within ACC of 6.5.
        assertEquals("wind",converter.toUserWindSpeed(m.getWind()),6.5, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 27D, ACC);
        // The warm chill is unchanged at 27 °C.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 27D, ACC);
        assertEquals("humidity",m.getHumidity(),50D, ACC);
        assertEquals("pt rose", converter.toUserDewPoint(m.getHumidity(), m.getTemperature()),15.7D, ACC);
    }

    /**
     * ft/s at 10 m/s and 27 °C.
     */
    public void test135_139() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_fps_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);
        // The assertions expect 10 m/s and 27 °C from this measure.
        Measure m = Measures.getMeasure135();

        // 10 m/s × 3.2808 ≈ 32.8 ft/s.
        assertEquals("wind",converter.toUserWindSpeed(m.getWind()),32.8, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 27D, ACC);
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 27D, ACC);
    }

    /**
     * ft/s at 10 m/s and -5 °C.
     */
    public void test140_146() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_fps_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        // The assertions expect 10 m/s, -5 °C and 50 % humidity from this measure.
        Measure m = Measures.getMeasure140();


        assertEquals("wind",converter.toUserWindSpeed(m.getWind()),32.8, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), -5D, ACC);
        // Same -14 band as the other 10 m/s cold cases.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), -14D, ACC);
        assertEquals("humidity",m.getHumidity(),50D, ACC);
        assertEquals("pt rose", converter.toUserDewPoint(m.getHumidity(), m.getTemperature()),-13.7D, ACC);
    }

    /**
     * ft/s at 2 m/s and -5 °C.
     */
    public void test147_151() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_fps_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        // The assertions expect 2 m/s and -5 °C from this measure.
        Measure m = Measures.getMeasure147();

        assertEquals("wind",converter.toUserWindSpeed(m.getWind()),6.5, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), -5D, ACC);
        // The -8 band matches the other 2 m/s cold cases.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), -8D, ACC);
    }


    /**
     * Beaufort with the same measure as test147_151.
     */
    public void test152_158() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_bft_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        Measure m = Measures.getMeasure147();

        // Beaufort is a banded scale, so the expected values are whole force numbers. 2 m/s falls
        // in force 2 (about 1.6 to 3.3 m/s).
        assertEquals("wind",converter.toUserWindSpeed(m.getWind()),2D, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), -5D, ACC);
        // The chill stays at -8 °C: the Beaufort setting changes only the displayed wind.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), -8D, ACC);
        assertEquals("humidity",m.getHumidity(),50D, ACC);
        assertEquals("pt rose", converter.toUserDewPoint(m.getHumidity(), m.getTemperature()),-13.7D, ACC);
    }

    /**
     * Beaufort at 10 m/s and -5 °C.
     */
    public void test159_163() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_bft_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        // The assertions expect 10 m/s and -5 °C from this measure.
        Measure m = Measures.getMeasure159();

        // 10 m/s falls in Beaufort force 5 (about 8.0 to 10.7 m/s).
        assertEquals("wind",converter.toUserWindSpeed(m.getWind()),5D, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), -5D, ACC);
        // -13.7 ± 0.5 accepts -14.2 to -13.2 °C.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), -13.7D, ACC);
    }

    /**
     * Beaufort at 10 m/s and 27 °C.
     */
    public void test164_170() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_bft_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        // The assertions expect 10 m/s, 27 °C and 50 % humidity from this measure.
        Measure m = Measures.getMeasure164();

        assertEquals("wind",converter.toUserWindSpeed(m.getWind()),5D, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 27D, ACC);
        // The warm chill stays at 27 °C under Beaufort.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 27D, ACC);
        assertEquals("humidity",m.getHumidity(),50D, ACC);
        assertEquals("pt rose", converter.toUserDewPoint(m.getHumidity(), m.getTemperature()),15.7D, ACC);
    }

    /**
     * Beaufort at 2 m/s and 27 °C, the last Celsius case.
     */
    public void test171_175() {
        editPrefs(R.string.settings_temperature_celcius_key, R.string.settings_speed_bft_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        // The assertions expect 2 m/s and 27 °C from this measure.
        Measure m = Measures.getMeasure171();

        assertEquals("wind",converter.toUserWindSpeed(m.getWind()),2D, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 27D, ACC);
        // The chill equals the ambient 27 °C.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 27D, ACC);
    }

    /**
     * Fahrenheit tests start here. They repeat the Celsius cases with °F expectations and check
     * that the temperature unit does not alter wind speed.
     */
    public void test176_183() {
        // Only the temperature key changes from the Celsius m/s tests; speed, pressure and length
        // stay at the baseline.
        editPrefs(R.string.settings_temperature_fahrenheit_key, R.string.settings_speed_ms_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        // Same measure as test171_175, so each Fahrenheit figure below is that test's Celsius
        // figure converted.
        Measure m = Measures.getMeasure171();

        // m/s and 2 ± 0.5 as in the Celsius case, so the temperature unit has not touched wind
        // speed.
        assertEquals("wind",converter.toUserWindSpeed(m.getWind()),2D, ACC);
        // 27 °C × 1.8 + 32 = 80.6 °F. The unreduced wind chill converts the same way.
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 80.6D, ACC);
        // 80.1 to 81.1 °F passes, which is about 0.28 °C either side of 27 °C: a tighter band than
        // the Celsius tests use.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 80.6D, ACC);
        assertEquals("humidity",m.getHumidity(),50D, ACC);
        // The dew point is converted too: 15.7 °C × 1.8 + 32 ≈ 60.3 °F.
        assertEquals("pt rose", converter.toUserDewPoint(m.getHumidity(), m.getTemperature()),60.3D, ACC);
    }

    /**
     * Fahrenheit, m/s, 10 m/s at 27 °C.
     */
    public void test184_188() {
        editPrefs(R.string.settings_temperature_fahrenheit_key, R.string.settings_speed_ms_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        // The assertions expect 10 m/s and 27 °C from this measure.
        Measure m = Measures.getMeasure184();

        assertEquals("wind",converter.toUserWindSpeed(m.getWind()),10D, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 80.6D, ACC);
        // The warm chill stays at 27 °C, shown as 80.6 °F.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 80.6D, ACC);
    }

    /**
     * Fahrenheit, m/s, 10 m/s at -5 °C.
     */
    public void test189_195() {
        editPrefs(R.string.settings_temperature_fahrenheit_key, R.string.settings_speed_ms_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        // The assertions expect 10 m/s, -5 °C and 50 % humidity from this measure.
        Measure m = Measures.getMeasure189();

        assertEquals("wind",converter.toUserWindSpeed(m.getWind()),10D, ACC);
        // -5 °C × 1.8 + 32 = 23 °F.
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 23D, ACC);
        // The chill result is computed before conversion: about -13.6 °C × 1.8 + 32 ≈ 7.5 °F.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 7.5D, ACC);
        // Humidity is unaffected by the temperature unit: still 50.
        assertEquals("humidity",m.getHumidity(),50D, ACC);
        // -13.7 °C × 1.8 + 32 ≈ 7.3 °F.
        assertEquals("pt rose", converter.toUserDewPoint(m.getHumidity(), m.getTemperature()),7.3D, ACC);
    }

    /**
     * Fahrenheit, m/s, 2 m/s at -5 °C.
     */
    public void test196_200() {
        editPrefs(R.string.settings_temperature_fahrenheit_key, R.string.settings_speed_ms_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        // The assertions expect 2 m/s and -5 °C from this measure.
        Measure m = Measures.getMeasure196();

        assertEquals("wind",converter.toUserWindSpeed(m.getWind()),2D, ACC);
        // 22.5 to 23.5 °F passes for -5 °C.
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 23D, ACC);
        // About -8 °C × 1.8 + 32 = 17.6 °F.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 17.6D, ACC);
    }

    /**
     * Fahrenheit with knots, same measure as test196_200.
     */
    public void test201_207() {
        editPrefs(R.string.settings_temperature_fahrenheit_key, R.string.settings_speed_knots_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        Measure m = Measures.getMeasure196();

        // Still 3.9 kn, unchanged by the temperature unit.
        assertEquals("wind", converter.toUserWindSpeed(m.getWind()), 3.9, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 23D, ACC);
        // 17.6 ± 0.5 °F spans 17.1 to 18.1 °F, about -8.3 to -7.7 °C.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 17.6D, ACC);
        assertEquals("humidity",m.getHumidity(),50D, ACC);
        // 7.3 ± 0.5 °F spans 6.8 to 7.8 °F, about -14.0 to -13.4 °C.
        assertEquals("pt rose", converter.toUserDewPoint(m.getHumidity(), m.getTemperature()),7.3, ACC);
    }

    /**
     * Fahrenheit, knots, 10 m/s at -5 °C.
     */
    public void test208_212() {
        editPrefs(R.string.settings_temperature_fahrenheit_key, R.string.settings_speed_knots_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        // The assertions expect 10 m/s and -5 °C from this measure.
        Measure m = Measures.getMeasure208();

        // Same 19.4 kn band as the Celsius knot tests.
        assertEquals("wind", converter.toUserWindSpeed(m.getWind()), 19.4, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 23D, ACC);
        // About -13.7 °C in °F, i.e. 7.3, used here as test189_195 expects 7.5 for the same
        // speed and temperature. Both bands accept 7.5.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 7.3D, ACC);
    }

    /**
     * Fahrenheit, knots, 10 m/s at 27 °C.
     */
    public void test213_219() {
        editPrefs(R.string.settings_temperature_fahrenheit_key, R.string.settings_speed_knots_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        // The assertions expect 10 m/s, 27 °C and 50 % humidity from this measure.
        Measure m = Measures.getMeasure213();

        assertEquals("wind", converter.toUserWindSpeed(m.getWind()), 19.4, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 80.6D, ACC);
        // The warm chill equals the converted ambient value.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 80.6D, ACC);
        assertEquals("humidity",m.getHumidity(),50D, ACC);
        // The dew point of 15.7 °C is shown as 60.3 °F.
        assertEquals("pt rose", converter.toUserDewPoint(m.getHumidity(), m.getTemperature()),60.3D, ACC);
    }

    /**
     * Fahrenheit, knots, 2 m/s at 27 °C.
     */
    public void test220_224() {
        editPrefs(R.string.settings_temperature_fahrenheit_key, R.string.settings_speed_knots_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        // The assertions expect 2 m/s and 27 °C from this measure.
        Measure m = Measures.getMeasure220();

        assertEquals("wind", converter.toUserWindSpeed(m.getWind()), 3.9, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 80.6D, ACC);
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 80.6D, ACC);
    }

    /**
     * Fahrenheit with km/h, same measure as test220_224.
     */
    public void test225_231() {
        editPrefs(R.string.settings_temperature_fahrenheit_key, R.string.settings_speed_kmh_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        Measure m = Measures.getMeasure220();

        // 7.2 km/h again; the temperature unit leaves speed alone.
        assertEquals("wind", converter.toUserWindSpeed(m.getWind()), 7.2, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 80.6D, ACC);
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 80.6D, ACC);
        assertEquals("humidity",m.getHumidity(),50D, ACC);
        assertEquals("pt rose", converter.toUserDewPoint(m.getHumidity(), m.getTemperature()),60.3D, ACC);
    }

    /**
     * Fahrenheit, km/h, 10 m/s at 27 °C.
     */
    public void test232_236() {
        editPrefs(R.string.settings_temperature_fahrenheit_key, R.string.settings_speed_kmh_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        // The assertions expect 10 m/s and 27 °C from this measure.
        Measure m = Measures.getMeasure232();

        assertEquals("wind", converter.toUserWindSpeed(m.getWind()), 36, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 80.6D, ACC);
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 80.6D, ACC);
    }

    /**
     * Fahrenheit, km/h, 10 m/s at -5 °C.
     */
    public void test237_243() {
        editPrefs(R.string.settings_temperature_fahrenheit_key, R.string.settings_speed_kmh_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        // The assertions expect 10 m/s, -5 °C and 50 % humidity from this measure.
        Measure m = Measures.getMeasure237();

        assertEquals("wind", converter.toUserWindSpeed(m.getWind()), 36, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 23D, ACC);
        // 7.0 to 8.0 °F passes, about -13.9 to -13.3 °C.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 7.5D, ACC);
        assertEquals("humidity",m.getHumidity(),50D, ACC);
        assertEquals("pt rose", converter.toUserDewPoint(m.getHumidity(), m.getTemperature()),7.3D, ACC);
    }

    /**
     * Fahrenheit, km/h, 2 m/s at -5 °C.
     */
    public void test244_248() {
        editPrefs(R.string.settings_temperature_fahrenheit_key, R.string.settings_speed_kmh_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        // The assertions expect 2 m/s and -5 °C from this measure.
        Measure m = Measures.getMeasure244();

        assertEquals("wind", converter.toUserWindSpeed(m.getWind()), 7.2, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 23D, ACC);
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 17.6D, ACC);
    }

    /**
     * Fahrenheit with mph, same measure as test244_248.
     */
    public void test249_255() {
        editPrefs(R.string.settings_temperature_fahrenheit_key, R.string.settings_speed_mph_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        Measure m = Measures.getMeasure244();

        // 4.5 mph, unchanged from the Celsius mph tests.
        assertEquals("wind", converter.toUserWindSpeed(m.getWind()), 4.5, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 23D, ACC);
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 17.6D, ACC);
        assertEquals("humidity",m.getHumidity(),50D, ACC);
        assertEquals("pt rose", converter.toUserDewPoint(m.getHumidity(), m.getTemperature()),7.3D, ACC);
    }

    /**
     * Fahrenheit, mph, 10 m/s at -5 °C.
     */
    public void test256_260() {
        editPrefs(R.string.settings_temperature_fahrenheit_key, R.string.settings_speed_mph_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        // The assertions expect 10 m/s and -5 °C from this measure.
        Measure m = Measures.getMeasure256();

        assertEquals("wind", converter.toUserWindSpeed(m.getWind()), 22.4, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 23D, ACC);
        // 6.8 to 7.8 °F passes here.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 7.3D, ACC);
    }

    /**
     * Fahrenheit, mph, 10 m/s at 27 °C.
     */
    public void test261_267() {
        editPrefs(R.string.settings_temperature_fahrenheit_key, R.string.settings_speed_mph_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        // The assertions expect 10 m/s, 27 °C and 50 % humidity from this measure.
        Measure m = Measures.getMeasure261();

        assertEquals("wind", converter.toUserWindSpeed(m.getWind()), 22.4, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 80.6D, ACC);
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 80.6D, ACC);
        assertEquals("humidity",m.getHumidity(),50D, ACC);
        assertEquals("pt rose", converter.toUserDewPoint(m.getHumidity(), m.getTemperature()),60.3D, ACC);
    }

    /**
     * Fahrenheit, mph, 2 m/s at 27 °C.
     */
    public void test268_272() {
        editPrefs(R.string.settings_temperature_fahrenheit_key, R.string.settings_speed_mph_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        // The assertions expect 2 m/s and 27 °C from this measure.
        Measure m = Measures.getMeasure268();

        assertEquals("wind", converter.toUserWindSpeed(m.getWind()), 4.5, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 80.6D, ACC);
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 80.6D, ACC);
    }

    /**
     * Fahrenheit with ft/s, same measure as test268_272.
     */
    public void test273_279() {
        editPrefs(R.string.settings_temperature_fahrenheit_key, R.string.settings_speed_fps_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        Measure m = Measures.getMeasure268();

        // 6.5 ft/s band as in the Celsius ft/s tests.
        assertEquals("wind", converter.toUserWindSpeed(m.getWind()), 6.5, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 80.6D, ACC);
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 80.6D, ACC);
        assertEquals("humidity",m.getHumidity(),50D, ACC);
        assertEquals("pt rose", converter.toUserDewPoint(m.getHumidity(), m.getTemperature()),60.3D, ACC);
    }

    /**
     * Fahrenheit, ft/s, 10 m/s at 27 °C.
     */
    public void test280_284() {
        editPrefs(R.string.settings_temperature_fahrenheit_key, R.string.settings_speed_fps_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        // The assertions expect 10 m/s and 27 °C from this measure.
        Measure m = Measures.getMeasure280();

        assertEquals("wind", converter.toUserWindSpeed(m.getWind()), 32.8, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 80.6D, ACC);
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 80.6D, ACC);
    }

    /**
     * Fahrenheit, ft/s, 10 m/s at -5 °C.
     */
    public void test285_291() {
        editPrefs(R.string.settings_temperature_fahrenheit_key, R.string.settings_speed_fps_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        // The assertions expect 10 m/s, -5 °C and 50 % humidity from this measure.
        Measure m = Measures.getMeasure285();

        assertEquals("wind", converter.toUserWindSpeed(m.getWind()), 32.8, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 23D, ACC);
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 7.5D, ACC);
        assertEquals("humidity",m.getHumidity(),50D, ACC);
        assertEquals("pt rose", converter.toUserDewPoint(m.getHumidity(), m.getTemperature()),7.3D, ACC);
    }

    /**
     * Fahrenheit, ft/s, 2 m/s at -5 °C.
     */
    public void test292_296() {
        editPrefs(R.string.settings_temperature_fahrenheit_key, R.string.settings_speed_fps_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        // The assertions expect 2 m/s and -5 °C from this measure.
        Measure m = Measures.getMeasure292();

        assertEquals("wind", converter.toUserWindSpeed(m.getWind()), 6.5, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 23D, ACC);
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 17.6D, ACC);
    }

    /**
     * Fahrenheit with Beaufort, same measure as test292_296.
     */
    public void test297_303() {
        editPrefs(R.string.settings_temperature_fahrenheit_key, R.string.settings_speed_bft_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        Measure m = Measures.getMeasure292();

        // Force 2 again, so the temperature unit does not shift the Beaufort band.
        assertEquals("wind", converter.toUserWindSpeed(m.getWind()), 2D, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 23D, ACC);
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 17.6D, ACC);
        assertEquals("humidity",m.getHumidity(),50D, ACC);
        assertEquals("pt rose", converter.toUserDewPoint(m.getHumidity(), m.getTemperature()),7.3D, ACC);
    }

    /**
     * Fahrenheit, Beaufort, 10 m/s at -5 °C.
     */
    public void test304_308() {
        editPrefs(R.string.settings_temperature_fahrenheit_key, R.string.settings_speed_bft_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        // The assertions expect 10 m/s and -5 °C from this measure.
        Measure m = Measures.getMeasure304();

        // Force 5 passes from 4.5 to 5.5.
        assertEquals("wind", converter.toUserWindSpeed(m.getWind()), 5, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 23D, ACC);
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 7.3D, ACC);
    }

    /**
     * Fahrenheit, Beaufort, 10 m/s at 27 °C.
     */
    public void test309_315() {
        editPrefs(R.string.settings_temperature_fahrenheit_key, R.string.settings_speed_bft_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        // The assertions expect 10 m/s, 27 °C and 50 % humidity from this measure.
        Measure m = Measures.getMeasure309();

        assertEquals("wind", converter.toUserWindSpeed(m.getWind()), 5, ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 80.6D, ACC);
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 80.6D, ACC);
        assertEquals("humidity",m.getHumidity(),50D, ACC);
        assertEquals("pt rose", converter.toUserDewPoint(m.getHumidity(), m.getTemperature()),60.3D, ACC);
    }

    /**
     * Fahrenheit, Beaufort, 2 m/s at 27 °C, the final cell of the grid.
     */
    public void test316_320() {
        editPrefs(R.string.settings_temperature_fahrenheit_key, R.string.settings_speed_bft_key, R.string.settings_pressure_hpa_key, R.string.settings_metric_meters_key);

        // The assertions expect 2 m/s and 27 °C from this measure.
        Measure m = Measures.getMeasure316();

        assertEquals("wind", converter.toUserWindSpeed(m.getWind()), 2.0 , ACC);
        assertEquals("amb temp", converter.toUserTemperature(m.getTemperature()), 80.6D, ACC);
        // The warm chill equals the ambient 80.6 °F here as well.
        assertEquals("res temp", converter.toUserWindChill(m.getWind(), m.getTemperature()), 80.6D, ACC);
    }

}
