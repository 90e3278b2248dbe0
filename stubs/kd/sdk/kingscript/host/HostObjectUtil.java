// Stand-in for the platform's script host; there are no script plugins here, so the object is its own host.
package kd.sdk.kingscript.host;

public class HostObjectUtil {

    public static Object getHostObject(Object proxy) {
        return proxy;
    }
}
