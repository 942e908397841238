/* Stand-in for the platform's data set row: values by field name or position, converted on the typed reads. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    Object get(int index);

    Object get(String field);

    String getString(String field);

    Integer getInteger(String field);

    Long getLong(int index);

    Long getLong(String field);

    BigDecimal getBigDecimal(String field);

    Boolean getBoolean(String field);

    Date getDate(String field);
}
