// Stand-in for the OCR service, a cloud OCR API that can't be had here: a JDK HttpServer on
// 127.0.0.1 that runs the task protocol OcrClient speaks (processImage, submitImage,
// submitPattern, processDocument, getTaskStatus, result downloads) for bearer tokens that
// StandInJwtService signed. An image's text is its bytes read as UTF-8; a pattern is a regular
// expression whose matches become a page's text; each poll moves a queued task one status on.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OcrServer implements HttpHandler {

    private static final String API = "/v2/cloud/";
    private static final String RESULTS = "/results/";
    private static final Pattern PART_NAME = Pattern.compile("(?i)content-disposition:[^\r\n]*?\\bname=\"([^\"]*)\"");

    private final HttpServer server;
    private final Map<String, Task> tasks = new HashMap<>();

    private OcrServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the server on 127.0.0.1 and the given port, 0 for a free one.
     */
    public static OcrServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        OcrServer ocr = new OcrServer(server);
        server.createContext("/", ocr);
        server.start();
        return ocr;
    }

    public static void main(String[] args) throws IOException {
        OcrServer ocr = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("OCR stand-in started: ocr.api.base_url=" + ocr.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("Bearer ")
                    || !StandInJwtService.isSigned(authorization.substring("Bearer ".length()))) {
                reply(exchange, 401, "text/plain", "a signed bearer token is required");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(RESULTS)) {
                String[] taskAndFormat = path.substring(RESULTS.length()).split("/");
                byte[] result = task(taskAndFormat[0]).results.get(taskAndFormat[1]);
                if (result == null) {
                    throw new NoSuchElementException("no such result: " + path);
                }
                reply(exchange, 200, "xml".equals(taskAndFormat[1]) ? "application/xml" : "text/plain;charset=UTF-8", result);
                return;
            }
            Map<String, String> fields = new LinkedHashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            readQuery(exchange.getRequestURI().getRawQuery(), fields);
            readMultipart(exchange, fields, files);
            Task task = path.startsWith(API) ? call(path.substring(API.length()), fields, files) : null;
            if (task == null) {
                throw new NoSuchElementException("no such resource: " + path);
            }
            reply(exchange, 200, "application/xml", task.toXml());
        } catch (NoSuchElementException e) {
            reply(exchange, 404, "text/plain", e.getMessage());
        } catch (IllegalArgumentException e) {
            reply(exchange, 400, "text/plain", e.getMessage());
        } finally {
            exchange.close();
        }
    }

    private Task call(String resource, Map<String, String> fields, Map<String, byte[]> files) {
        Task task;
        switch (resource) {
            case "processImage":
                task = newTask();
                task.images.add(required(files, "file"));
                task.pattern = files.get("pattern");
                task.params.putAll(fields);
                task.status = "Queued";
                return task;
            case "submitImage":
                task = fields.containsKey("taskId") ? task(fields.get("taskId")) : newTask();
                task.images.add(required(files, "file"));
                return task;
            case "submitPattern":
                task = task(fields.get("taskId"));
                task.pattern = required(files, "pattern");
                return task;
            case "processDocument":
                task = task(fields.remove("taskId"));
                task.params.putAll(fields);
                task.status = "Queued";
                return task;
            case "getTaskStatus":
                task = task(fields.get("taskId"));
                if ("Queued".equals(task.status)) {
                    task.status = "InProgress";
                } else if ("InProgress".equals(task.status)) {
                    recognize(task);
                }
                return task;
            default:
                return null;
        }
    }

    private Task newTask() {
        Task task = new Task();
        task.id = UUID.randomUUID().toString();
        task.status = "Submitted";
        tasks.put(task.id, task);
        return task;
    }

    private Task task(String id) {
        Task task = id == null ? null : tasks.get(id);
        if (task == null) {
            throw new NoSuchElementException("no such task: " + id);
        }
        return task;
    }

    private static byte[] required(Map<String, byte[]> files, String name) {
        if (files.get(name) == null) {
            throw new IllegalArgumentException("the file part '" + name + "' is missing");
        }
        return files.get(name);
    }

    /**
     * Reads each image as a page of text and makes each requested export format of the pages;
     * a page that can't be read, a bad pattern or an unknown format fails the task.
     */
    private void recognize(Task task) {
        try {
            List<String> pages = new ArrayList<>();
            for (byte[] image : task.images) {
                String text;
                try {
                    text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(image)).toString();
                } catch (CharacterCodingException e) {
                    throw new IllegalArgumentException("image " + (pages.size() + 1) + " holds no readable text");
                }
                pages.add(task.pattern == null ? text : matches(task.pattern, text));
            }
            String[] formats = task.params.getOrDefault("exportFormat", "txt").split(",");
            if (formats.length > 3) {
                throw new IllegalArgumentException("at most 3 export formats are supported");
            }
            for (String format : formats) {
                task.results.put(format, export(format, pages));
                task.resultUrls.add(url() + RESULTS + task.id + "/" + format);
            }
            task.status = "Completed";
        } catch (IllegalArgumentException e) {
            task.status = "ProcessingFailed";
            task.message = e.getMessage();
        }
    }

    private static String matches(byte[] pattern, String text) {
        List<String> found = new ArrayList<>();
        Matcher matcher = Pattern.compile(new String(pattern, StandardCharsets.UTF_8)).matcher(text);
        while (matcher.find()) {
            found.add(matcher.group());
        }
        return String.join("\n", found);
    }

    private static byte[] export(String format, List<String> pages) {
        switch (format) {
            case "txt":
                return String.join("\n", pages).getBytes(StandardCharsets.UTF_8);
            case "xml":
                StringBuilder xml = new StringBuilder("<document>");
                pages.forEach(page -> xml.append("<page>").append(escape(page)).append("</page>"));
                return xml.append("</document>").toString().getBytes(StandardCharsets.UTF_8);
            default:
                throw new IllegalArgumentException("unsupported export format: " + format);
        }
    }

    private static void readQuery(String rawQuery, Map<String, String> fields) {
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Parts with a file name go to files, the others to fields as text.
     */
    private static void readMultipart(HttpExchange exchange, Map<String, String> fields, Map<String, byte[]> files)
            throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int boundaryAt = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (boundaryAt < 0 || !contentType.startsWith("multipart/form-data")) {
            return;
        }
        String boundary = contentType.substring(boundaryAt + "boundary=".length()).split(";")[0].replace("\"", "");
        // ISO-8859-1 maps each byte to one char and back, so binary parts survive the split.
        String body = "\r\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("\r\n--" + boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
            if (name.find()) {
                byte[] content = part.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
                if (part.substring(0, headersEnd).contains("filename=")) {
                    files.put(name.group(1), content);
                } else {
                    fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        reply(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static final class Task {
        String id;
        String status;
        String message;
        byte[] pattern;
        final List<byte[]> images = new ArrayList<>();
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> results = new HashMap<>();
        final List<String> resultUrls = new ArrayList<>();

        String toXml() {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><task id=\"")
                    .append(id).append("\" status=\"").append(status).append('"');
            if (message != null) {
                xml.append(" message=\"").append(escape(message)).append('"');
            }
            for (int i = 0; i < resultUrls.size(); i++) {
                xml.append(" resultUrl").append(i == 0 ? "" : String.valueOf(i + 1)).append("=\"")
                        .append(escape(resultUrls.get(i))).append('"');
            }
            return xml.append("/></response>").toString();
        }
    }
}
