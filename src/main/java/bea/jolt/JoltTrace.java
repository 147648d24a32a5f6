/*
 * Writes trace lines to a dated file when a TMTRACE-style spec turns them on. The constructor
 * reads the spec from the tuxedo.TMTRACE system property or the TMTRACE environment variable. It
 * passes the spec to parse, which turns it into a category bitmask (filter), a receive flag and a
 * trigger. doTrace checks a message's level against that state, then appends a timestamped,
 * thread-tagged and nest-indented line to a file named by the date. dye narrows the filter to atmi
 * after saving the old one, and undye puts the saved one back.
 */
package bea.jolt;

import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.util.Calendar;
import java.util.Date;

public class JoltTrace
{		
	/**
	 * Set by parse from the third spec field, or by on and off; dye and undye act only when it
	 * holds the dye trigger.
	 */
	private int trigger; /* trigger type */
	/**
	 * Whether the next class name in parse is added to or removed from the filter; each '+' or '-'
	 * switches it.
	 */
	private int state;
	private String spec;
	// For TMTRACE definition
	private int filter = 0;
	/**
	 * Filter saved by dye for undye to restore; it stays 0 until dye runs, so undye without an
	 * earlier dye turns tracing off.
	 */
	private int ofilter = 0;
	/**
	 * doTrace writes only when this is 1, and parse sets it only when the second colon field is
	 * jtrace.
	 */
	private int recv_flag = 0;
	/**
	 * Category bits are 1, 2 and 4, so they combine in one mask, and tr_all is 7.
	 */
	public int tr_atmi = 1;
	public int tr_inet = 2;
	public int tr_trace = 4;
	public int tr_all = tr_atmi | tr_inet | tr_trace;
	
	// Trigger types and add/subtract states used by parse
	private static final int _TMTR_SLEEPTRIG = 1;
	private static final int _TMTR_DYETRIG = 2;
	private static final int _TMTR_UNDYETRIG = 3;
	private static final int _TMTR_ADD = 1;
	private static final int _TMTR_SUBT = 2;
	public String ecid = null;
	private int nest = 0;
	private Calendar calendar;

	/**
	 * Per-thread nesting depth kept across calls, so indentation follows each thread's own enter
	 * and exit lines.
	 */
	private static ThreadLocal<Integer> nestLocal = new ThreadLocal<Integer>();
        /**
         * When the current thread has set a value here, doTrace adds it to each line as ECID
         * <value>.
         */
        public static ThreadLocal<String> ecidLocal = new ThreadLocal<String>();

	/**
	 * Static, so the format error is printed at most once per JVM however many instances fail to
	 * parse.
	 */
	private static int errstat = 0;

	public JoltTrace(){
		// The system property wins over the environment variable; with neither set, parse is not
		// called and filter stays 0, so nothing is traced.
		this.spec = System.getProperty("tuxedo.TMTRACE");
		if( this.spec == null )
			this.spec = System.getenv("TMTRACE");

		if( this.spec != null ){
			if(parse(this.spec) != 0 && errstat == 0){
				System.out.println("Error:The format of TMTRACE is error!");
				errstat = 1;
			}
		}

		calendar=Calendar.getInstance();
	}

