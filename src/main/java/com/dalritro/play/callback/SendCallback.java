package com.dalritro.play.callback;

/**
 * Told when the list of files to send changes.
 */
public interface SendCallback {

    void onItemsChanged();
}
