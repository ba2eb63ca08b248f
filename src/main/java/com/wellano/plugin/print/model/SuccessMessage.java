package com.wellano.plugin.print.model;

/**
 * 成功响应
 */
public class SuccessMessage extends HttpMessage {
}
