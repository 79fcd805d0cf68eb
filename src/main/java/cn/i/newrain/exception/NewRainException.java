/*
 * A checked exception for the app, built either by wrapping another exception or from a message.
 */
package cn.i.newrain.exception;

public class NewRainException extends Exception {
	private static final long serialVersionUID = 6718684894852263539L;

	public NewRainException(Exception e) {
		super(e);
	}

	public NewRainException(String string) {
		super(string);
	}
}
