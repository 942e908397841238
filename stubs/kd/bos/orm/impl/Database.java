/*
 * Part of the platform stand-in's data layer (no platform counterpart): the one in-process H2
 * database behind every DBRoute. On first use it runs the classpath scripts schema.sql and
 * schema-mps.sql (tables only raw SQL touches), then creates the tables of every entity found
 * under metadata/ on the classpath (missing tables and columns only). Statements run on the
 * connection of the thread's open TX.requiresNew scope, else on a pooled connection that commits
 * each call. It also notes which entities and tables were written, for the start's output.
 */
package kd.bos.orm.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.RunScript;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public final class Database {

    static final String URL = "jdbc:h2:mem:platform;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;"
        + "CASE_INSENSITIVE_IDENTIFIERS=TRUE;LOCK_TIMEOUT=20000";

    private static final String[] SCRIPTS = {"schema.sql", "schema-mps.sql"};
    private static final Pattern WRITE_SQL = Pattern.compile(
        "^\\s*(?:insert\\s+into|update|delete\\s+from|delete|merge\\s+into)\\s+([\\w.$]+)",
        Pattern.CASE_INSENSITIVE);

    private static final ThreadLocal<Deque<Scope>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ConcurrentLinkedQueue<Connection> IDLE = new ConcurrentLinkedQueue<>();
    private static final Set<String> READY_ENTITIES = ConcurrentHashMap.newKeySet();
    /** Table (lower case) to the entities stored in it (header, entry or side table). */
    private static final Map<String, Set<String>> TABLE_OWNERS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Object>> APP_PARAMS = new ConcurrentHashMap<>();
    private static final Set<String> WRITTEN = Collections.synchronizedSet(new LinkedHashSet<>());
    private static volatile boolean ready;
    private static volatile boolean tracking;
    private static Connection keeper;

    private Database() {
    }

    /** A TX scope on the current thread; a requiresNew scope holds its own connection. */
    public static final class Scope {
        private final String tag;
        private final Connection conn;
        private boolean rollback;

        Scope(String tag, Connection conn) {
            this.tag = tag;
            this.conn = conn;
        }

        public void markRollback() {
            rollback = true;
        }
    }

    /** A piece of work on a connection. */
    public interface Work<T> {
        T run(Connection c) throws SQLException;
    }

    /** Starts the database once: schema scripts, then the tables of all entities on the classpath. */
    public static void init() {
        if (ready) {
            return;
        }
        synchronized (Database.class) {
            if (ready) {
                return;
            }
            try {
                Class.forName("org.h2.Driver");
                keeper = DriverManager.getConnection(URL);
                for (String script : SCRIPTS) {
                    runScript(script);
                }
            } catch (ClassNotFoundException | SQLException | IOException e) {
                throw new IllegalStateException("Cannot start the database: " + e, e);
            }
            ready = true;
            for (String number : metadataNumbers()) {
                ensureTables(EntityMetadataCache.getDataEntityType(number));
            }
        }
    }

    // ---- scopes and connections ------------------------------------------------------------

    public static Scope openScope(String tag, boolean newTransaction) {
        init();
        Connection c = null;
        if (newTransaction) {
            c = borrow();
            try {
                c.setAutoCommit(false);
            } catch (SQLException e) {
                throw fail("begin " + tag, e);
            }
        }
        Scope s = new Scope(tag, c);
        SCOPES.get().push(s);
        return s;
    }

    public static void closeScope(Scope s) {
        Deque<Scope> scopes = SCOPES.get();
        scopes.remove(s);
        if (s.conn == null) {
            return;
        }
        try {
            if (s.rollback) {
                s.conn.rollback();
            } else {
                s.conn.commit();
            }
        } catch (SQLException e) {
            throw fail((s.rollback ? "rollback " : "commit ") + s.tag, e);
        } finally {
            release(s.conn);
        }
    }

    /** Runs work on the scope's connection, else on a pooled one in its own transaction. */
    public static <T> T run(String what, Work<T> work) {
        init();
        Scope top = SCOPES.get().peek();
        if (top != null && top.conn != null) {
            try {
                return work.run(top.conn);
            } catch (SQLException e) {
                throw fail(what, e);
            }
        }
        Connection c = borrow();
        try {
            c.setAutoCommit(false);
            T result = work.run(c);
            c.commit();
            return result;
        } catch (SQLException | RuntimeException e) {
            try {
                c.rollback();
            } catch (SQLException ignored) {
                // the first error is the one reported
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw fail(what, (SQLException) e);
        } finally {
            release(c);
        }
    }

    private static Connection borrow() {
        Connection c = IDLE.poll();
        if (c != null) {
            return c;
        }
        try {
            return DriverManager.getConnection(URL);
        } catch (SQLException e) {
            throw fail("connect", e);
        }
    }

    private static void release(Connection c) {
        try {
            c.setAutoCommit(true);
            IDLE.offer(c);
        } catch (SQLException e) {
            try {
                c.close();
            } catch (SQLException ignored) {
                // dropped
            }
        }
    }

    static RuntimeException fail(String what, SQLException e) {
        return new IllegalStateException("Database error in " + what + ": " + e.getMessage(), e);
    }

    /** Binds values as parameters, 1-based in array order. */
    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, toJdbc(params[i]));
        }
    }

    static Object toJdbc(Object v) {
        v = Values.plain(v);
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    /** A value read from the database as entities and data sets hold it (java.util.Date, plain decimals). */
    public static Object fromJdbc(Object v) {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof java.math.BigDecimal) {
            return Values.normalize((java.math.BigDecimal) v);
        }
        return v;
    }

    // ---- tables ----------------------------------------------------------------------------

    /** Creates the missing tables and columns of an entity (header, entries, side tables). */
    public static void ensureTables(MainEntityType type) {
        init();
        if (READY_ENTITIES.contains(type.getName())) {
            return;
        }
        synchronized (Database.class) {
            if (READY_ENTITIES.contains(type.getName())) {
                return;
            }
            try (Statement st = keeper.createStatement()) {
                createTable(st, type.getName(), type);
            } catch (SQLException e) {
                throw fail("creating the tables of " + type.getName(), e);
            }
            READY_ENTITIES.add(type.getName());
        }
    }

    private static void createTable(Statement st, String owner, EntityType type) throws SQLException {
        String table = type.getAlias();
        TABLE_OWNERS.computeIfAbsent(table.toLowerCase(Locale.ROOT), k -> new LinkedHashSet<>()).add(owner);
        String pk = type.getPrimaryKey().getAlias();
        st.execute("create table if not exists " + table + " (" + pk + " "
            + sqlType(EntityStore.idType(type)) + " not null primary key)");
        if (type.getParentColumn() != null) {
            addColumn(st, table, type.getParentColumn(), sqlType(EntityStore.idType(type.getParent())));
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p == type.getPrimaryKey()) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                createTable(st, owner, (EntityType) ((DynamicCollectionProperty) p).getItemType());
            } else if (p instanceof DynamicComplexProperty) {
                addColumn(st, table, p.getAlias(), sqlType(EntityStore.idType((DynamicComplexProperty) p)));
            } else {
                addColumn(st, table, p.getAlias(), sqlType(p.getPropertyType()));
            }
        }
    }

    private static void addColumn(Statement st, String table, String column, String sqlType) throws SQLException {
        st.execute("alter table " + table + " add column if not exists " + column + " " + sqlType);
    }

    private static String sqlType(Class<?> c) {
        if (c == Integer.class) {
            return "integer";
        } else if (c == Long.class) {
            return "bigint";
        } else if (c == java.math.BigDecimal.class) {
            return "decimal(38,10)";
        } else if (c == Boolean.class) {
            return "boolean";
        } else if (Date.class.isAssignableFrom(c)) {
            return "timestamp";
        }
        return "varchar";
    }

    private static void runScript(String name) throws SQLException, IOException {
        ClassLoader cl = loader();
        try (InputStream in = cl.getResourceAsStream(name)) {
            if (in == null) {
                return;
            }
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                RunScript.execute(keeper, r);
            }
        }
    }

    /** Entity numbers of all metadata/<number>.json files on the classpath, sorted. */
    private static Set<String> metadataNumbers() {
        Set<String> numbers = new TreeSet<>();
        try {
            Enumeration<URL> dirs = loader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(URLDecoder.decode(url.getPath(), "UTF-8")).listFiles();
                    if (files != null) {
                        for (File f : files) {
                            addNumber(numbers, f.getName());
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    URLConnection conn = url.openConnection();
                    try (JarFile jar = ((JarURLConnection) conn).getJarFile()) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            String n = entries.nextElement().getName();
                            if (n.startsWith("metadata/") && n.indexOf('/', 9) < 0) {
                                addNumber(numbers, n.substring(9));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot list the metadata files: " + e, e);
        }
        return numbers;
    }

    private static void addNumber(Set<String> numbers, String fileName) {
        if (fileName.endsWith(".json")) {
            numbers.add(fileName.substring(0, fileName.length() - 5));
        }
    }

    static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : Database.class.getClassLoader();
    }

    /** True when metadata/<number>.json is on the classpath. */
    static boolean hasMetadata(String number) {
        return number != null && loader().getResource("metadata/" + number + ".json") != null;
    }

    // ---- application parameters ------------------------------------------------------------

    /** Sets the parameters of an application (the start, from its data file). */
    public static void setAppParams(String appId, Map<String, Object> params) {
        APP_PARAMS.put(appId, new java.util.HashMap<>(params));
    }

    /** The parameters of an application; empty when none were given. */
    public static Map<String, Object> appParams(String appId) {
        Map<String, Object> p = APP_PARAMS.get(appId);
        return p == null ? Collections.emptyMap() : p;
    }

    // ---- what was written --------------------------------------------------------------------

    /** From now on, writes are noted (the start calls it after loading its data). */
    public static void startTracking() {
        WRITTEN.clear();
        tracking = true;
    }

    /** Entity numbers written, and names of written tables that belong to no entity. */
    public static Set<String> written() {
        synchronized (WRITTEN) {
            return new LinkedHashSet<>(WRITTEN);
        }
    }

    /** Whether name (as returned by written()) is a table rather than an entity. */
    public static boolean isRawTable(String name) {
        return name.startsWith("table:");
    }

    public static void noteEntity(String number) {
        if (tracking) {
            WRITTEN.add(number);
        }
    }

    /** Notes the table a raw INSERT/UPDATE/DELETE/MERGE statement writes. */
    public static void noteSql(String sql) {
        if (!tracking || sql == null) {
            return;
        }
        Matcher m = WRITE_SQL.matcher(sql);
        if (!m.find()) {
            return;
        }
        String table = m.group(1).toLowerCase(Locale.ROOT);
        Set<String> owners = TABLE_OWNERS.get(table);
        if (owners != null) {
            WRITTEN.addAll(owners);
        } else {
            WRITTEN.add("table:" + table);
        }
    }
}
