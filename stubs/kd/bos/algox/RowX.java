// Stand-in for the platform's RowX.
package kd.bos.algox;

public interface RowX {

    Object get(int index);
}
