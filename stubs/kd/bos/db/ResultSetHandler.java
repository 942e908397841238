/* Stand-in for the platform's ResultSetHandler: turns the ResultSet of DB.query into a value. */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
