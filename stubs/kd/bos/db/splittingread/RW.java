// Stand-in for the platform's RW; read/write splitting does nothing here.
package kd.bos.db.splittingread;

public class RW {

    public boolean hasExist() {
        return false;
    }

    public RWContext create(RWScenes scene, String name) {
        return new RWContext();
    }
}
