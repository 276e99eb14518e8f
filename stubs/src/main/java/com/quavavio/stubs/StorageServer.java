// Stand-in for the HTTP range storage: serves the files of one folder on 127.0.0.1, answering
// "Range: bytes=a-b" with 206 and exactly those bytes.
package com.quavavio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StorageServer
        implements AutoCloseable
{
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d+)");

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public StorageServer(File folder)
            throws IOException
    {
        this.folder = folder;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(executor);
        server.start();
    }

    /**
     * The URL of a file in the folder.
     */
    public String url(String fileName)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + fileName;
    }

    private void serve(HttpExchange exchange)
            throws IOException
    {
        File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long start = 0;
        long length = file.length();
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher matcher = RANGE.matcher(range);
            // Only a single bytes=a-b range is accepted; suffix (bytes=-n), open-ended (bytes=a-)
            // and multi-range requests get 416, where a standard HTTP server would serve them.
            if (!matcher.matches() || Long.parseLong(matcher.group(1)) >= file.length()) {
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            start = Long.parseLong(matcher.group(1));
            length = Math.min(Long.parseLong(matcher.group(2)) + 1, file.length()) - start;
            status = 206;
        }
        // The 206 answer carries no Content-Range header, which HTTP range responses include.
        exchange.sendResponseHeaders(status, length);
        try (InputStream in = Files.newInputStream(file.toPath()); OutputStream out = exchange.getResponseBody()) {
            in.skipNBytes(start);
            long left = length;
            byte[] buffer = new byte[8192];
            for (int n; left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0; left -= n) {
                out.write(buffer, 0, n);
            }
        }
    }

    @Override
    public void close()
    {
        server.stop(0);
        executor.shutdownNow();
    }
}
