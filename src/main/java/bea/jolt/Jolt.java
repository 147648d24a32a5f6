package bea.jolt;

import java.util.ResourceBundle;

/**
 * Reads the library's message texts from the bundle bea/jolt/Messages.properties.
 */
public class Jolt {

	private static final ResourceBundle j_messages = ResourceBundle.getBundle("bea.jolt.Messages");

	public static String getString(String key) {
		return j_messages.getString(key);
	}
}
