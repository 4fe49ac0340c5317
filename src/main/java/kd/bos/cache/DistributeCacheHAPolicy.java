package kd.bos.cache;

/**
 * High-availability wishes a caller passes with a region; kept as given.
 */
public class DistributeCacheHAPolicy {

    private final boolean highAvailable;

    private final boolean standbyEnable;

    public DistributeCacheHAPolicy() {
        this(false, false);
    }

    public DistributeCacheHAPolicy(boolean highAvailable, boolean standbyEnable) {
        this.highAvailable = highAvailable;
        this.standbyEnable = standbyEnable;
    }
}
