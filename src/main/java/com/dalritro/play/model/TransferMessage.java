package com.dalritro.play.model;

import java.io.Serializable;

/**
 * The header written before a file's bytes. Only String and primitive fields, as the receiver's
 * class filter accepts nothing else.
 */
public class TransferMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fileName;
    private long fileLength;

    public TransferMessage(String fileName, long fileLength) {
        this.fileName = fileName;
        this.fileLength = fileLength;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileLength() {
        return fileLength;
    }
}
