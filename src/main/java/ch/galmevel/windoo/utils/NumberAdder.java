package ch.galmevel.windoo.utils;

public class NumberAdder {

	public NumberAdder() {
		super();
	}

	/**
	 * It returns the sum of x AND y
	 * @param x: The first integer
	 * @param y: The second integer
	 * @return The result of x + y
	 */
	public static int addNumbers(int x, int y) {
		// int addition wraps: Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE.
		return x + y;
	}

}
