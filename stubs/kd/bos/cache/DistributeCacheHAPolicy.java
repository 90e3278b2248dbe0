// Stand-in for the platform's DistributeCacheHAPolicy; the in-memory cache has no HA.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy() {
    }

    public DistributeCacheHAPolicy(boolean sync, boolean persist) {
    }
}