	/**
	 * Returns 0 on success, or -1 after zeroing filter on an unknown class or trigger name. The
	 * spec is split on ':'. The first field lists classes joined by '+' or '-', an optional second
	 * field enables writing if it is jtrace, and an optional third names the trigger. Example:
	 * atmi+inet-trace:jtrace:dye adds atmi at the '+' (filter 1) and inet at the '-' (3), then at
	 * the last character removes trace (3 & ~4 = 3), sets recv_flag to 1 and sets the dye trigger.
	 */
	public int parse(String spec){
		String ch_class = null;
		int pos = 0;
		int begin = 0;
		
		// off clears filter and spec; on enables atmi with the dye trigger but leaves recv_flag as
		// it was.
		if(spec == null || spec.equals("off")){
			this.filter = 0;
			this.trigger = _TMTR_UNDYETRIG;
			this.spec = null;
			return 0;
		}
		else if(spec.equals("on")){
			this.filter = tr_atmi;
			this.trigger = _TMTR_DYETRIG;
			return 0;
		}
			
		ch_class = spec.split(":")[0];
		// The first class has no sign before it, so it is added.
		this.state = _TMTR_ADD;
		char[] str = ch_class.toCharArray();
		if(spec.split(":")[0] == null)
			return -1;
		
		// A lone * turns on all three categories at once.
		if(spec.split(":")[0].equals("*")){
			this.filter |= tr_all;
		}
		else{
		while(pos < spec.split(":")[0].length()){
			// A sign ends the current name, which is applied under the sign seen before it; the
			// new sign then sets the state for the next name.
			if(str[pos] == '+' || str[pos] == '-'){
				ch_class = new String(str, begin, pos - begin);
				if(this.state == _TMTR_ADD){
					if(ch_class.equals("atmi")){
						this.filter |= this.tr_atmi;
					}
					else if(ch_class.equals("inet")){
						this.filter |= this.tr_inet;
					}
					else if(ch_class.equals("trace")){
						this.filter |= this.tr_trace;
					}
					else{
						this.filter = 0;
						return -1;
					}
				}
				else if(this.state == _TMTR_SUBT){
					if(ch_class.equals("atmi")){
						this.filter &= ~tr_atmi;
					}
					else if(ch_class.equals("inet")){
						this.filter &= ~tr_inet;
					}
					else if(ch_class.equals("trace")){
						this.filter &= ~tr_trace;
					}
					else{
						this.filter = 0;
						return -1;
					}
				}
				begin = pos + 1;
				if(str[pos] == '+')
					this.state = _TMTR_ADD;
				else if(str[pos] == '-')
					this.state = _TMTR_SUBT;
			}
			else if(pos == (spec.split(":")[0].length() - 1)){
				// At the last character the rest of the name, from begin to the end, is applied
				// the same way, since no sign follows it.
				ch_class = new String(str, begin, pos - begin + 1);
				if(this.state == _TMTR_ADD){
					if(ch_class.equals("atmi")){
						this.filter |= this.tr_atmi;
					}
					else if(ch_class.equals("inet")){
						this.filter |= this.tr_inet;
					}
					else if(ch_class.equals("trace")){
						this.filter |= this.tr_trace;
					}
					else{
						this.filter = 0;
						return -1;
					}
				}
				else if(this.state == _TMTR_SUBT){
					if(ch_class.equals("atmi")){
						this.filter &= ~tr_atmi;
					}
					else if(ch_class.equals("inet")){
						this.filter &= ~tr_inet;
					}
					else if(ch_class.equals("trace")){
						this.filter &= ~tr_trace;
					}
					else{
						this.filter = 0;
						return -1;
					}
				}
			}
			pos ++;
		}
		}
		if(spec.split(":").length >= 2){
			if(spec.split(":")[1].equals("jtrace") )
				this.recv_flag = 1;
		}
		if(spec.split(":").length == 3){
			pos = 0;
			ch_class = spec.split(":")[2];
			str = ch_class.toCharArray();
			// In the slash form, such as /dye, the text after each slash is taken as the trigger
			// name; the plain form uses the whole field.
			if(str[0] == '/'){
				while(pos < str.length){
					if(str[pos] == '/'){
						ch_class = new String(str, pos + 1, str.length - 1 - pos);
						if(ch_class.equals("dye"))
							this.trigger = _TMTR_DYETRIG;
						else if(ch_class.equals("undye"))
							this.trigger = _TMTR_UNDYETRIG;
						else if(ch_class.equals("sleep"))
							this.trigger = _TMTR_SLEEPTRIG;
						else{
							this.filter = 0;
							return -1;
						}
					}
					pos++;
				}
			}
			else{
				ch_class = new String(str, 0, str.length);
				if(ch_class.equals("dye"))
					this.trigger = _TMTR_DYETRIG;
				else if(ch_class.equals("undye"))
					this.trigger = _TMTR_UNDYETRIG;
				else if(ch_class.equals("sleep"))
					this.trigger = _TMTR_SLEEPTRIG;
				else{
					this.filter = 0;
					return -1;
				}
			}
		}
		return 0;
	}

