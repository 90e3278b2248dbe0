// Stand-in for the platform's BDSyncThreadContext; base-data sync does nothing here.
package kd.bos.bdsync;

public class BDSyncThreadContext implements AutoCloseable {

    public static BDSyncThreadContext create(String scope) {
        return new BDSyncThreadContext();
    }

    @Override
    public void close() {
    }
}
