/*
 * Part of the game-center server stand-in (see GameCenterServer): a chain of resource versions,
 * each with a zip of web pages that the server builds from its own small files.
 */
package com.talvetro.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class ResourceApi {

    public static final String BASE = "1.0.0";

    /** The versions from BASE to the newest, in order. */
    static final List<String> sChain = new ArrayList<String>();

    /** When set, a zip download is answered with an error page instead of the zip. */
    public static volatile boolean notZip;

    static {
        ahead(0);
    }

    /** Makes the server n versions ahead of BASE: "1.0.1" ... "1.0.n". */
    public static synchronized void ahead(int n) {
        sChain.clear();
        for (int i = 0; i <= n; i++) {
            sChain.add("1.0." + i);
        }
    }

    static synchronized int indexOf(String version) {
        return sChain.indexOf(version);
    }

    /** The version after the one at index at, or null at the newest. */
    static synchronized String after(int at) {
        return at + 1 < sChain.size() ? sChain.get(at + 1) : null;
    }

    static void install(final GameCenterServer server) {
        server.route("version/checkresource", call -> {
            String sent = call.param("version");
            int at = indexOf(sent);
            if (at < 0) {
                call.error(400, "unknown version " + sent);
                return;
            }
            JSONObject answer = new JSONObject().put("is_force", false);
            String next = after(at);
            if (next == null) {
                answer.put("is_latest", true);
            } else {
                answer.put("is_latest", false).put("next_version", next)
                        .put("url", server.baseUrl() + "res/skynet-" + next + ".zip");
            }
            call.json(answer);
        });
        server.route("res/", call -> {
            String name = call.path.substring("res/".length());
            String version = name.replaceFirst("^skynet-(.*)\\.zip$", "$1");
            if (version.equals(name) || indexOf(version) <= 0) {
                call.error(404, "no such resource " + name);
                return;
            }
            if (notZip) {
                call.reply(200, "<html><body>busy</body></html>");
            } else {
                call.reply(200, zip(version), "application/zip");
            }
        });
    }

    /** The pages of a version: the entrance, which names the version, and a page of its own. */
    static byte[] zip(String version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        put(zip, "skynet/index.html", "<html><body>skynet " + version + "</body></html>");
        put(zip, "skynet/" + version + ".html", "<html><body>new in " + version + "</body></html>");
        zip.close();
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes("utf-8"));
        zip.closeEntry();
    }
}
