/*
 * Stand-in for the TakePhoto library (com.jph.takephoto), which no reachable registry serves:
 * only the members ChooseThemeActivity calls, written from that caller.
 */
package com.jph.takephoto.model;

/**
 * A picture taken: its original path and, when compressed, the compressed file's path (else
 * the original one).
 */
public class TImage {
    private final String originalPath;
    private String compressPath;

    public TImage(String originalPath) {
        this.originalPath = originalPath;
        this.compressPath = originalPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getCompressPath() {
        return compressPath;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
    }
}
