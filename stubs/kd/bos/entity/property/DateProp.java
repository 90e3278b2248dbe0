// Stand-in for the platform's DateProp: a date without time.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {

    public DateProp(String name) {
        super(name);
    }
}
