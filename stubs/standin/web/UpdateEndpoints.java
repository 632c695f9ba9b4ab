/*
 * Stand-in update check (not part of the app): answers the settings screen's daily check with the
 * latest release of the asked package and vendor from apps.txt beside this file, as
 * <apps><app versionCode=".." versionName=".."/></apps>; an unknown package gets no app element.
 */
package standin.web;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class UpdateEndpoints {

	private UpdateEndpoints() {
	}

	static StandInWebServer.Reply checkUpdate(StandInWebServer.Request request) throws Exception {
		String pkg = request.get("package");
		if (pkg == null || pkg.isEmpty()) {
			return StandInWebServer.Reply.text(400, "text/plain", "package missing");
		}
		String vendor = request.get("vendor");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<apps>");
		File file = new File(System.getProperty("standin.web.apps", "stubs/standin/web/apps.txt"));
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (line.startsWith("#") || f.length < 4 || !f[0].equals(pkg)) continue;
			if (f[1].equals("*") || f[1].equals(vendor == null ? "google" : vendor)) {
				xml.append("<app package=\"").append(f[0]).append("\" versionCode=\"").append(f[2])
					.append("\" versionName=\"").append(f[3]).append("\"/>");
				break;
			}
		}
		return StandInWebServer.Reply.xml(xml.append("</apps>\n").toString());
	}
}
