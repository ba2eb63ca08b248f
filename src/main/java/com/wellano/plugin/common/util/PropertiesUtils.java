/*
 * Reads a properties file as the class-path copy overlaid by a file of the same name in the
 * working directory. Both copies are read as UTF-8. Merged values are written back only to the
 * working-directory file. Read errors are logged and leave whatever was already loaded, while
 * write errors reach the caller.
 */
package com.wellano.plugin.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置文件读写：工作目录下的同名文件覆盖 JAR 内置的默认值。
 */
public final class PropertiesUtils {
    private static final Logger logger = LoggerFactory.getLogger(PropertiesUtils.class);

    private PropertiesUtils() {
    }

    public static Properties readPropertiesByFileName(String name) {
        Properties properties = new Properties();
        try (InputStream input = PropertiesUtils.class.getClassLoader().getResourceAsStream(name)) {
            if (input != null) {
                // This copy is loaded first, so any key also present in the working-directory file
                // is overwritten by the later load.
                properties.load(new InputStreamReader(input, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            logger.error("读取内置配置失败: {}", name, e);
        }
        // user.dir is the working directory at launch, so starting the program from another folder
        // reads and writes a different file.
        File file = file(name);
        if (file.isFile()) {
            try (InputStream input = new FileInputStream(file)) {
                properties.load(new InputStreamReader(input, StandardCharsets.UTF_8));
            } catch (IOException e) {
                logger.error("读取配置失败: {}", file.getAbsolutePath(), e);
            }
        }
        return properties;
    }

    /**
     * Writes the given values over the current settings into the file of that name in the working
     * directory; keys not given keep their value.
     */
    public static void writePropertiesByFileName(String name, Map<String, String> values) throws IOException {
        // The merge starts from the overlaid read, so built-in defaults are copied into the
        // written file as well.
        Properties properties = readPropertiesByFileName(name);
        properties.putAll(values);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file(name)), StandardCharsets.UTF_8)) {
            // A null comment means only the timestamp comment line that Properties.store adds
            // comes before the entries.
            properties.store(writer, null);
        }
    }

    private static File file(String name) {
        return new File(System.getProperty("user.dir"), name);
    }
}
