/*
 * Checks DataManager's four reading filters on the shared instance. Ordinary readings pass, while
 * NaN and out-of-range values fail, and the temperature filter accepts -30 and 70 as inclusive
 * bounds.
 */
package ch.galmevel.windoo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.galmevel.windoo.model.DataManager;

import org.junit.Test;

public class DataManagerTest {

	@Test
	public void filtersDropWhatNoSensorMeasures() {
		DataManager manager = DataManager.getInstance();
		assertTrue(manager.filterWind(23.5) && manager.filterTemperature(25) && manager.filterHumidity(55)
				&& manager.filterPressure(1000));
		assertFalse(manager.filterWind(Double.NaN) || manager.filterTemperature(Double.NaN)
				|| manager.filterHumidity(Double.NaN) || manager.filterPressure(Double.NaN));
		// Each disjunction must be false, so every single value in it is rejected.
		assertFalse(manager.filterWind(-1) || manager.filterTemperature(-273) || manager.filterHumidity(119)
				|| manager.filterPressure(0));
		// the screens show these as bounds
		assertTrue(manager.filterTemperature(-30) && manager.filterTemperature(70));
	}
}
