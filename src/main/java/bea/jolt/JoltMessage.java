package bea.jolt;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A message for the parameter name of a definition. Its own definition is that parameter's, and
 * it holds the occurrences of nested messages by name.
 */
public class JoltMessage {

	private JoltDefinition m_def;
	private Hashtable m_items = new Hashtable();

	public JoltMessage(Definition bd, String name) {
		m_def = ((JoltDefinition) bd).getParam(name).p_def;
	}

	public JoltDefinition getDefinition() {
		return m_def;
	}

	public void addMessage(String name, JoltMessage m) {
		Vector v = (Vector) m_items.get(name);
		putItem(name, v == null ? 0 : v.size(), m);
	}

	public void setMessage(String name, JoltMessage m) {
		putItem(name, 0, m);
	}

	public void setMessageItem(String name, int i, JoltMessage m) {
		putItem(name, i, m);
	}

	/**
	 * The message held at occurrence i of name, or null.
	 */
	public JoltMessage getMessageItem(String name, int i) {
		Vector v = (Vector) m_items.get(name);
		if (v == null || i < 0 || i >= v.size())
			return null;
		return (JoltMessage) v.elementAt(i);
	}

	// Sets occurrence i, or appends it when i is the current count. It stays below the maximum.
	private void putItem(String name, int i, JoltMessage m) {
		Vector v = (Vector) m_items.get(name);
		if (v == null)
			v = new Vector();
		if (i < 0 || i > v.size() || i >= m_def.getParam(name).getMaxOccurrence())
			throw new IllegalMethodException(name);
		if (i == v.size())
			v.addElement(m);
		else
			v.setElementAt(m, i);
		m_items.put(name, v);
	}
}
