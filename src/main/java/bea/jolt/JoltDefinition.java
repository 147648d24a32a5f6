package bea.jolt;

import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Properties;

/**
 * A definition made from key=value lines ("bt" is the buffer type), with its parameters.
 */
public class JoltDefinition implements Definition {

	private String d_text;
	private Properties d_props = new Properties();
	private Hashtable d_params = new Hashtable();

	public JoltDefinition(String text) {
		d_text = text;
		try {
			d_props.load(new StringReader(text));
		} catch (IOException exc) {
			// a StringReader does not fail
		}
	}

	public String getProperty(String key) {
		return d_props.getProperty(key);
	}

	public void addParam(String name, int type, int maxOccurrence, JoltDefinition def) {
		d_params.put(name, new JoltParam(type, maxOccurrence, def));
	}

	public JoltParam getParam(String name) {
		JoltParam p = (JoltParam) d_params.get(name);
		if (p == null)
			throw new DefinitionException(name);
		return p;
	}

	/**
	 * The text the definition was made from.
	 */
	public String toString() {
		return d_text;
	}
}
