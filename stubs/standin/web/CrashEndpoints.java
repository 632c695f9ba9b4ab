/*
 * Stand-in endpoint (not part of the app) for the crash report submit address that CrashReporter
 * posts to (CrashConfig.submitUrl): takes the form it posts, keeps each report for the run of the
 * JVM and answers with what it received.
 */
package standin.web;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.web.StandInWebServer.Reply;
import standin.web.StandInWebServer.Request;

public final class CrashEndpoints {

	/** The reports are kept in the system properties, so every class loader sees the same list. */
	private static final String KEY = "standin.web.crashReports";

	private CrashEndpoints() {
	}

	/** POST of a form with package_name, package_version, phone_model, ..., stacktrace. */
	static Reply submit(Request r) {
		// the form body is encoded like a query
		Map<String, String> form = new Request(r.host, r.path, new String(r.body, StandardCharsets.UTF_8), new byte[0], r.client).query;
		List<Map<String, String>> all = reports();
		synchronized (all) {
			all.add(form);
			return Reply.text(200, "text/plain", "report " + all.size() + " for " + form.get("package_name") + " " + form.get("package_version"));
		}
	}

	/** The reports received so far: each the form fields as posted. */
	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> reports() {
		synchronized (System.class) {
			Object list = System.getProperties().get(KEY);
			if (list == null) {
				list = new ArrayList<Map<String, String>>();
				System.getProperties().put(KEY, list);
			}
			return (List<Map<String, String>>) list;
		}
	}
}
