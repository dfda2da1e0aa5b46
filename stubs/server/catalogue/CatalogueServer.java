/*
 * Replacement for the wallpaper catalogue server, which can't be had here. It serves a folder on
 * this machine: each subfolder is a category, the files inside are its wallpapers.
 *
 *   java stubs/server/catalogue/CatalogueServer.java FOLDER PASSWORD [PORT]
 *
 * POST /catalogue with the form fields password and cache answers
 *   {"success":1,"url":"http://localhost:PORT/images/","list":{"category":["file",...],...},"cache":VERSION}
 * where VERSION changes whenever the folder's files change, or {"success":0} when the password
 * differs from PASSWORD or cache already equals VERSION. GET /images/CATEGORY/FILE serves a file.
 */
package catalogue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CatalogueServer {
    public static final int PORT = 8642;
    final File folder;
    final String password;
    final HttpServer server;

    public CatalogueServer(File folder, String password, int port) throws IOException {
        this.folder = folder;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/catalogue", this::catalogue);
        server.createContext("/images/", this::image);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 2 ? Integer.parseInt(args[2]) : PORT;
        new CatalogueServer(new File(args[0]), args[1], port);
        System.out.println("Serving " + args[0] + " at http://localhost:" + port + "/catalogue");
    }

    public void stop() {
        server.stop(0);
    }

    void catalogue(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        StringBuilder list = new StringBuilder("{");
        int version = 1;
        for (File category : sorted(folder.listFiles(File::isDirectory))) {
            list.append(list.length() > 1 ? "," : "").append(quote(category.getName())).append(":[");
            File[] images = sorted(category.listFiles(File::isFile));
            for (int i = 0; i < images.length; i++) {
                list.append(i > 0 ? "," : "").append(quote(images[i].getName()));
                version = 31 * version + (category.getName() + "/" + images[i].getName() + images[i].length() + images[i].lastModified()).hashCode();
            }
            list.append("]");
        }
        list.append("}");
        version = Math.max(1, version & Integer.MAX_VALUE);
        String body = !password.equals(form.get("password")) || String.valueOf(version).equals(form.get("cache"))
                ? "{\"success\":0}"
                : "{\"success\":1,\"url\":\"http://localhost:" + server.getAddress().getPort() + "/images/\",\"list\":" + list + ",\"cache\":" + version + "}";
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    void image(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/images/".length()));
        if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = Files.probeContentType(file.toPath());
        send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }

    static File[] sorted(File[] files) {
        files = files == null ? new File[0] : files;
        Arrays.sort(files);
        return files;
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
