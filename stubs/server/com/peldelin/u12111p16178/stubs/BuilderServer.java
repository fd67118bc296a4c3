// Stand-in for the app builder's server, which can't be had here. It serves each project's
// interface XML and the files that the interfaces and widgets name, from a data folder, over HTTP
// and, through a CONNECT tunnel, over TLS with the stand-in certificate of stubs/server/harborline.p12.
package com.peldelin.u12111p16178.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * GET /xml.php?type=android&amp;project=N answers data/projects/N.xml; any other path answers the
 * file under the data folder; anything else is a 404. Requests that come through a proxy carry the
 * whole URL, of which only the path and query count. HTTPS requests come through the tunnel port
 * as a proxy's CONNECT and reach the same files.
 */
public class BuilderServer {
    private static final char[] PASSWORD = "harborline".toCharArray();
    private final HttpServer server;
    private final HttpsServer secure;
    private final ServerSocket tunnel;
    private final File dataFolder;

    public BuilderServer(File dataFolder) throws IOException {
        this.dataFolder = dataFolder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
        secure.createContext("/", this::handle);
        secure.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptTunnels);
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public int getTunnelPort() {
        return tunnel.getLocalPort();
    }

    public void stop() {
        server.stop(0);
        secure.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
    }

    /** TLS with the harborline.example certificate, as the server's key and as a client's only trust. */
    public static SSLContext tls() throws IOException {
        try (InputStream in = new FileInputStream("stubs/server/harborline.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagers.init(keys, PASSWORD);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trustManagers.init(keys);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Answers each CONNECT with 200, then joins the connection to the HTTPS server. */
    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                StringBuilder head = new StringBuilder();
                InputStream in = client.getInputStream();
                for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1; ) {
                    head.append((char) b);
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
                Socket target = new Socket(InetAddress.getLoopbackAddress(), secure.getAddress().getPort());
                pipe(in, target.getOutputStream(), target);
                pipe(target.getInputStream(), client.getOutputStream(), client);
            } catch (IOException ignored) {
                // the tunnel port was closed, or one client went away
            }
        }
    }

    private static void pipe(InputStream from, OutputStream to, Socket toSocket) {
        Thread copy = new Thread(() -> {
            try {
                from.transferTo(to);
                toSocket.shutdownOutput();
            } catch (IOException ignored) {
                // either side closed
            }
        });
        copy.setDaemon(true);
        copy.start();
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
