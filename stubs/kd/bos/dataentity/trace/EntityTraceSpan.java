// Stand-in for the platform's EntityTraceSpan: not realtime, so no tag is recorded.
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {

    public boolean isRealtime() {
        return false;
    }

    public void addLocaleTag(String key, Object value) {
    }

    public void addTag(String key, String value) {
    }

    @Override
    public void close() {
    }
}
