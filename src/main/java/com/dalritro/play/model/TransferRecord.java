package com.dalritro.play.model;

/**
 * One sent file, as stored in the record table.
 */
public class TransferRecord {

    public long id;
    public String path;
}
