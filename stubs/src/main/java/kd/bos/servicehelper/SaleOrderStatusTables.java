// Stand-in for the host platform: a saved sale order's rows in the close status tables, and its close values read back from them.
package kd.bos.servicehelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

final class SaleOrderStatusTables {

    private static final String SALE_ORDER = "ocbsoc_saleorder";
    private static final DBRoute ROUTE = new DBRoute("drp");

    private SaleOrderStatusTables() {
    }

    /** Adds the order's header, line and line status rows that are not there yet; the line's combination ids follow each save. */
    static void write(DynamicObject obj) {
        if (!SALE_ORDER.equals(obj.getDynamicObjectType().getName())) {
            return;
        }
        insertIfAbsent("T_OCBSOC_ORDER", "FID", obj.getPkValue(), "FCLOSESTATUS", obj.getString("closestatus"));
        List<Object[]> lineRows = new ArrayList<>();
        for (DynamicObject line : obj.getDynamicObjectCollection("itementry")) {
            lineRows.add(new Object[]{line.getPkValue(), obj.getPkValue(), line.getLong("combinationid"),
                    line.getLong("combineparentid")});
            insertIfAbsent("T_OCBSOC_ORDERENTRY_R", "FENTRYID", line.getPkValue(), "FID", obj.getPkValue(),
                    "FENTRYCLOSESTATUS", line.getString("entryclosestatus"));
        }
        DB.executeBatch(ROUTE, "MERGE INTO T_OCBSOC_ORDERENTRY KEY (FENTRYID) VALUES (?,?,?,?)", lineRows);
    }

    /** Sets the order's close status, closer and time and each line's close status from the rows there are. */
    static DynamicObject read(DynamicObject obj) {
        if (!SALE_ORDER.equals(obj.getDynamicObjectType().getName())) {
            return obj;
        }
        try (Connection c = DB.getConnection();
             PreparedStatement header = c.prepareStatement(
                     "SELECT FCLOSESTATUS, FCLOSERID, FCLOSETIME FROM T_OCBSOC_ORDER WHERE FID = ?");
             PreparedStatement line = c.prepareStatement(
                     "SELECT FENTRYCLOSESTATUS FROM T_OCBSOC_ORDERENTRY_R WHERE FENTRYID = ?")) {
            header.setObject(1, obj.getPkValue());
            try (ResultSet rs = header.executeQuery()) {
                if (rs.next()) {
                    obj.set("closestatus", rs.getString(1));
                    obj.set("closerid", rs.getLong(2));
                    obj.set("closetime", rs.getTimestamp(3));
                }
            }
            for (DynamicObject entry : obj.getDynamicObjectCollection("itementry")) {
                line.setObject(1, entry.getPkValue());
                try (ResultSet rs = line.executeQuery()) {
                    if (rs.next()) {
                        entry.set("entryclosestatus", rs.getString(1));
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return obj;
    }

    /** Inserts the row unless its key, the first column, is there; a blank value leaves its column to the default. */
    private static void insertIfAbsent(String table, Object... columnsAndValues) {
        StringJoiner columns = new StringJoiner(",");
        StringJoiner marks = new StringJoiner(",");
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            if (columnsAndValues[i + 1] != null && !columnsAndValues[i + 1].toString().isBlank()) {
                columns.add((String) columnsAndValues[i]);
                marks.add("?");
                values.add(columnsAndValues[i + 1]);
            }
        }
        values.add(columnsAndValues[1]);
        DB.executeBatch(ROUTE, "INSERT INTO " + table + " (" + columns + ") SELECT " + marks
                + " WHERE NOT EXISTS (SELECT 1 FROM " + table + " WHERE " + columnsAndValues[0] + " = ?)",
                List.<Object[]>of(values.toArray()));
    }
}
