/*
 * Contract for handing a fetched result string back to its caller.
 */
package ch.galmevel.windoo.utils.net;

public interface CompleteListener {
	public void resultCallback(String s);
}
