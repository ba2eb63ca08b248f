/*
 * Downloads the PDF to print over HTTP with one shared OkHttp client. The whole body is buffered
 * in memory and returned as a stream.
 */
package com.wellano.plugin.print.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载待打印的 PDF
 */
public final class FileUtils {
    /**
     * Allows 10 s to connect and 60 s between reads; the one client reuses connections across
     * calls.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    private FileUtils() {
    }

    /** The whole body of the url; a blank url, a failed request or an empty body throws. */
    public static InputStream readPdfByUrl(String url) throws IOException {
        if (url == null || url.trim().isEmpty()) {
            throw new IOException("打印地址为空");
        }
        try (Response response = CLIENT.newCall(new Request.Builder().url(url.trim()).build()).execute()) {
            // The body is read fully before the response closes, so the returned stream needs no
            // open connection.
            byte[] body = response.body() == null ? new byte[0] : response.body().bytes();
            // A successful status with zero bytes of body also counts as a failure.
            if (!response.isSuccessful() || body.length == 0) {
                throw new IOException("下载打印文件失败, httpStatus=" + response.code());
            }
            return new ByteArrayInputStream(body);
        }
    }
}
