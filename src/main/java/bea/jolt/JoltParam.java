package bea.jolt;

/**
 * A parameter of a JoltDefinition: its type, how many occurrences it may hold, and its own
 * definition.
 */
public class JoltParam {

	JoltDefinition p_def;
	private int p_type;
	private int p_maxOccurrence;

	JoltParam(int type, int maxOccurrence, JoltDefinition def) {
		p_type = type;
		p_maxOccurrence = maxOccurrence;
		p_def = def;
	}

	public int getType() {
		return p_type;
	}

	public int getMaxOccurrence() {
		return p_maxOccurrence;
	}
}
