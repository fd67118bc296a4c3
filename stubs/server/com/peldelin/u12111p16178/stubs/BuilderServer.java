// Stand-in for the app builder's server, which can't be had here. It serves each project's
// interface XML and the files that the interfaces and widgets name, from a data folder.
package com.peldelin.u12111p16178.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * GET /xml.php?type=android&amp;project=N answers data/projects/N.xml; any other path answers the
 * file under the data folder; anything else is a 404. Requests that come through a proxy carry the
 * whole URL, of which only the path and query count.
 */
public class BuilderServer {
    private final HttpServer server;
    private final File dataFolder;

    public BuilderServer(File dataFolder) throws IOException {
        this.dataFolder = dataFolder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        File file = find(exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery());
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private File find(String path, String query) throws IOException {
        if (path.equals("/xml.php")) {
            String project = null;
            boolean android = false;
            for (String pair : query == null ? new String[0] : query.split("&")) {
                android |= pair.equals("type=android");
                if (pair.startsWith("project=")) {
                    project = pair.substring("project=".length());
                }
            }
            return android && project != null && project.matches("\\d+")
                    ? new File(dataFolder, "projects/" + project + ".xml") : null;
        }
        File file = new File(dataFolder, path).getCanonicalFile();
        return file.toPath().startsWith(dataFolder.toPath()) ? file : null;
    }
}
