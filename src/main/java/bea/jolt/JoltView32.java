/*
 * A message for a parameter whose definition has type 7 and a bt property of view32, checked when
 * the object is built. Its add, set and item-set methods accept only another JoltView32 whose
 * definition text matches the parameter's definition. They then hand it to the JoltMessage
 * methods, with trace lines around each call.
 */
package bea.jolt;

public class JoltView32
	extends JoltMessage
{
							// CONSTRUCT
	/**
	 * Create an empty JoltView32 given a buffer definition and a parameter
	 * name.
	 * @param bd <code>Definition</code> containing the message's metadata
	 * definition.
	 * @param name the parameter name of the JoltView32 (not the JoltView32
	 * class name).
	 */
	public JoltView32 (Definition bd, String name)
	{
		super (bd, name);

		// Validate that <name> is a JoltView32.
		JoltParam p = ((JoltDefinition)bd).getParam (name);
		String s = p.p_def.getProperty ("bt");
		if ((p.getType () != 7)  ||  ! s.equalsIgnoreCase ("view32"))
			throw new DefinitionException (name);
		// Field initializers run before this body, so the null initializer below does not undo
		// this assignment.
		itrace = new JoltTrace();
	}

							// Public
        JoltTrace itrace = null;
        /**
         * Throws IllegalMethodException for a non-JoltView32 message or a definition mismatch
         * before anything is added, and the exit trace line is then not written.
         */
        public void addMessage (String name, JoltMessage m)
	{
		itrace.doTrace(this.itrace.tr_atmi, "{ JoltView32.addMessage(name "+name+")");
		if (! (m instanceof JoltView32))
			throw new IllegalMethodException (name);

		JoltParam p = getDefinition ().getParam (name);
		String s = p.p_def.getProperty ("bt");
		if ((p.getType () != 7)
			|| ! s.equalsIgnoreCase ("view32")
			|| ! p.p_def.toString ().equals (m.getDefinition ().toString ()) )
		{
			throw new IllegalMethodException (name);
		}
		super.addMessage (name, m);
		itrace.doTrace(this.itrace.tr_atmi, "} JoltView32.addMessage");
	}

	public void setMessage (String name, JoltMessage m)
	{
		itrace.doTrace(this.itrace.tr_atmi, "{ JoltView32.setMessage(name "+name+")");
		if (! (m instanceof JoltView32))
			throw new IllegalMethodException (name);

		JoltParam p = getDefinition ().getParam (name);
		String s = p.p_def.getProperty ("bt");
		if ((p.getType () != 7)
			|| ! s.equalsIgnoreCase ("view32")
			|| ! p.p_def.toString ().equals (m.getDefinition ().toString ()) )
		{
			throw new IllegalMethodException (name);
		}
		super.setMessage (name, m);
		itrace.doTrace(this.itrace.tr_atmi, "} JoltView32.setMessage");
	}

	public void setMessageItem (String name, int i, JoltMessage m)
	{
		itrace.doTrace(this.itrace.tr_atmi, "{ JoltView32.setMessageItem(name "+name+", itemNo "+i+")");
		if (! (m instanceof JoltView32))
			throw new IllegalMethodException (name);

		JoltParam p = getDefinition ().getParam (name);
		String s = p.p_def.getProperty ("bt");
		// An index greater than the maximum occurrence is rejected; one equal to it passes this
		// check.
		if ((p.getType () != 7)
			|| ! s.equalsIgnoreCase ("view32")
			|| p.getMaxOccurrence () < i
			|| ! p.p_def.toString ().equals (m.getDefinition ().toString ()) )
		{
			throw new IllegalMethodException (name);
		}
		super.setMessageItem (name, i, m);
		itrace.doTrace(this.itrace.tr_atmi, "} JoltView32.setMessageItem");
	}
}
