// Stand-in for the platform's ConcurrencyLimiter: counts running queries per scene and key.
package kd.bos.limiter.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.limiter.exception.AcquireFailedException;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;

public class ConcurrencyLimiter implements AutoCloseable {

    private static final Map<String, Integer> RUNNING = new HashMap<>();

    private final String runningKey;
    private final String concurrentID = UUID.randomUUID().toString();

    private ConcurrencyLimiter(String runningKey) {
        this.runningKey = runningKey;
    }

    // 未注册的场景不限流
    public static ConcurrencyLimiter acquire(String sceneCode, String key) {
        ConcurrentScene scene = ConcurrentSceneManager.getScene(sceneCode);
        if (scene == null) {
            return new ConcurrencyLimiter(null);
        }
        String runningKey = sceneCode + "." + key;
        synchronized (RUNNING) {
            int running = RUNNING.getOrDefault(runningKey, 0);
            if (running >= scene.getMaxConcurrency()) {
                throw new AcquireFailedException(sceneCode + " exceed max concurrency: " + scene.getMaxConcurrency());
            }
            RUNNING.put(runningKey, running + 1);
        }
        return new ConcurrencyLimiter(runningKey);
    }

    public boolean getNoLimit() {
        return runningKey == null;
    }

    public String getConcurrentID() {
        return concurrentID;
    }

    @Override
    public void close() {
        if (runningKey != null) {
            synchronized (RUNNING) {
                RUNNING.merge(runningKey, -1, Integer::sum);
            }
        }
    }
}
