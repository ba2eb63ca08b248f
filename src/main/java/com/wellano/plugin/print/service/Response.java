/*
 * Writes a reply to the client's output stream. Text that already starts with "HTTP/" is sent as
 * is, and anything else is wrapped as a 200 text/html response.
 */
package com.wellano.plugin.print.service;

import com.wellano.plugin.print.model.SuccessMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * HTTP 响应：完整响应原样写出，单独的 HTML 正文按 200 text/html 响应写出。
 */
public class Response {
    private final Request request;
    private final OutputStream output;

    public Response(Request request, OutputStream output) {
        this.request = request;
        this.output = output;
    }

    public void sendMessage(String message) throws IOException {
        String text = message.startsWith("HTTP/") ? message
                : new SuccessMessage().getMessage(200, message, "text/html");
        // The text is encoded as UTF-8, which matches the charset and byte count that HttpMessage
        // declares.
        output.write(text.getBytes(StandardCharsets.UTF_8));
        output.flush();
    }
}
