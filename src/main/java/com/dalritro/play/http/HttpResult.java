package com.dalritro.play.http;

/**
 * The result handed to an HttpResultListener.
 */
public class HttpResult {
}
