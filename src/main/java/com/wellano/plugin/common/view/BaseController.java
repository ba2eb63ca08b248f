/*
 * Base class for view controllers: each subclass gets a logger named after its concrete class and
 * a shortcut to the layered properties read.
 */
package com.wellano.plugin.common.view;

import com.wellano.plugin.common.util.PropertiesUtils;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 界面控制器基类。
 */
public abstract class BaseController {
    /**
     * Using getClass() makes log lines carry the subclass name, for example PrintSetController.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected Properties readPropertiesByFileName(String name) {
        return PropertiesUtils.readPropertiesByFileName(name);
    }
}
