/*
 * Stand-in for the licence server (not part of the app): it knows no licence key, so it refuses
 * every key that UnlockLauncher.validate sends, in the JSON form that method reads.
 */
package standin.web;

import standin.web.StandInWebServer.Reply;
import standin.web.StandInWebServer.Request;

final class LicenseEndpoints {

	private LicenseEndpoints() {
	}

	/** GET /unlock?key=... : {"status":"not_found"}. */
	static Reply unlock(Request request) {
		return Reply.text(200, "application/json", "{\"status\":\"not_found\"}");
	}
}
