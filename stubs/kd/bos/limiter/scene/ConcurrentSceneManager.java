// Stand-in for the platform's ConcurrentSceneManager: the scenes the host registers.
package kd.bos.limiter.scene;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentSceneManager {

    private static final Map<String, ConcurrentScene> SCENES = new ConcurrentHashMap<>();

    public static ConcurrentScene getScene(String sceneCode) {
        return sceneCode == null ? null : SCENES.get(sceneCode);
    }

    public static void register(String sceneCode, ConcurrentScene scene) {
        SCENES.put(sceneCode, scene);
    }
}
