// Stand-in for the platform's DataType; ObjectType where the type is not known.
package kd.bos.algo;

public enum DataType {
    IntegerType, StringType, BigDecimalType, ObjectType
}
