/*
 * Serves three JSON routes on the loopback interface: /certificates lists the keyed certificates,
 * /sign turns a certId and a Base64 hash into a Base64 signature, and /verify checks a hash and
 * signature against a Base64 certificate. Each route is a Route that checks the HTTP method, reads
 * the whole body as UTF-8, hands it to answer and turns the outcome into a status. A BadRequest
 * gives 400, any other exception gives 500, and a wrong method gives 405. Fields are pulled from
 * the body by a regular expression rather than a JSON parser. The server field is set by start and
 * cleared by stop, so the pair can be repeated.
 */
package com.zalnotec.esigner.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalnotec.esigner.cert.CertificateService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The local HTTP API through which other programs use CertificateService. Bytes travel as
 * standard Base64, and every answer is JSON.
 */
public class ApiService {
    private final int port;
    private final CertificateService certService;
    private HttpServer server;

    public ApiService(int port, CertificateService certService) {
        this.port = port;
        this.certService = certService;
    }

    /**
     * Binding happens here, so a port in use reaches the caller as an IOException.
     */
    public void start() throws IOException {
        // Binding to the loopback address keeps the API reachable only from this machine. A
        // backlog of 0 lets the system choose the queue length.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/certificates", new Route("GET") {
            String answer(String body) throws Exception {
                StringBuilder sb = new StringBuilder("[");
                for (CertificateService.CertInfo info : certService.listCertificates()) {
                    // A comma goes before every entry except the first, because a length above 1
                    // means something follows the "[". Two certificates give "[a,b]" and none
                    // gives "[]".
                    if (sb.length() > 1)
                        sb.append(",");
                    sb.append(info.toJson());
                }
                return sb.append("]").toString();
            }
        });
        server.createContext("/sign", new Route("POST") {
            String answer(String body) throws Exception {
                // Both fields are read before signing, so a body without hash answers 400 and
                // never reaches the certificate service.
                String certId = field(body, "certId");
                byte[] hash = base64(body, "hash");
                byte[] signature = certService.signHash(certId, hash);
                // Base64 output holds no quotes or backslashes, so it needs no escaping inside the
                // JSON string.
                return "{\"signature\":\"" + Base64.getEncoder().encodeToString(signature) + "\"}";
            }
        });
        server.createContext("/verify", new Route("POST") {
            String answer(String body) throws Exception {
                byte[] hash = base64(body, "hash");
                byte[] signature = base64(body, "signature");
                byte[] certificate = base64(body, "certificate");
                // The boolean is concatenated as a bare JSON literal, for example {"valid":false}.
                return "{\"valid\":" + certService.verify(hash, signature, certificate) + "}";
            }
        });
        server.start();
    }

    /**
     * The port is free again when this returns, so the API can be started anew on it.
     */
    public void stop() {
        // A service whose start failed has no server to stop.
        if (server != null) {
            // A delay of 0 closes the listener without waiting for exchanges still in progress.
            server.stop(0);
            server = null;
        }
    }

    /**
     * A request the caller got wrong: a missing field or bad Base64. It answers 400, while any
     * other exception answers 500.
     */
    private static class BadRequest extends Exception {
        BadRequest(String message) {
            super(message);
        }
    }

    /**
     * Each route accepts one HTTP method, and a subclass supplies only the answer for a body.
     */
    private abstract static class Route implements HttpHandler {
        private final String method;

        Route(String method) {
            this.method = method;
        }

        abstract String answer(String body) throws Exception;

        public void handle(HttpExchange exchange) throws IOException {
            int status = 200;
            String json;
            try {
                // The comparison is exact and case-sensitive. On a mismatch the body is never
                // read.
                if (method.equals(exchange.getRequestMethod())) {
                    json = answer(readBody(exchange));
                } else {
                    status = 405;
                    json = error("Method not allowed: " + exchange.getRequestMethod());
                }
            } catch (BadRequest e) {
                status = 400;
                json = error(e.getMessage());
            } catch (Exception e) {
                status = 500;
                // Some exceptions carry no message, and error would fail on null, so the
                // exception's own text is used instead.
                json = error(e.getMessage() != null ? e.getMessage() : e.toString());
            }
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // The length is known before sending, so the response is sent with a fixed
            // Content-Length.
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream os = exchange.getResponseBody();
            try {
                os.write(bytes);
            } finally {
                os.close();
            }
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream is = exchange.getRequestBody();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The loop reads until end of stream in 4 KB chunks, so a body of any size is read
            // whole.
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            is.close();
        }
    }

    /**
     * Reads the string value of one field of a flat JSON object.
     */
    private static String field(String body, String name) throws BadRequest {
        // Pattern.quote keeps the name literal. For the name hash and the body {"hash" : "AA=="}
        // the group is AA==. The first match wins, and a value ends at the next double quote
        // without any unescaping.
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        if (!m.find())
            throw new BadRequest("Missing field: " + name);
        return m.group(1);
    }

    private static byte[] base64(String body, String name) throws BadRequest {
        try {
            // A missing field throws BadRequest from field itself. Text the decoder rejects, such
            // as "@@", throws IllegalArgumentException, which becomes a 400 naming the field.
            return Base64.getDecoder().decode(field(body, name));
        } catch (IllegalArgumentException e) {
            throw new BadRequest("Invalid Base64 in field: " + name);
        }
    }

    /**
     * Backslashes and double quotes are escaped, as in CertInfo.toJson.
     */
    private static String error(String message) {
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again. For example, a"b becomes a\"b.
        return "{\"error\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }
}
