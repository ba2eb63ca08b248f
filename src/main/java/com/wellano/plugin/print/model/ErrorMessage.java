package com.wellano.plugin.print.model;

/**
 * 错误响应
 */
public class ErrorMessage extends HttpMessage {
}
