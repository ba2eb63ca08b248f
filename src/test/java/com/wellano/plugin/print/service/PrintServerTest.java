/*
 * Runs the print server on its fixed port in a daemon thread and serves a two-page PDF from a
 * local JDK HttpServer. The tests check the HTTP endpoints and the direct print call by watching
 * for PDF files in the user's PDF folder. Each printing test first records the folder with jobs,
 * then waits in printedPage for a new file with the expected page count and reads its first page's
 * media box to check the paper size. start writes the config all tests share: a 60 by 40 mm label
 * with 2 mm margins and the printer name null.
 */
package com.wellano.plugin.print.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.wellano.plugin.TestSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.print.PrintServiceLookup;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Against the printer stand-in: its jobs land as PDF files in ~/PDF. */
class PrintServerTest {
    private static final File OUTPUT = new File(System.getProperty("user.home"), "PDF");
    private static final String BASE = "http://127.0.0.1:" + ServerThread.PORT;
    private static String labelUrl;
    private static byte[] label;

    @BeforeAll
    static void start() throws Exception {
        // The printer name is the literal text null, and the 60 by 40 mm paper is the size
        // printsDownloadedPdfOnConfiguredPaper expects.
        TestSupport.write("config.properties", "print.n=null\nprint.w=60\nprint.h=40\nprint.l=2\nprint.r=2\nprint.t=2\nprint.b=2\n");
        // The label is built once in memory from two blank default-size pages, so every print job
        // here is expected to come out with two pages.
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            document.addPage(new PDPage());
            document.addPage(new PDPage());
            document.save(bytes);
            label = bytes.toByteArray();
        }
        // Port 0 lets the operating system choose a port, and every request on /label.pdf gets the
        // same bytes whatever its query string.
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/label.pdf", exchange -> {
            exchange.sendResponseHeaders(200, label.length);
            exchange.getResponseBody().write(label);
            exchange.close();
        });
        files.start();
        labelUrl = "http://127.0.0.1:" + files.getAddress().getPort() + "/label.pdf";
        // As a daemon, the server thread does not keep the test JVM alive after the tests end.
        Thread server = new Thread(new ServerThread(null), "print-server");
        server.setDaemon(true);
        server.start();
        // Any HTTP answer, even a 404, shows the server accepts connections; only an exception
        // counts as not ready.
        TestSupport.waitUntil("the print server", 10, () -> {
            try {
                TestSupport.get(BASE + "/nothing");
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void printsDownloadedPdfOnConfiguredPaper() throws Exception {
        Set<String> before = jobs();
        // The whole label URL, query included, is percent-encoded, so copy=1&x=y travels inside
        // the url parameter instead of becoming parameters of /print.
        HttpResponse<String> response = TestSupport.get(BASE + "/print?url="
                + URLEncoder.encode(labelUrl + "?copy=1&x=y", StandardCharsets.UTF_8));
        assertEquals(200, response.statusCode());
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        assertTrue(response.body().contains("Print Success!"));
        PDRectangle page = printedPage(before, 2);
        // 60 x 40 mm
        assertEquals(170.1, page.getWidth(), 1.0);
        assertEquals(113.4, page.getHeight(), 1.0);
    }

    @Test
    void printCallUsesNamedPrinterAtGivenSize() throws Exception {
        Set<String> before = jobs();
        String printer = PrintServiceLookup.lookupDefaultPrintService().getName();
        // An explicit size of 50 by 30 mm gives about 141.7 by 85.0 points on the printed page.
        assertTrue(new PrintServer().print(new ByteArrayInputStream(label), printer, "job", true, 50f, 30f));
        PDRectangle page = printedPage(before, 2);
        assertEquals(141.7, page.getWidth(), 1.0);
        assertEquals(85.0, page.getHeight(), 1.0);
        // A null stream makes print return false instead of throwing.
        assertFalse(new PrintServer().print(null, printer, "job", true, 50f, 30f));
        // A printer that is not installed gives way to the default one, still at the given size.
        before = jobs();
        // before was taken again just above, so the job from the previous call cannot be mistaken
        // for this one.
        assertTrue(new PrintServer().print(new ByteArrayInputStream(label), "No Such Printer", "job", true, 50f, 30f));
        assertEquals(141.7, printedPage(before, 2).getWidth(), 1.0);
    }

    @Test
    void listsPrintersWithDefaultFirst() throws Exception {
        HttpResponse<String> response = TestSupport.get(BASE + "/printServices");
        assertEquals(200, response.statusCode());
        JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
        assertEquals(0, body.get("code").getAsInt());
        // Code 0 marks success, and the first name in the data array must be the JVM's default
        // print service.
        assertEquals(PrintServiceLookup.lookupDefaultPrintService().getName(),
                body.getAsJsonArray("data").get(0).getAsString());
    }

    @Test
    void answersErrorForMissingOrBrokenPdfAndNotFoundForOtherPaths() throws Exception {
        // A missing url parameter and a url the file server answers with 404 both get the same
        // error text. A path with no handler gets status 404.
        assertTrue(TestSupport.get(BASE + "/print").body().contains("The local print error!"));
        assertTrue(TestSupport.get(BASE + "/print?url=" + labelUrl.replace("label", "missing")).body()
                .contains("The local print error!"));
        HttpResponse<String> other = TestSupport.get(BASE + "/nothing");
        assertEquals(404, other.statusCode());
    }

    private static Set<String> jobs() {
        // File.list returns null while the folder does not exist, which counts as no jobs yet.
        String[] names = OUTPUT.list();
        return new HashSet<>(Arrays.asList(names == null ? new String[0] : names));
    }

    /** The first page of the job that lands after before, once it has the given number of pages. */
    private static PDRectangle printedPage(Set<String> before, int pages) throws Exception {
        // A one-element array lets the lambda hand the media box back, since a lambda may only
        // capture effectively final locals.
        PDRectangle[] page = new PDRectangle[1];
        TestSupport.waitUntil("the printed PDF", 60, () -> {
            for (String name : jobs()) {
                // Only a file absent from the snapshot belongs to this call. A file still being
                // written fails to load and is tried again on the next poll.
                if (!before.contains(name)) {
                    try (PDDocument document = PDDocument.load(new File(OUTPUT, name))) {
                        page[0] = document.getPage(0).getMediaBox();
                        // The box is stored even if the page count does not match yet, but waiting
                        // goes on until a poll sees the expected count.
                        return document.getNumberOfPages() == pages;
                    } catch (Exception stillWriting) {
                        return false;
                    }
                }
            }
            return false;
        });
        return page[0];
    }
}
