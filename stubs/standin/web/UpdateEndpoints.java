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
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<apps>");
		File file = new File("stubs/standin/web/apps.txt");
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (line.startsWith("#") || f.length < 4) continue;
			if (f[0].equals(request.get("package")) && f[1].equals(request.get("vendor"))) {
				xml.append("<app versionCode=\"").append(f[2])
					.append("\" versionName=\"").append(f[3]).append("\"/>");
				break;
			}
		}
		return StandInWebServer.Reply.xml(xml.append("</apps>\n").toString());
	}
}
