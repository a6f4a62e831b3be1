// Stand-in for the host platform: runs the given SQL on H2 in MSSQLServer mode (URL from -Dkd.db.url).
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class DB {

    private static final String DEFAULT_URL = "jdbc:h2:mem:ocbsoc;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
    private static final AtomicLong IDS = new AtomicLong(100_000_000L);
    private static boolean schemaLoaded;

    private DB() {
    }

    /**
     * The alias is ignored: every id, for any entity, comes from the one counter, so the first id
     * given is 100000001.
     */
    public static long genLongId(String alias) {
        return IDS.incrementAndGet();
    }

    /**
     * The route is ignored and every batch runs on the single H2 database of kd.db.url, unlike the
     * platform, where the route picks the database.
     */
    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                for (int i = 0; i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A connection to the database, its tables made from db/ocbsoc_schema.sql on first use. */
    public static synchronized Connection getConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(System.getProperty("kd.db.url", DEFAULT_URL));
        if (!schemaLoaded) {
            try (InputStream in = DB.class.getResourceAsStream("/db/ocbsoc_schema.sql");
                 Statement statement = connection.createStatement()) {
                for (String ddl : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                    if (!ddl.isBlank()) {
                        statement.execute(ddl);
                    }
                }
            } catch (IOException e) {
                throw new SQLException(e);
            }
            schemaLoaded = true;
        }
        return connection;
    }
}
