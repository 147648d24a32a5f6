/*
 * Tests JoltTrace, configured through the tuxedo.TMTRACE and tuxedo.JTRACEPATH system properties,
 * by reading back the dated JTrace file it writes into a temporary folder. The tests cover nesting
 * indentation and the ECID prefix. They also cover how a spec picks trace classes, the receiver
 * and a trigger, and how dye and undye filter the lines.
 */
package bea.jolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JoltTraceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// a JoltTrace as the library builds it, under the given TMTRACE spec, writing into folder
	private JoltTrace trace(String spec) {
		// Both properties are set before construction so that the new JoltTrace picks them up.
		System.setProperty("tuxedo.TMTRACE", spec);
		System.setProperty("tuxedo.JTRACEPATH", folder.getRoot().getPath());
		return new JoltTrace();
	}

	private List<String> lines() throws Exception {
		File f = new File(folder.getRoot(), "JTrace." + new SimpleDateFormat("yyyyMMdd").format(new Date()));
		// A spec that writes nothing leaves no file, which reads as no lines.
		return f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<String>();
	}

	// writes one line of each class, in the order atmi, inet, trace
	private void writeEach(JoltTrace t) {
		t.doTrace(t.tr_atmi, "a");
		t.doTrace(t.tr_inet, "i");
		t.doTrace(t.tr_trace, "t");
	}

	private String ends() throws Exception {
		String s = "";
		for (String line : lines())
			s += line.substring(line.indexOf(": ", line.indexOf(':') + 1) - 4) + "|";
		return s;
	}

	@After
	public void clear() {
		System.clearProperty("tuxedo.TMTRACE");
		System.clearProperty("tuxedo.JTRACEPATH");
		// ecidLocal is per thread, so it is cleared to keep E1 out of the next test.
		JoltTrace.ecidLocal.remove();
	}

	@Test
	public void callsAreTracedToTheDailyFile() throws Exception {
		JoltTrace t = trace("atmi:jtrace");
		t.doTrace(t.tr_atmi, "{ Outer");
		// A call inside an open "{" line gets one more space of indent.
		t.doTrace(t.tr_atmi, "{ Inner");
		t.doTrace(t.tr_atmi, "} Inner");
		// The ECID is set only before the last line, so only that line carries the ECID prefix.
		JoltTrace.ecidLocal.set("E1");
		t.doTrace(t.tr_atmi, "} Outer");

		List<String> lines = lines();
		assertEquals(4, lines.size());
		assertTrue(lines.get(0), lines.get(0).matches("\\d{6}\\.[^:]+:atmi:  \\{ Outer"));
		assertTrue(lines.get(1), lines.get(1).endsWith(":atmi:   { Inner"));
		assertTrue(lines.get(2), lines.get(2).endsWith(":atmi:   } Inner"));
		assertTrue(lines.get(3), lines.get(3).endsWith(": ECID <E1>: atmi:  } Outer"));
	}

	@Test
	public void specSelectsClassesReceiverAndTrigger() throws Exception {
		// "-trace" drops the trace class from the ones that are added.
		writeEach(trace("atmi+inet-trace:jtrace"));
		assertEquals("atmi: a|inet: i|", ends());

		// A fresh folder makes ends() see only the next spec's lines.
		folder.delete();
		folder.create();
		writeEach(trace("*:jtrace"));
		assertEquals("atmi: a|inet: i|trac: t|", ends());

		String[] bad = { "atmi+foo:jtrace", "+atmi:jtrace", "atmi:jtrace:bogus" };
		for (int i = 0; i < bad.length; i++) {
			assertEquals(bad[i], -1, new JoltTrace().parse(bad[i]));
			// An invalid spec writes nothing, and neither does the ulog receiver, so the file
			// still holds only the three lines from "*".
			writeEach(trace(bad[i]));
		}
		writeEach(trace("*:ulog"));
		assertEquals("atmi: a|inet: i|trac: t|", ends());
		// a fourth field: no trigger is read, and the spec stands
		writeEach(trace("*:jtrace:dye:x"));
		assertEquals("atmi: a|inet: i|trac: t|atmi: a|inet: i|trac: t|", ends());

		// A trigger written as "/dye" also turns dyeing on.
		assertTrue(trace("atmi:jtrace:/dye").dye());
		assertFalse(trace("atmi:jtrace:sleep").dye());
	}

	@Test
	public void dyeLetsOnlyAtmiPassUntilUndye() throws Exception {
		JoltTrace t = trace("*:jtrace:dye");
		assertTrue(t.dye());
		writeEach(t);
		t.undye();
		t.doTrace(t.tr_inet, "i");
		// dye() writes its own trace line; while dyed only atmi passes, and after undye inet
		// passes again.
		assertEquals("trac:  dye|atmi: a|trac:  undye|inet: i|", ends());

		JoltTrace plain = trace("*:jtrace");
		assertFalse(plain.dye());
		// Without a trigger, the new trace writes inet lines into the same daily file.
		plain.doTrace(plain.tr_inet, "i");
		assertEquals("trac:  dye|atmi: a|trac:  undye|inet: i|inet: i|", ends());
	}
}
