/*
 * Stand-in for the shop's upload page, which can't be had here: a small server on the JDK's
 * com.sun.net.httpserver that takes the library's multipart upload on POST /goods/uploadJson.do,
 * saves the picture under a new name in a folder and answers with the script lines the library
 * reads. A request without a Cookie (no login session) gets a page asking to log in.
 *
 * Run: java stubs/UploadServer.java PORT FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer implements HttpHandler {
    public static final String PATH = "/goods/uploadJson.do";
    private static final Pattern NAME = Pattern.compile(" name=\"([^\"]*)\"");

    private final File folder;

    public UploadServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext(PATH, new UploadServer(folder));
        server.start();
        System.out.println("Upload server on http://localhost:" + server.getAddress().getPort() + PATH + ", saving to " + folder.getAbsolutePath());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // ISO-8859-1 maps each byte to one char and back, so the file part survives as text.
        String body = "\r\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String page;
        if (cookie == null || cookie.isEmpty()) {
            page = "<script>alert('Please log in.');location.href='/login.do';</script>";
        } else {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length());
            Map<String, String> fields = new HashMap<>();
            File saved = null;
            for (String part : body.split(Pattern.quote("\r\n--" + boundary))) {
                int headEnd = part.indexOf("\r\n\r\n");
                if (headEnd < 0) {
                    continue;
                }
                String head = part.substring(0, headEnd);
                String value = part.substring(headEnd + 4);
                Matcher name = NAME.matcher(head);
                if (head.contains("filename=\"")) {
                    saved = File.createTempFile("upload", ".jpg", folder);
                    Files.write(saved.toPath(), value.getBytes(StandardCharsets.ISO_8859_1));
                } else if (name.find()) {
                    fields.put(name.group(1), value);
                }
            }
            String no = fields.get("img_no");
            page = "<script>\n"
                    + "parent.document.reviewForm.imgName" + no + ".value=\"" + saved.getName() + "|" + fields.get("real_file_name") + "\";\n"
                    + "parent.document.reviewForm.imgPath" + no + ".value=\"" + saved.getPath() + "\";\n"
                    + "parent.imageUploaded();\n"
                    + "</script>";
            System.out.println("Saved " + saved + " (" + saved.length() + " bytes) as " + fields.get("real_file_name"));
        }
        byte[] answer = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
