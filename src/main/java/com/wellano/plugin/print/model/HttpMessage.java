/*
 * Builds a complete HTTP/1.1 response as one string. The reason phrase is OK for 200, Not Found
 * for 404, and Error for every other status.
 */
package com.wellano.plugin.print.model;

import java.nio.charset.StandardCharsets;

/**
 * 完整的 HTTP 响应文本：状态行、UTF-8 的 Content-Type、按字节计的 Content-Length、Connection: close 与正文。
 */
public abstract class HttpMessage {

    public String getMessage(int status, String body, String contentType) {
        String reason = status == 200 ? "OK" : status == 404 ? "Not Found" : "Error";
        // Content-Length counts UTF-8 bytes, not characters, so "打印" counts as 6.
        return "HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: " + contentType + ";charset=UTF-8\r\n"
                + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n"
                + "Connection: close\r\n"
                + "\r\n"
                + body;
    }
}
