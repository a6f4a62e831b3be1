/*
 * Checks two delivery-order helpers: the step after a print preview that stamps print user, date
 * and status onto stored delivery orders, and the filter that picks sale orders open for picking.
 * Tests change the current user and the multiple-picking system parameter. reset runs after each
 * test and puts back user 0 and multiple picking off, so no test sees another's settings.
 */
package kd.occ.ocbsoc.business.helper;

import static kd.occ.ocbsoc.business.Bills.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.util.UserUtil;

class DeliveryOrderHelperTest {

    private static final String SO = "ocbsoc_saleorder";

    @AfterEach
    void reset() {
        UserUtil.setCurrUserId(0L);
        SysParamsUtil.setMultiplePicking(false);
    }

    /**
     * With current user 77, both stored orders get printuserid 77, a print date and printstatus 1.
     * Null and an empty id list are then passed, and the test expects neither to throw.
     */
    @Test
    void previewPrintStampsUserDateAndStatusOnStoredOrders() {
        DynamicObject a = saved("ocbsoc_deliveryorder");
        DynamicObject b = saved("ocbsoc_deliveryorder");
        UserUtil.setCurrUserId(77L);
        DeliveryOrderHelper.afterPreviewPrintProcess(List.of(a.getPkValue(), b.getPkValue()));
        for (DynamicObject bill : List.of(a, b)) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "ocbsoc_deliveryorder");
            assertEquals(77L, stored.getLong("printuserid"));
            assertNotNull(stored.get("printdate"));
            assertEquals("1", stored.getString("printstatus"));
        }
        DeliveryOrderHelper.afterPreviewPrintProcess(null);
        DeliveryOrderHelper.afterPreviewPrintProcess(List.of());
    }

    /**
     * A null trade type gives a bill type with no parameter; otherwise the parameter holds the
     * trade type.
     */
    private static DynamicObject billType(String tradeType) {
        return saved("bos_billtype", "billformid", SO, "parameter",
                tradeType == null ? null : saved("ocbsoc_billtypeparam", "tradetype", tradeType));
    }

    /**
     * Saves a sale order starting at picking status A, bill status C, change status A and close
     * status A. The header pairs are applied afterwards, so they override those defaults. It has
     * one line with the given close status and one plan row with the given joined picking
     * quantity.
     */
    private static long saleOrder(DynamicObject billType, String entryClose, String joined, Object... header) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(SO);
        set(o, "billtypeid", billType, "pickingstatus", "A", "billstatus", "C", "changestatus", "A",
                "closestatus", "A");
        set(o, header);
        DynamicObject line = row(o, "itementry", "entryclosestatus", entryClose);
        row(line, "subentryentity", "sub_joinpickingqty", d(joined));
        SaveServiceHelper.save(new DynamicObject[]{o});
        return pk(o);
    }

    /**
     * Keeps only ids created in this test, so sale orders left by other tests cannot change the
     * comparison.
     */
    private static Set<Long> passing(QFilter filter, Set<Long> mine) {
        Set<Long> ids = new HashSet<>();
        QueryServiceHelper.query(SO, "id", filter.toArray()).forEach(r -> ids.add(r.getLong("id")));
        ids.retainAll(mine);
        return ids;
    }

    /**
     * By default only open (picking B) and noTradeType (picking D, no parameter) pass. Picking C,
     * bill status A or B, change or close status B, a closed line, and trade types E and G are all
     * left out. partlyPicked has 2 already joined and passes only once multiple picking is on.
     */
    @Test
    void pickingFilterPassesOnlyOpenOrdersOfPickableTradeTypes() {
        DynamicObject normal = billType("A");
        long open = saleOrder(normal, "A", "0", "pickingstatus", "B");
        long noTradeType = saleOrder(billType(null), "A", "0", "pickingstatus", "D");
        long partlyPicked = saleOrder(normal, "A", "2");
        Set<Long> mine = new HashSet<>(List.of(open, noTradeType, partlyPicked,
                saleOrder(normal, "A", "0", "pickingstatus", "C"),
                saleOrder(normal, "A", "0", "billstatus", "A"),
                saleOrder(normal, "A", "0", "billstatus", "B"),
                saleOrder(normal, "A", "0", "changestatus", "B"),
                saleOrder(normal, "A", "0", "closestatus", "B"),
                saleOrder(normal, "B", "0"),
                saleOrder(billType("E"), "A", "0"),
                saleOrder(billType("G"), "A", "0")));

        assertEquals(Set.of(open, noTradeType),
                passing(DeliveryOrderHelper.getSaleOrderPickingFilter(), mine));
        SysParamsUtil.setMultiplePicking(true);
        assertEquals(Set.of(open, noTradeType, partlyPicked),
                passing(DeliveryOrderHelper.getSaleOrderPickingFilter(), mine));
    }
}
