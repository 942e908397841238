/*
 * Stand-in for the platform's DB: SQL on a route, run for real on the stand-in's one in-process H2
 * database, with values bound as parameters. Statements run inside the thread's TX.requiresNew
 * scope if one is open, else each call commits by itself. Result column names are lower case.
 */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.id.ID;
import kd.bos.orm.impl.Database;
import kd.bos.xdb.QueryTimeout;

/**
 * Runs each statement through Database.run on a single in-process H2 database, binding values as
 * parameters. In this stub the DBRoute argument of every method is ignored, unlike the platform,
 * where the route chooses which database the statement goes to.
 */
public class DB {

    /** Runs one statement; returns the number of rows it changed. */
    public static int execute(DBRoute route, String sql, Object[] params) {
        return Database.run(sql, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                Database.bind(ps, params);
                int n = ps.executeUpdate();
                Database.noteSql(sql);
                return n;
            }
        });
    }

    /** Runs one statement once per parameter row. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        if (params == null || params.isEmpty()) {
            return new int[0];
        }
        return Database.run(sql, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] row : params) {
                    Database.bind(ps, row);
                    ps.addBatch();
                }
                int[] n = ps.executeBatch();
                Database.noteSql(sql);
                return n;
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Database.run(sql, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                Database.bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                } catch (RuntimeException | java.sql.SQLException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IllegalStateException("Result handler failed for: " + sql, e);
                }
            }
        });
    }

    /** The rows of a query, read into memory. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Database.run(sql, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                Database.bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    int n = md.getColumnCount();
                    String[] names = new String[n];
                    DataType[] types = new DataType[n];
                    for (int i = 0; i < n; i++) {
                        names[i] = md.getColumnLabel(i + 1).toLowerCase();
                        types[i] = dataType(md.getColumnType(i + 1));
                    }
                    List<Object[]> rows = new ArrayList<>();
                    while (rs.next()) {
                        Object[] row = new Object[n];
                        for (int i = 0; i < n; i++) {
                            row[i] = Database.fromJdbc(rs.getObject(i + 1));
                        }
                        rows.add(row);
                    }
                    return new MemoryDataSet(new RowMeta(names, types), rows);
                }
            }
        });
    }

    /** A new id for a row of the table. */
    public static long genLongId(String tableName) {
        return ID.genLongId();
    }

    public static QueryTimeout timeout(int seconds) {
        return new QueryTimeout();
    }

    private static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.BIGINT:
                return DataType.LongType;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return DataType.BigDecimalType;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.DoubleType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIME:
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }
}
