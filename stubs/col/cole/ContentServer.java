package col.cole;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

/**
 * Stand-in for the internet hosts that the app's shipped URLs name (placeholders on example.com):
 * an HTTP server on 127.0.0.1 at a free port that answers a proxy request for http://HOST/PATH
 * with the file stubs/content/HOST/PATH, or 404 when there is none. useAsProxy() points the JVM's
 * http.proxyHost and http.proxyPort at it.
 */
public final class ContentServer implements AutoCloseable {
    private final HttpServer server;

    public ContentServer(final File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            File file = new File(new File(root, String.valueOf(host)), uri.getPath());
            boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
            byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", found ? contentType(file.getName()) : "text/plain");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1);
        switch (extension) {
            case "wav": return "audio/wav";
            case "html": return "text/html";
            case "xml": return "application/atom+xml";
            default: return "application/octet-stream";
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(getPort()));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
