// Stand-in for the platform's PrivacyCenterUtils; no privacy rules are configured here.
package kd.bos.dataentity.privacy;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class PrivacyCenterUtils {

    public static boolean isDesensitizeField(DynamicProperty prop, String lang, String scene, Object option) {
        return false;
    }

    public static boolean isEncryptField(DynamicProperty prop) {
        return false;
    }
}
