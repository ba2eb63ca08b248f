package com.wellano.plugin.print.service;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.wellano.plugin.common.util.PropertiesUtils;
import com.wellano.plugin.common.view.UiLogUtils;
import com.wellano.plugin.print.model.ErrorMessage;
import com.wellano.plugin.print.model.SuccessMessage;
import com.wellano.plugin.print.util.FileUtils;

import java.awt.Graphics;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javafx.scene.control.TextArea;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.PrinterResolution;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.printing.PDFPrintable;
import org.apache.pdfbox.printing.Scaling;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 打印业务类
 */
public class PrintServer implements Printable {
    // 标签打印机按设计dpi光栅化
    private static final float LABEL_RASTER_DPI = 203f;

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * 获取打印机支持尺寸
     */
    private static Map<String, Float[]> allMediaMap = new HashMap<>();

    protected TextArea txtLogging;
    protected Properties properties;

    public PrintServer() {
        properties = PropertiesUtils.readPropertiesByFileName("config.properties");
    }

    public PrintServer(TextArea txtLogging) {
        this.txtLogging = txtLogging;

        properties = PropertiesUtils.readPropertiesByFileName("config.properties");
    }

    public void work(Socket socket) {
        try {
            InputStream input = socket.getInputStream();
            OutputStream output = socket.getOutputStream();
            // data arrangement by the http protocol.
            Request request = new Request(input);
            request.parse();
            logger.info("Url:{}", request.getUrl());

            String message;
            switch (request.getUrl()) {
                case "/print":
                    message = print(request.getParamMap().get("url"), null, null, null);
                    break;
                case "/printServices": {
                    SuccessMessage sm = new SuccessMessage();
                    message = sm.getMessage(200, formatData(getPrintServices()),
                            "application/json");
                    outputLog("print.listReady");
                    break;
                }
                default: {
                    ErrorMessage ems = new ErrorMessage();
                    message = ems.getMessage(404, "<h1>The url is not support!</h1>",
                            "text/html");
                    break;
                }
            }

            // The response is written only after handling finishes; an exception before this is
            // logged and the client gets no reply.
            Response response = new Response(request, output);
            response.sendMessage(message);
        } catch (Exception e) {
            logger.error("Print Server error:", e);
        }
    }

    public List<String> getPrintServices() {
        List<String> list = new ArrayList<>();

        // 设置打印格式，打印PNG图片，该图片即为二进制图片
        PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
        DocFlavor flavor = DocFlavor.BYTE_ARRAY.PNG;
        // 通过flavor和pras，查找系统所有可用打印机
        PrintService[] printService = PrintServiceLookup.lookupPrintServices(flavor, pras);
        for (PrintService aPrintService : printService) {
            list.add(aPrintService.getName());
        }
        PrintService ps = PrintServiceLookup.lookupDefaultPrintService();
        if (null != ps) {
            // The default printer is put first even if it was not in the PNG-capable list; remove
            // drops any earlier entry so it is not listed twice.
            list.remove(ps.getName());
            // 默认打印机放到第一位
            list.add(0, ps.getName());
        }
        return list;
    }

    public String getDefaultPrintServices() {
        PrintService ps = PrintServiceLookup.lookupDefaultPrintService();
        return null != ps ? ps.getName() : null;
    }

    /**
     * 获取需要打印的机器
     *
     * @param printer 打印机名字, 为空时通过properties获取
     * @return PrintService
     */
    public PrintService getUserSetPrinter(String printer) {
        PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
        /*
         * 设置打印格式，打印PNG图片，该图片即为二进制图片
         */
        DocFlavor flavor = DocFlavor.BYTE_ARRAY.PNG;
        // 通过flavor和pras，查找系统所有可用打印机
        PrintService[] printService = PrintServiceLookup.lookupPrintServices(flavor, pras);
        logger.info("printer:{}, printService:{}", printer, printService);

        // A null or empty name falls back to print.n from config.properties.
        printer = (printer == null || printer.length() < 1) ? properties.getProperty("print.n") : printer;

        for (PrintService aPrintService : printService) {
            logger.info("aPrintService:{}", aPrintService.getName());
            // The match is exact and case-sensitive, and only printers that accept PNG byte arrays
            // are searched; no match returns null.
            if (aPrintService.getName().equals(printer)) {
                return aPrintService;
            }
        }

        return null;
    }

