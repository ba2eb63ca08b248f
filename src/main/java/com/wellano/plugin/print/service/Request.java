/*
 * Parses an HTTP request from a raw stream. It reads the request line, skips the headers up to the
 * blank line, then splits the target into a path and decoded query parameters. The body is never
 * read. Until parse() finds a usable request line, url stays empty and the parameter map stays
 * empty.
 */
package com.wellano.plugin.print.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP 请求：读取请求行与请求头，解析路径和查询参数。
 */
public class Request {
    private final InputStream input;
    private String url = "";
    private Map<String, String> paramMap = new LinkedHashMap<>();

    public Request(InputStream input) {
        this.input = input;
    }

    public void parse() throws IOException {
        // Reading byte by byte means nothing past the headers is consumed from the socket stream.
        String requestLine = readLine();
        // The headers are read up to the blank line and not needed further.
        String header = requestLine;
        // The loop stops at the blank line or at end of stream; a null first line skips it
        // entirely.
        while (header != null && !header.isEmpty()) {
            header = readLine();
        }
        String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
        // A missing or malformed request line returns early, leaving url as "" and no parameters.
        if (parts.length < 2) {
            return;
        }
        String target = parts[1];
        int query = target.indexOf('?');
        // For example, "/print?url=a%20b" gives url "/print" and the query "url=a%20b".
        url = query < 0 ? target : target.substring(0, query);
        paramMap = query < 0 ? new LinkedHashMap<>() : parseQuery(target.substring(query + 1));
    }

    /** URL-decoded parameters of a raw query string; a repeated name keeps its first value. */
    public static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            // URLDecoder turns "+" into a space and throws IllegalArgumentException on a bad "%"
            // escape, which then propagates out of parse().
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            // Pieces such as "&&" or "=x" give an empty name and are dropped; "flag" on its own
            // maps to "".
            if (!name.isEmpty()) {
                params.putIfAbsent(name, value);
            }
        }
        return params;
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int value;
        // CR bytes are dropped and LF ends the line, so both CRLF and bare LF line endings work.
        while ((value = input.read()) >= 0 && value != '\n') {
            if (value != '\r') {
                line.write(value);
            }
        }
        // null is returned only at end of stream with nothing read; a final line without LF is
        // still returned.
        return value < 0 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }
}
