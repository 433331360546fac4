/*
 * Stand-in for the app's release server, which cannot be had here: serves a release manifest
 * ({"versionCode", "versionName", "url"}) at the app's release_manifest_url setting, and the
 * release's APK file beside it, over HTTP on this machine's loopback.
 */
package com.pririvia.zsibugay.atlas.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public final class ReleaseServer implements AutoCloseable {
    private final HttpServer server;

    /** Serves release versionCode, whose APK holds apk; the address's host must be this machine. */
    public ReleaseServer(String manifestUrl, int versionCode, byte[] apk) throws IOException {
        URI manifest = URI.create(manifestUrl);
        String apkName = "atlas-" + versionCode + ".apk";
        String apkPath = manifest.resolve(apkName).getPath();
        byte[] json = ("{\"versionCode\":" + versionCode + ",\"versionName\":\"1." + versionCode
                + ".0\",\"url\":\"" + apkName + "\"}").getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(manifest.getHost(), manifest.getPort()), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals(manifest.getPath()) ? json : path.equals(apkPath) ? apk : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
