/*
 * WMS stand-in, not the warehouse system: it serves only the video paths that the plug-in calls,
 * with the JDK's own HTTP server. It checks the device code, token and HMAC-SHA256 sign of each
 * request, stores received clips in a folder and answers in the WMS envelope.
 *
 * Run: java stubs/wms/WmsStub.java <domain, e.g. http://127.0.0.1:18080> <device code> <token> [folder]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class WmsStub {
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\":(?:\"([^\"]*)\"|(-?\\d+))");
    private final String code;
    private final String token;
    private final File folder;

    WmsStub(String code, String token, File folder) {
        this.code = code;
        this.token = token;
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        URI domain = URI.create(args[0]);
        File folder = new File(args.length > 3 ? args[3] : "wms-files");
        Files.createDirectories(folder.toPath());
        WmsStub stub = new WmsStub(args[1], args[2], folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(domain.getHost(), domain.getPort()), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("WMS stand-in on " + domain + ", files in " + folder.getAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String answer = authFailure(exchange, path);
        if (answer == null) {
            switch (path) {
                case "/wms/api/package/video/get":
                    answer = check(fields(new String(body, StandardCharsets.UTF_8)));
                    break;
                case "/wms/api/package/video/upload": {
                    Map<String, String> fields = fields(new String(body, StandardCharsets.UTF_8));
                    answer = store(fields.get("fileName"), Base64.getDecoder().decode(fields.get("fileData")));
                    break;
                }
                case "/wms/api/videoUpload":
                    answer = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                    break;
                default:
                    send(exchange, 404, "{\"status\":404,\"message\":\"not found\"}");
                    return;
            }
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " -> " + answer);
        send(exchange, 200, answer);
    }

    /** Legacy code answers for a wrong device code, token or sign; null when all three hold. */
    private String authFailure(HttpExchange exchange, String path) {
        String sentCode = exchange.getRequestHeaders().getFirst("code");
        String sentToken = exchange.getRequestHeaders().getFirst("token");
        String timestamp = exchange.getRequestHeaders().getFirst("timestamp");
        if (!code.equals(sentCode)) {
            return "{\"code\":10030,\"message\":\"设备标识错误\"}";
        }
        if (!token.equals(sentToken)) {
            return "{\"code\":10016,\"message\":\"common.device.token.error\"}";
        }
        String[] values = {"url=" + path, "method=post", "timestamp=" + timestamp, "token=" + token, "code=" + code};
        Arrays.sort(values);
        if (!sign(String.join("&", values)).equals(exchange.getRequestHeaders().getFirst("sign"))) {
            return "{\"code\":10021,\"message\":\"签名错误\"}";
        }
        return null;
    }

    private String check(Map<String, String> fields) {
        return new File(folder, fields.get("fileName") + ".mp4").isFile()
                ? "{\"status\":0,\"message\":\"ok\"}"
                : "{\"status\":1,\"message\":\"文件不存在\"}";
    }

    private String store(String fileName, byte[] data) throws IOException {
        File file = new File(folder, new File(fileName).getName());
        if (file.isFile()) {
            return "{\"status\":10027,\"message\":\"repeat upload\"}";
        }
        Files.write(file.toPath(), data);
        return "{\"status\":0,\"message\":\"ok\"}";
    }

    /** Stores the part named "file" of a multipart/form-data body. */
    private String multipart(String contentType, byte[] body) throws IOException {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            Matcher name = Pattern.compile("name=\"file\"; filename=\"([^\"]+)\"").matcher(part);
            int data = part.indexOf("\r\n\r\n");
            if (name.find() && data >= 0) {
                // The part ends with the line break before the next boundary.
                String content = part.substring(data + 4, part.length() - 2);
                return store(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return "{\"status\":1,\"message\":\"no file\"}";
    }

    private static Map<String, String> fields(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = FIELD.matcher(json);
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        return fields;
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte value : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", value & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
