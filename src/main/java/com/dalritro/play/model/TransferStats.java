package com.dalritro.play.model;

/**
 * Transfer counters kept in the stats table.
 */
public class TransferStats {

    public int p2pCount;
}
