package stubs;

// Stands in for the web server that the echo canceller library (mediaench) is downloaded from
// (PhoneCore's codeBase or defaultServer): HTTP on 127.0.0.1, GET /.../NAME answers the file NAME
// of its folder, 404 when the folder has no such file.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class LibraryServerStub {
    final HttpServer server;
    final File folder;

    public LibraryServerStub(int port, String folder) throws Exception {
        this.folder = new File(folder);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    void serve(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        File f = new File(folder, path.substring(path.lastIndexOf('/') + 1));
        if (!f.isFile()) {
            ex.sendResponseHeaders(404, -1);
        } else {
            byte[] b = Files.readAllBytes(f.toPath());
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
        }
        ex.close();
    }

    /** Args: port, folder. */
    public static void main(String[] args) throws Exception {
        new LibraryServerStub(Integer.parseInt(args[0]), args[1]);
    }
}
