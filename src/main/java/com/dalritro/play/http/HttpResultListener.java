package com.dalritro.play.http;

/**
 * Told when a result is attached to, detached from or removed from its owner.
 */
public interface HttpResultListener {

    void onAttached(HttpResult httpResult);

    void onDetached(HttpResult httpResult);

    void onRemoved(HttpResult httpResult);
}
