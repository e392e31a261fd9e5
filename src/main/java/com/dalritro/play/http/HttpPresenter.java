package com.dalritro.play.http;

/**
 * Holds the listener that results are reported to.
 */
public class HttpPresenter {

    protected HttpResultListener listener;

    public HttpPresenter(HttpResultListener listener) {
        this.listener = listener;
    }
}
