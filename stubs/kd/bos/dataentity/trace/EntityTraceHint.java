// Stand-in for the platform's EntityTraceHint; tracing does nothing here.
package kd.bos.dataentity.trace;

public class EntityTraceHint {

    public static EntityTraceHint getHintDisLinkAPM() {
        return new EntityTraceHint();
    }
}
