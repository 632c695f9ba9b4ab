/*
 * Stand-in skin server (not part of the app): answers the skin browser's list, thumbnail and
 * download requests from the folder skins/<type>/ beside this file (clock, weather, battery). Each
 * <code>.zip there is one skin: the entries "<id>/" and "<id>/<id>.txt" first, then its images. The
 * list is built from the zips in the folder; each skin's title, developer, website, email,
 * description, free, featured and downloads come from its <id>.txt, its time from the zip's file
 * time, and its thumbnail is the <id>.png beside the zip.
 */
package standin.web;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class SkinEndpoints {

	private SkinEndpoints() {
	}

	/** The folder of one skin type, or null for a type the server does not know. */
	private static File folder(StandInWebServer.Request request) {
		String type = request.get("type");
		if (!"clock".equals(type) && !"weather".equals(type) && !"battery".equals(type)) {
			return null;
		}
		return new File("stubs/standin/web/skins", type);
	}

	/** A file of the folder; null for a missing one. */
	private static File file(File folder, String name) {
		if (folder == null) {
			return null;
		}
		File file = new File(folder, name);
		return file.isFile() ? file : null;
	}

	/** getskinlist/?type=..&key=..: the skins of that type as fwskins XML. */
	static StandInWebServer.Reply list(StandInWebServer.Request request) throws Exception {
		File folder = folder(request);
		if (folder == null) {
			return StandInWebServer.Reply.notFound("no such type");
		}
		StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='utf-8'?>\n<fwskins version='1'>\n");
		File[] zips = folder.listFiles((dir, name) -> name.endsWith(".zip"));
		Arrays.sort(zips);
		for (File zip : zips) {
			String id = zip.getName().substring(0, zip.getName().length() - 4);
			Properties p = new Properties();
			try (ZipFile zipFile = new ZipFile(zip)) {
				ZipEntry entry = zipFile.getEntry(id + "/" + id + ".txt");
				try (InputStream in = zipFile.getInputStream(entry)) {
					p.load(in);
				}
			}
			xml.append("<skin");
			attribute(xml, "n", p.getProperty("title", id));
			attribute(xml, "f", zip.getName());
			attribute(xml, "p", new File(folder, id + ".png").isFile() ? id + ".png" : "");
			attribute(xml, "t", String.valueOf(zip.lastModified()));
			attribute(xml, "a", p.getProperty("developer", ""));
			attribute(xml, "d", p.getProperty("description", ""));
			attribute(xml, "w", p.getProperty("website", ""));
			attribute(xml, "e", p.getProperty("email", ""));
			attribute(xml, "c", p.getProperty("downloads", "0"));
			attribute(xml, "r", p.getProperty("free", "n"));
			attribute(xml, "i", p.getProperty("featured", "n"));
			xml.append("/>\n");
		}
		return StandInWebServer.Reply.xml(xml.append("</fwskins>\n").toString());
	}

	/** downloadthumbnail/?type=..&thumbnail=..: the thumbnail image. */
	static StandInWebServer.Reply thumbnail(StandInWebServer.Request request) throws Exception {
		File file = file(folder(request), request.get("thumbnail"));
		if (file == null || !file.getName().endsWith(".png")) {
			return StandInWebServer.Reply.notFound("no such thumbnail");
		}
		return new StandInWebServer.Reply(200, "image/png", Files.readAllBytes(file.toPath()));
	}

	/** downloadskin/?type=..&file=..: the skin zip. */
	static StandInWebServer.Reply skin(StandInWebServer.Request request) throws Exception {
		File file = file(folder(request), request.get("file"));
		if (file == null || !file.getName().endsWith(".zip")) {
			return StandInWebServer.Reply.notFound("no such skin");
		}
		return new StandInWebServer.Reply(200, "application/zip", Files.readAllBytes(file.toPath()));
	}

	private static void attribute(StringBuilder xml, String name, String value) {
		xml.append(' ').append(name).append("='").append(value.trim().replace("&", "&amp;").replace("'", "&apos;")
			.replace("<", "&lt;").replace(">", "&gt;")).append('\'');
	}
}