    /**
     * 按地址下载PDF并打印
     *
     * @param url 需要打印的PDF地址
     */
    protected String print(String url, String printer, Float paperWidth, Float paperHeight) {
        String message = "<h1>The local print error!</h1>";

        InputStream inputStream = null;
        try {
            inputStream = FileUtils.readPdfByUrl(url);

            // Only a null printer together with a missing size goes to toPrint, which uses the
            // configured sizes. work() passes all nulls, so HTTP /print always takes that path.
            if (null == printer && (null == paperWidth || null == paperHeight)) {
                toPrint(inputStream, null);
            } else {
                toPrintByPrinter(inputStream, printer, paperWidth, paperHeight);
            }
            // The success message is set only after printing returns without throwing; any failure
            // returns the error HTML instead.
            message = "<h1>Print Success!</h1>";
            outputLog("print.success");
        } catch (Exception e) {
            logger.error("Print error:", e);
        } finally {
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return message;
    }

    /**
     * 打印
     *
     * @param inputStream
     * @param printer
     * @param jobName
     * @param isPrintDefault
     * @param paperWidth     传参宽，单位毫米
     * @param paperHeight    传参高，单位毫米
     * @return
     */
    public Boolean print(InputStream inputStream, String printer, String jobName, Boolean isPrintDefault,
                         Float paperWidth, Float paperHeight) {
        boolean isPrintSuccess = false;
        try {
            // A null stream counts as a failed job and is reported before returning false.
            if (null == inputStream) {
                outputLog("print.jobFailed", jobName);
                return false;
            }
            // true routes to toPrintByPrinter with the given sizes; null or false uses toPrint
            // with configured sizes and the named printer.
            if (null != isPrintDefault && isPrintDefault) {
                // 传参打印机打印
                toPrintByPrinter(inputStream, printer, paperWidth, paperHeight);
            } else {
                toPrint(inputStream, printer);
            }
            isPrintSuccess = true;
        } catch (Exception e) {
            logger.error("Print error:", e);
        } finally {
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reporting happens after the finally block, so a failed close never changes the result.
        if (isPrintSuccess) {
            outputLog("print.jobSuccess", jobName);
        } else {
            outputLog("print.jobFailed", jobName);
        }
        return isPrintSuccess;
    }

    /**
     * 打印
     *
     * @param inputStream inputStream
     * @param printer     printer
     * @throws IOException 异常
     */
    private void toPrint(InputStream inputStream, String printer) throws IOException, PrinterException {
        try (PDDocument document = PDDocument.load(inputStream)) {
            double width = 100 * 72 / 25.4d;
            double height = 100 * 72 / 25.4d;
            double left = 0;
            double right = 0;
            double top = 0;
            double bottom = 0;
            String widthStr = properties.getProperty("print.w");
            String heightStr = properties.getProperty("print.h");
            if (null != widthStr && null != heightStr) {
                try {
                    // A value that does not parse keeps the 100 mm default for that axis only; the
                    // other axis is parsed on its own.
                    width = Double.valueOf(widthStr) * 72 / 25.4d;
                } catch (Exception e) {
                }
                try {
                    height = Double.valueOf(heightStr) * 72 / 25.4d;
                } catch (Exception e) {
                }

                String leftStr = properties.getProperty("print.l");
                String rightStr = properties.getProperty("print.r");
                String topStr = properties.getProperty("print.t");
                String bottomStr = properties.getProperty("print.b");
                // Margins are read only when width and height are both configured, and only when
                // all four are non-blank; otherwise every margin stays 0.
                if (StringUtils.isNotBlank(leftStr) && StringUtils.isNotBlank(rightStr)
                        && StringUtils.isNotBlank(topStr) && StringUtils.isNotBlank(bottomStr)) {
                    // 边距同样以毫米保存
                    left = Double.valueOf(leftStr) * 72 / 25.4d;
                    right = Double.valueOf(rightStr) * 72 / 25.4d;
                    top = Double.valueOf(topStr) * 72 / 25.4d;
                    bottom = Double.valueOf(bottomStr) * 72 / 25.4d;
                }
            }

            Paper p = new Paper();
            p.setSize(width, height);
            // 按边距设置可成像区域
            p.setImageableArea(left, top, width - left - right, height - top - bottom);

            PrinterJob job = PrinterJob.getPrinterJob();

            PrintService ps = getUserSetPrinter(printer);

            // 多页标签按设计dpi光栅化; 单页标签保留矢量打印
            int pageCount = document.getNumberOfPages();
            // Only documents with more than one page are rasterised; a single page stays vector,
            // so a one-page PDF never goes through the fixed dpi.
            boolean renderAsImage = pageCount > 1;
            if (renderAsImage) {
                // The driver dpi is looked up here only for the log line; rendering below always
                // uses LABEL_RASTER_DPI.
                logger.info("toPrint start, pages:{}, paper:{}x{}pt, printer:{}, raster:{}dpi, driverReported:{}dpi",
                        pageCount, (int) width, (int) height,
                        null == ps ? printer : ps.getName(), (int) LABEL_RASTER_DPI,
                        (int) resolveRasterDpi(ps));
            } else {
                logger.info("toPrint start, pages:{}, paper:{}x{}pt, printer:{}, raster:vector",
                        pageCount, (int) width, (int) height,
                        null == ps ? printer : ps.getName());
            }

            Book book = buildBook(document, p, renderAsImage, LABEL_RASTER_DPI);

            // With no matching printer the job keeps PrinterJob's own default service.
            if (null != ps) {
                job.setPrintService(ps);
            }

            job.setPageable(book);

            job.print();
            logger.info("toPrint success");
        }
    }

    /**
     * 打印
     *
     * @param inputStream
     * @param printer     printer
     * @param paperWidth  传参宽，单位毫米
     * @param paperHeight 传参高，单位毫米
     * @throws IOException 异常
     */
    private void toPrintByPrinter(InputStream inputStream, String printer, Float paperWidth, Float paperHeight)
            throws IOException, PrinterException {
        try (PDDocument document = PDDocument.load(inputStream)) {
            double width = 100 * 72 / 25.4d;
            double height = 100 * 72 / 25.4d;
            double left = 0;
            double right = 0;
            double top = 0;
            double bottom = 0;

            // 打印机所支持尺寸; 找不到打印机时只用传参尺寸, 由系统默认打印机输出
            PrintService ps = getUserSetPrinter(printer);
            // With no printer found, the sizes come from the arguments and may still be null; the
            // check below then keeps the 100 mm default.
            Float[] widthAndHeight = null == ps ? new Float[]{paperWidth, paperHeight} : getWidthAndHeight(ps);
            Float widthMm = widthAndHeight[0];
            Float heightMm = widthAndHeight[1];

            // 传参优先
            if (null != paperWidth && null != paperHeight) {
                widthMm = paperWidth;
                heightMm = paperHeight;
            }
            if (null != widthMm && null != heightMm) {
                try {
                    width = widthMm * 72.0 / 25.4d;
                } catch (Exception e) {
                }
                try {
                    height = heightMm * 72.0 / 25.4d;
                } catch (Exception e) {
                }
            }

            Paper p = new Paper();
            p.setSize(width, height);
            // 可成像区域填满纸张
            p.setImageableArea(left, top, width - left - right, height - top - bottom);

            // 封装 打印地址，打印格式适配等
            Book book = buildBook(document, p, false);
            PrinterJob job = PrinterJob.getPrinterJob();
            if (null != ps) {
                job.setPrintService(ps);
            }
            job.setPageable(book);

            job.print();
            logger.info("toPrintByPrinter end");
        }
    }

    /**
     * 获取纸张的宽高.
     *
     * @param printer 打印机
     * @return 宽高
     */
    private Float[] getWidthAndHeight(PrintService printer) {
        Media defaultMedia = (Media) printer.getDefaultAttributeValue(Media.class);
        logger.info("allMediaMap:{}, defaultMedia:{}", allMediaMap, defaultMedia);

        // The cache is static and keyed only by media name, so every printer and every instance
        // share one size per name. It only grows, and a hit skips querying the printer's supported
        // media.
        if (null != allMediaMap && defaultMedia != null && allMediaMap.containsKey(defaultMedia.toString())) {
            return allMediaMap.get(defaultMedia.toString());
        }

        Map<String, Float[]> mediaMap = new HashMap<>();
        Media[] supportedMedia = (Media[]) printer.getSupportedAttributeValues(Media.class, null, null);

        if (supportedMedia != null) {
            for (Media media : supportedMedia) {
                // A name without a registered size, such as a driver's "Custom", is skipped.
                if (media instanceof MediaSizeName && MediaSize.getMediaSizeForName((MediaSizeName) media) != null) {
                    MediaSizeName mediaSizeName = (MediaSizeName) media;
                    MediaSize mediaSize = MediaSize.getMediaSizeForName(mediaSizeName);
                    // MediaSize.MM is 1000, so these are millimetres, matching the mm values
                    // callers pass in.
                    float width = mediaSize.getX(1000);
                    float height = mediaSize.getY(1000);
                    mediaMap.put(mediaSizeName.toString(), new Float[]{width, height});
                }
            }
            // 缓存
            allMediaMap.putAll(mediaMap);
        }

        // If the default media has no registered size, 100x150 mm is used.
        return null != defaultMedia && mediaMap.containsKey(defaultMedia.toString()) ? mediaMap.get(defaultMedia.toString()) :
                new Float[]{100f, 150f};
    }

    /**
     * 将打印环境快照写入日志, 覆盖插件/打印机/纸张设置, 便于排障比对
     * Log print environment snapshot, covering plugin/printer/paper settings for troubleshooting
     */
    public void logPrintEnvironment() {
        try {
            logger.info("================ 打印环境 ================");
            logger.info("插件版本: {}", properties.getProperty("print.v"));
            logger.info("本地纸张设置: {}x{}mm, 边距 上{} 下{} 左{} 右{}mm, 预设: {}, 打印机: {}",
                    properties.getProperty("print.w"), properties.getProperty("print.h"),
                    properties.getProperty("print.t"), properties.getProperty("print.b"),
                    properties.getProperty("print.l"), properties.getProperty("print.r"),
                    properties.getProperty("print.paper"), properties.getProperty("print.n"));

            PrintService defaultPrinter = PrintServiceLookup.lookupDefaultPrintService();
            logger.info("系统默认打印机: {}", null == defaultPrinter ? "无" : defaultPrinter.getName());
            logger.info("系统打印机列表: {}", getPrintServices());

            // 配置名找不到时回退到系统默认打印机
            String configured = properties.getProperty("print.n");
            PrintService printer = getUserSetPrinter(configured);
            // getUserSetPrinter already falls back to print.n, so only the system default is left
            // to try here.
            if (null == printer && null != defaultPrinter) {
                logger.warn("找不到配置的打印机[{}]，改用系统默认打印机输出能力信息", configured);
                printer = defaultPrinter;
            }
            if (null == printer) {
                logger.warn("本机没有可用打印机，跳过打印机能力输出");
                return;
            }
            logPrinterCapability(printer);
            logger.info("=========================================");
        } catch (Exception e) {
            // 环境快照只用于排障, 任何异常都不影响正常流程
            logger.warn("logPrintEnvironment fail", e);
        }
    }

    /**
     * 输出打印机能力信息: 分辨率、纸张、PNG支持
     * Output printer capability info: resolution, media and PNG support
     */
    private void logPrinterCapability(PrintService printer) {
        // 多页标签按固定的203dpi光栅化, 与驱动上报的dpi比对
        float reportedDpi = resolveRasterDpi(printer);
        logger.info("打印机[{}] 多页面单栅格化 dpi: {}（固定值），驱动上报: {}dpi",
                printer.getName(), (int) LABEL_RASTER_DPI, (int) reportedDpi);
        // Compared as ints, so 203.0 and 203 count as equal.
        if ((int) reportedDpi != (int) LABEL_RASTER_DPI) {
            logger.warn("打印机[{}] 驱动上报 {}dpi 与栅格化 {}dpi 不一致，驱动会重采样位图",
                    printer.getName(), (int) reportedDpi, (int) LABEL_RASTER_DPI);
        }

        PrinterResolution resolution = (PrinterResolution) printer.getDefaultAttributeValue(PrinterResolution.class);
        if (null != resolution) {
            logger.info("打印机[{}] PrinterResolution 原始值: {}", printer.getName(), resolution);
        } else {
            logger.warn("打印机[{}] 未上报 PrinterResolution，无法比对驱动分辨率", printer.getName());
        }

        Media media = (Media) printer.getDefaultAttributeValue(Media.class);
        logger.info("打印机[{}] 默认纸张: {}", printer.getName(), null == media ? "未上报" : media);

        // 该打印机的默认纸张对应的实际纸张尺寸(mm)
        Float[] paperMm = getWidthAndHeight(printer);
        if (null != paperMm) {
            logger.info("打印机[{}] 默认纸张尺寸: {}x{}mm", printer.getName(),
                    String.format("%.1f", paperMm[0]), String.format("%.1f", paperMm[1]));
        }

        Object supported = printer.getSupportedAttributeValues(Media.class, null, null);
        // The supported value may be null or not an array; both are logged as 0.
        logger.info("打印机[{}] 支持纸张数: {}", printer.getName(), supported instanceof Object[] ? ((Object[]) supported).length : 0);

        logger.info("打印机[{}] 支持 PNG 打印: {}", printer.getName(),
                printer.isDocFlavorSupported(DocFlavor.BYTE_ARRAY.PNG));
    }

    /**
     * 根据PDF首页宽高与纸张尺寸的适配比例选择纸张方向
     */
    protected int resolveOrientation(PDDocument document, double paperWidth, double paperHeight) {
        // A document with no pages is treated as portrait.
        if (null == document || document.getNumberOfPages() < 1) {
            return PageFormat.PORTRAIT;
        }
        return resolveOrientation(getPdfPageSize(document.getPage(0)), paperWidth, paperHeight);
    }

    private int resolveOrientation(double[] pdfSize, double paperWidth, double paperHeight) {
        // A zero size would divide by zero in calculateFitScale, so any non-positive dimension
        // falls back to portrait.
        if (pdfSize[0] <= 0 || pdfSize[1] <= 0 || paperWidth <= 0 || paperHeight <= 0) {
            return PageFormat.PORTRAIT;
        }
        // 竖向适配比例
        double portraitScale = calculateFitScale(pdfSize[0], pdfSize[1], paperWidth, paperHeight);
        // 横向时纸张宽高互换
        double landscapeScale = calculateFitScale(pdfSize[0], pdfSize[1], paperHeight, paperWidth);
        // Landscape wins only on a strictly larger fit scale, so ties stay portrait. Example: a
        // 60x40pt page on 40x60pt paper scores min(40/60, 60/40)=0.667 portrait and min(60/60,
        // 40/40)=1.0 landscape, giving LANDSCAPE.
        return landscapeScale > portraitScale ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT;
    }

    private double[] getPdfPageSize(PDPage page) {
        if (null == page) {
            return new double[] { 0, 0 };
        }

        // The trim box is preferred, then the crop box, then the media box, so a label's trimmed
        // size drives orientation.
        PDRectangle box = page.getTrimBox();
        if (null == box) {
            box = page.getCropBox();
        }
        if (null == box) {
            box = page.getMediaBox();
        }
        if (null == box) {
            return new double[] { 0, 0 };
        }

        double width = box.getWidth();
        double height = box.getHeight();
        int rotation = page.getRotation();
        // Only 90 and 270 swap width and height; 180 and any other value keep the box as is.
        boolean rotated = rotation == 90 || rotation == 270;
        return rotated ? new double[] { height, width } : new double[] { width, height };
    }

    private double calculateFitScale(double sourceWidth, double sourceHeight, double targetWidth, double targetHeight) {
        // The smaller ratio is the uniform scale that fits the whole page on the target; the
        // larger would crop.
        return Math.min(targetWidth / sourceWidth, targetHeight / sourceHeight);
    }

    protected Book buildBook(PDDocument document, Paper paper, boolean renderAsImage) {
        return buildBook(document, paper, renderAsImage, LABEL_RASTER_DPI);
    }

    protected Book buildBook(PDDocument document, Paper paper, boolean renderAsImage, float rasterDpi) {
        Book book = new Book();
        int pageCount = document.getNumberOfPages();
        for (int i = 0; i < pageCount; i++) {
            PageFormat pageFormat = new PageFormat();
            pageFormat.setPaper(paper);

            // 每页按自身宽高选择方向
            double[] pdfSize = getPdfPageSize(document.getPage(i));
            // Orientation is chosen per page, so a document mixing page shapes prints each page
            // its own way.
            pageFormat.setOrientation(resolveOrientation(pdfSize, paper.getWidth(), paper.getHeight()));

            if (renderAsImage) {
                // Book hands each Printable the page's overall index in the book, so a fresh
                // PDFPrintable per entry still renders page i; rasterised output uses rasterDpi
                // whatever the driver reports.
                book.append(new PDFPrintable(document, Scaling.SCALE_TO_FIT, false, rasterDpi), pageFormat, 1);
            } else {
                // 按矢量打印
                book.append(new PDFPrintable(document, Scaling.SCALE_TO_FIT), pageFormat, 1);
            }
        }
        return book;
    }

    /**
     * 读取驱动上报的分辨率dpi, 未上报或读取失败时返回标签设计dpi
     *
     * @param printService 目标打印机
     * @return dpi
     */
    protected float resolveRasterDpi(PrintService printService) {
        if (null == printService) {
            return LABEL_RASTER_DPI;
        }
        try {
            Object value = printService.getDefaultAttributeValue(PrinterResolution.class);
            if (!(value instanceof PrinterResolution)) {
                logger.info("printer has no PrinterResolution, assume {}dpi", LABEL_RASTER_DPI);
                return LABEL_RASTER_DPI;
            }
            // PrinterResolution reports feed and cross-feed separately; toDpi takes the larger,
            // e.g. 203x406 gives 406.
            float dpi = toDpi((PrinterResolution) value);
            logger.info("driver reported dpi resolved, printer:{}, dpi:{}", printService.getName(), dpi);
            return dpi;
        } catch (Exception e) {
            logger.warn("resolveRasterDpi fail, assume {}dpi", LABEL_RASTER_DPI, e);
            return LABEL_RASTER_DPI;
        }
    }

    /**
     * 从驱动上报分辨率提取dpi供日志核对. 取双轴较大值.
     *
     * @param resolution PrinterResolution 属性值
     * @return dpi
     */
    protected float toDpi(PrinterResolution resolution) {
        int feed = resolution.getFeedResolution(PrinterResolution.DPI);
        int cross = resolution.getCrossFeedResolution(PrinterResolution.DPI);
        return Math.max(feed, cross);
    }

    private String formatData(Object object) {
        Map<String, Object> map = new HashMap<>();
        // Wraps the payload as {"code":0,"data":...}.
        map.put("code", 0);
        map.put("data", object);
        return objectToJson(map);
    }

    /**
     * 对象转json返回字符串
     *
     * @param object 对象
     * @return json
     */
    protected String objectToJson(Object object) {
        Gson gson = new Gson();
        return gson.toJson(object);
    }

    /**
     * json转对象
     *
     * @param json json
     * @return 对象
     */
    protected <T> T jsonToObject(String json, Class<T> cls) {
        Gson gson = new Gson();
        return gson.fromJson(json, cls);
    }

    /**
     * 校验是否为Json
     *
     * @param str str
     * @return false/true
     */
    protected boolean isJson(String str) {
        // Null or blank input returns false without parsing.
        if (null != str && str.trim().length() != 0) {
            try {
                JsonParser jsonParser = new JsonParser();
                jsonParser.parse(str);
                return true;
            } catch (JsonParseException e) {
                logger.error("bad json: " + str);
            }
            return false;
        }
        return false;
    }

    /**
     * txtLogging is null when built with the no-arg constructor, and is passed on as is.
     */
    private void outputLog(String key, Object... arguments) {
        UiLogUtils.append(txtLogging, "print", key, arguments);
    }

    /**
     * Returns 0 (PAGE_EXISTS) without drawing; pages are rendered by PDFPrintable in the Book.
     */
    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        // 未使用
        return 0;
    }

    public static void main(String[] args) {
        PrintServer ps = new PrintServer();
        ps.print("https://download.example/product/label/api/file/827/20260528065244/80d6ef90bcd445d1a99ecd50e1aa78f1.pdf", null, 30f, 20f);
    }
}
