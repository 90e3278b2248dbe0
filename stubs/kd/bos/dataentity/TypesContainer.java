// Stand-in for the platform's TypesContainer: loads a class by name.
package kd.bos.dataentity;

import kd.bos.exception.KDException;

public class TypesContainer {

    public static Class<?> getOrRegister(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new KDException("class not found: " + className);
        }
    }
}
