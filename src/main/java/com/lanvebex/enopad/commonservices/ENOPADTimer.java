package com.lanvebex.enopad.commonservices;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Measures the sections of the web service calls: each call gets an id from
 * {@link #startService(String)}, times its sections with {@link #start(String, String)} and
 * {@link #end(String, String)}, and logs them with {@link #flush(String)}.
 */
public final class ENOPADTimer {

	private static final ENOPADTimer INSTANCE = new ENOPADTimer();

	private final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");

	private final AtomicLong _counter = new AtomicLong();

	/**
	 * The sections of each service id: label to {start, end} in nanoseconds, end -1 until ended.
	 */
	private final Map<String, Map<String, long[]>> _sections = new ConcurrentHashMap<String, Map<String, long[]>>();

	private ENOPADTimer() {
	}

	/**
	 * @return the timer shared by all services
	 */
	public static ENOPADTimer getInstance() {
		return INSTANCE;
	}

	/**
	 * @param name name of the service
	 * @return a new id for one call of the service
	 */
	public String startService(final String name) {
		// The counter is shared by all names, so ids are unique within the timer, as "fetch-7"
		// then "modify-8".
		return name + "-" + _counter.incrementAndGet();
	}

	/**
	 * Starts a section.
	 * @param serviceid id of the call
	 * @param label name of the section
	 */
	public void start(final String serviceid, final String label) {
		// Sections keep the order they were started in. Starting a label again replaces its times,
		// so it restarts with its end back at -1. The map is synchronized because flush locks it
		// to iterate.
		_sections.computeIfAbsent(serviceid, id -> Collections.synchronizedMap(new LinkedHashMap<String, long[]>()))
				.put(label, new long[] {System.nanoTime(), -1});
	}

	/**
	 * Ends a started section.
	 * @param serviceid id of the call
	 * @param label name of the section
	 */
	public void end(final String serviceid, final String label) {
		final Map<String, long[]> sections = _sections.get(serviceid);
		// Ending an unknown id, or a label never started, does nothing.
		final long[] section = (sections == null) ? null : sections.get(label);
		if (section != null) {
			section[1] = System.nanoTime();
		}
	}

	/**
	 * Logs the milliseconds of each ended section of a call, and forgets the call.
	 * @param serviceid id of the call
	 */
	public void flush(final String serviceid) {
		// The call is removed before it is logged, so each id is logged once. A later start with
		// the same id begins an empty map.
		final Map<String, long[]> sections = _sections.remove(serviceid);
		if (sections != null) {
			// Iterating a synchronized map must hold its lock.
			synchronized (sections) {
				for (Map.Entry<String, long[]> section : sections.entrySet()) {
					// Sections never ended, with end -1, are left out. Start 1 000 000 000 and end
					// 1 004 500 000 log 4 ms, since the integer division drops the rest.
					if (section.getValue()[1] >= 0) {
						_log.info(serviceid + " - " + section.getKey() + " : "
								+ (section.getValue()[1] - section.getValue()[0]) / 1000000 + " ms");
					}
				}
			}
		}
	}
}
