/*
 * Collects ad reports under named reporters and turns each closed report into a metrics event.
 * createReport opens a report under a key, addAttemptedNetwork adds networks tried for it, and
 * finalizeReport closes it and queues one event. flushAllEvents, also run by onStop, hands every
 * queued event to BBBMetrics.logEvent and empties the queues. onCreate drops open reports but
 * keeps queued events. Reporters live in a static map for the whole process and are created on
 * first getReporter.
 */
package com.dradavex.ads;

import android.util.Log;

import com.dradavex.metrics.BBBMetrics;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Ad reports: "ClarkKent" reports on mediation placements, "LoisLane" on house-ad URLs.
// A closed report becomes a pending metrics event until the events are flushed.
public class BBBReporter {
	private static final String LOG_TAG = "BBBReporter";
	private static final String REPORT_EVENT = "ad_report";

	private static final Map<String, BBBReporter> reporters = new HashMap<String, BBBReporter>();
	/**
	 * Read when a report is closed, so a change applies only to reports finalized after it.
	 */
	private static volatile boolean isTestUser = false;

	private final String name;
	private final Map<String, Report> openReports = new HashMap<String, Report>();
	private final List<Map<String, String>> pendingEvents = new ArrayList<Map<String, String>>();

	private static class Report {
		private final String action;
		private final List<String> attemptedNetworks = new ArrayList<String>();

		private Report(String action) {
			this.action = action;
		}
	}

	private BBBReporter(String name) {
		this.name = name;
	}

	public static synchronized BBBReporter getReporter(String name) {
		BBBReporter reporter = reporters.get(name);
		if (reporter == null) {
			reporter = new BBBReporter(name);
			reporters.put(name, reporter);
		}
		return reporter;
	}

	public static void createSuperReport(String action, String placement) {
		getReporter("ClarkKent").createReport(action, placement);
	}

	public static void setIsTestUser(boolean testUser) {
		isTestUser = testUser;
	}

	public synchronized void createReport(String action, String key) {
		Log.d(LOG_TAG, name + " createReport: " + action + " " + key);
		// A second report under the same key replaces the first and drops its attempted networks.
		openReports.put(key, new Report(action));
	}

	public synchronized void addAttemptedNetwork(String key, String network) {
		Report report = openReports.get(key);
		if (report == null) {
			Log.d(LOG_TAG, name + " no open report for: " + key);
			return;
		}
		report.attemptedNetworks.add(network);
	}

	public synchronized void finalizeReport(String key, String network) {
		// Removing closes the report, so a second finalize for the same key only logs and queues
		// nothing.
		Report report = openReports.remove(key);
		if (report == null) {
			Log.d(LOG_TAG, name + " no open report for: " + key);
			return;
		}
		Map<String, String> event = new HashMap<String, String>();
		event.put("reporter", name);
		event.put("action", report.action);
		event.put("key", key);
		// Kept in the order tried as a JSON array string, for example ["AppLovin","FacebookAds"],
		// because the event map holds only strings.
		event.put("attempted_networks", new JSONArray(report.attemptedNetworks).toString());
		// A null network, meaning none filled the request, is stored as an empty string.
		event.put("result_network", network == null ? "" : network);
		event.put("test_user", Boolean.toString(isTestUser));
		pendingEvents.add(event);
	}

	private synchronized void flushEvents() {
		for (Map<String, String> event : pendingEvents) {
			BBBMetrics.logEvent(REPORT_EVENT, event);
		}
		pendingEvents.clear();
	}

	public static synchronized void flushAllEvents() {
		Log.d(LOG_TAG, "flushAllEvents");
		for (BBBReporter reporter : reporters.values()) {
			reporter.flushEvents();
		}
	}

	/**
	 * Takes the class lock and then each reporter's lock, the same order flushAllEvents uses, so
	 * the two cannot deadlock against each other.
	 */
	public static synchronized void onCreate() {
		for (BBBReporter reporter : reporters.values()) {
			synchronized (reporter) {
				reporter.openReports.clear();
			}
		}
	}

	public static void onStop() {
		flushAllEvents();
	}
}