	/**
	 * Writes msg only if recv_flag is 1 and level shares a bit with filter. level must also be
	 * exactly one category: a combined level such as 3 gets no label and nothing is written. The
	 * line is appended to <dir>/JTrace.<year><MM><dd>, with the file opened and closed on each
	 * call. Errors are caught and reported on standard output.
	 */
	public void doTrace(int level,String msg){
		int filterLevel = 0;
		String trclev = null;
		String dir=null;
		String fileName = null;
		String timeStr = null;
		int year;
		int month;
		int day;
		int hours;
		int minutes;
		int seconds;
		String monthStr;
	        String dayStr;
		String hoursStr;
		String minutesStr;
		String secondStr;

		//check the flag and filter
		filterLevel = level & this.filter;
		if(this.recv_flag != 1 || this.filter == 0 || filterLevel == 0)
			return;

		//get the level into trace file
		if(level == tr_atmi)
			trclev = "atmi";
		else if(level == tr_inet)
			trclev = "inet";
		else if(level == tr_trace)
			trclev = "trac";

		//get the current date and time
		calendar.setTime(new Date());
		year = calendar.get(Calendar.YEAR);
		month=calendar.get(Calendar.MONTH)+1;
		day=calendar.get(Calendar.DAY_OF_MONTH);
		hours=calendar.get(Calendar.HOUR_OF_DAY);
		minutes=calendar.get(Calendar.MINUTE);
		seconds=calendar.get(Calendar.SECOND);

		// Pads to two digits, so 9 becomes 09 and the file names and times keep a fixed width.
		monthStr = month < 10 ? "0" + Integer.toString(month):Integer.toString(month);
		dayStr = day < 10 ? "0" + Integer.toString(day):Integer.toString(day);
		hoursStr = hours < 10 ? "0" + Integer.toString(hours):Integer.toString(hours);
                minutesStr = minutes < 10 ? "0" + Integer.toString(minutes): Integer.toString(minutes);
                secondStr = seconds < 10 ? "0" + Integer.toString(seconds):Integer.toString(seconds);

		//get the trace folder
		dir = System.getProperty("tuxedo.JTRACEPATH");
                // The directory is looked up in order: the tuxedo.JTRACEPATH property, then the
                // JTRACEPATH environment variable, then the working directory.
                if(dir == null)
                {
                        dir = System.getenv("JTRACEPATH");
                        if(dir == null)
                                dir = System.getProperty("user.dir");
                }

		fileName = dir + "/" + "JTrace." + Integer.toString(year) + monthStr + dayStr;
		timeStr = hoursStr + minutesStr + secondStr ;

		// get the current thread id
		String str = ManagementFactory.getRuntimeMXBean().getName();
		long id = Thread.currentThread().getId();
 		String pid = null;
 		String name = null;
 		// The runtime name is split at '@': the text before it is logged as pid and the text after
 		// it as name.
 		pid = str.split("@")[0];
 		name = str.split("@")[1];

		//write the msg into trace file
		try{
			if(trclev != null && fileName !=null){
				// Serializes writes that go through this instance.
				synchronized(this){	

					int i;
					// An empty msg throws here, and the catch below reports it as a write error.
					char first = msg.charAt(0);
					Object num = nestLocal.get();

					if(num == null)
						nest = 0;
					else
						nest = ((Integer)num).intValue();

					// A line starting with an opening brace is indented one level deeper before it
					// is written, and a closing brace lowers the depth only after writing. This
					// lines up the { and } lines of one call, with one leading space per level.
					if(first == '{')
						nest ++;

                                        for(i = 0; i < nest; i++)
                                                msg = " " + msg;
					
					Object ecidLast = ecidLocal.get();		
	
					FileWriter file = new FileWriter(fileName,true);
					try{
						if(ecidLast != null)
							file.write(timeStr + "." + name + "." + pid + "." + id + ": " + "ECID <" + ecidLast + ">: " + trclev + ": " + msg + 			"\n");
						else
							file.write( timeStr + "." + name + "." + pid + "." + id + ":" +trclev + ": " + msg + "\n");
					}finally{
						file.close();
					}
					
					if(first == '}')
						nest --;

					// Clamped so an unmatched } never makes the depth negative.
					nest = nest < 0 ? 0 : nest;

					nestLocal.set(new Integer(nest));
				}
			}
		}catch(Exception e){
			System.out.println("Error:cannot write trace information to trace file.");
		}
	}

	/**
	 * With the dye trigger it logs the event, saves the filter and narrows tracing to atmi;
	 * returns whether that happened.
	 */
	public boolean dye(){
		if(this.trigger == _TMTR_DYETRIG){
			doTrace(this.tr_trace, " dye");
			this.ofilter = this.filter;
			this.filter = tr_atmi;
			return true;
		}

		return false;
	}

	/**
	 * Restores the filter saved by dye before logging, so the undye line is judged against the
	 * restored filter.
	 */
	public void undye(){
		if(this.trigger == _TMTR_DYETRIG){
			this.filter = this.ofilter;
			doTrace(this.tr_trace, " undye");
		}
	}
}
