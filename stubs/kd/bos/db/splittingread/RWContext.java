// Stand-in for the platform's RWContext; read/write splitting does nothing here.
package kd.bos.db.splittingread;

public class RWContext implements AutoCloseable {

    @Override
    public void close() {
    }
}
