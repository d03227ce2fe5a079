/*
 * Builds a JUnit 3 suite named Tests whose only member is the ConverterTest class.
 */
package ch.galmevel.windoo.tests;

import junit.framework.Test;
import junit.framework.TestSuite;

public class TestLauncher extends TestSuite {
	
	public static Test suite() {
		TestSuite suite = new TestSuite("Tests");
		
		suite.addTestSuite(ConverterTest.class);
		
		return suite;
	}
}
