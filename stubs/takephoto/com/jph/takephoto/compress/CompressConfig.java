/*
 * Stand-in for the TakePhoto library (com.jph.takephoto), which no reachable registry serves:
 * only the members ChooseThemeActivity calls, written from that caller.
 */
package com.jph.takephoto.compress;

/**
 * How the picked picture is compressed: JPEG quality, and whether the raw file stays.
 */
public class CompressConfig {
    private int quality = 90;
    private boolean enableReserveRaw = true;

    public int getQuality() {
        return quality;
    }

    public boolean isEnableReserveRaw() {
        return enableReserveRaw;
    }

    public static class Builder {
        private final CompressConfig config = new CompressConfig();

        public Builder enableReserveRaw(boolean enableReserveRaw) {
            config.enableReserveRaw = enableReserveRaw;
            return this;
        }

        public CompressConfig create() {
            return config;
        }
    }
}
