// Stand-in for the platform's ConcurrentScene: the maximum of running queries per key.
package kd.bos.limiter.scene;

public class ConcurrentScene {

    private final int maxConcurrency;
    private final boolean singleUserLimit1;

    public ConcurrentScene(int maxConcurrency, boolean singleUserLimit1) {
        this.maxConcurrency = maxConcurrency;
        this.singleUserLimit1 = singleUserLimit1;
    }

    public int getMaxConcurrency() {
        return maxConcurrency;
    }

    public boolean isSingleUserLimit1() {
        return singleUserLimit1;
    }
}
