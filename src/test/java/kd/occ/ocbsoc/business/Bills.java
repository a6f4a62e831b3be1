package kd.occ.ocbsoc.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForBotp;

/** Builds bills and base data through the stand-in's own API. */
public final class Bills {

    /** The default receivable receipt offset and its account, as SaleOrderHelper names them. */
    public static final long RECEIVABLE_OFFSET_ID = 1026781817216422912L;
    public static final long RECEIVABLE_ACCOUNT_ID = 1176015964144286720L;

    public static final DynamicObject CURRENCY = saved("bd_currency", "amtprecision", 2, "priceprecision", 2);
    public static final DynamicObject ORG = saved("bos_org", "name", "org");
    public static final DynamicObject CUSTOMER = saved("bd_customer", "name", "customer");
    public static final DynamicObject CHANNEL = saved("ocdbd_channel", "customer", CUSTOMER);

    private Bills() {
    }

    public static BigDecimal d(String value) {
        return new BigDecimal(value);
    }

    /** Asserts a decimal value by compareTo, so the scale does not matter. */
    public static void amount(String expected, Object actual) {
        assertEquals(0, d(expected).compareTo((BigDecimal) actual), () -> "expected " + expected + " but was " + actual);
    }

    public static long pk(DynamicObject obj) {
        return ((Number) obj.getPkValue()).longValue();
    }

    /** A stored object of the entity with the given property, value pairs. */
    public static DynamicObject saved(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        set(obj, values);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A new row of the bill's entry. */
    public static DynamicObject row(DynamicObject bill, String entry, Object... values) {
        DynamicObject row = new DynamicObject(bill.getDynamicObjectCollection(entry).getDynamicObjectType());
        set(row, values);
        bill.getDynamicObjectCollection(entry).add(row);
        return row;
    }

    /** An unsaved draft with tax-inclusive prices in CURRENCY, org ORG and balance channel CHANNEL. */
    public static DynamicObject order(String entity, Object... values) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject(entity);
        set(order, "billno", "NO-1", "billstatus", "A", "istax", true, "exchangerate", BigDecimal.ONE,
                "settlecurrencyid", CURRENCY, "settleorgid", ORG, "balancechannelid", CHANNEL);
        set(order, values);
        return order;
    }

    /** A sale order line: qty = approveqty = approvebaseqty, taxrate 13, not a gift. */
    public static DynamicObject line(DynamicObject order, String qty, String taxPrice, Object... values) {
        DynamicObject line = row(order, "itementry", "qty", d(qty), "approveqty", d(qty), "approvebaseqty", d(qty),
                "taxprice", d(taxPrice), "taxrate", d("13"), "ispresent", false);
        set(line, values);
        return line;
    }

    /** A rec row of a stored receipt offset of the type and a stored account, with that usedamount. */
    public static DynamicObject recRow(DynamicObject order, String offsetType, DynamicObject account, String used,
                                       Object... values) {
        DynamicObject offset = saved("ocdbd_receiptoffset", "type", offsetType, "isshareoffset", true);
        DynamicObject rec = row(order, "recentryentity", "receiptoffsetid", offset, "accounttypeid", account,
                "usedamount", d(used));
        set(rec, values);
        return rec;
    }

    public static void set(DynamicObject obj, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
    }

    /** A fresh stored rebate account, so that its pool balances start at zero. */
    public static DynamicObject account() {
        return saved("ocdbd_incentiveaccount");
    }

    /** A stored item of the combination goods type. */
    public static DynamicObject combItem() {
        return saved("ocdbd_item", "itemtypeid", saved("ocdbd_itemtype", "id", 4L));
    }

    /** Calculates every line of the order on the bill package, then its totals. */
    public static DynamicObject calc(DynamicObject order) {
        SaleOrderAlgorithmForBotp algorithm = new SaleOrderAlgorithmForBotp(order);
        for (int i = 0; i < order.getDynamicObjectCollection("itementry").size(); i++) {
            algorithm.calByQty(i);
        }
        algorithm.calTotalFields();
        return order;
    }

    public static DynamicObject save(DynamicObject order) {
        SaveServiceHelper.save(new DynamicObject[]{order});
        return order;
    }

    /** The stored copy of the sale order. */
    public static DynamicObject stored(DynamicObject order) {
        return BusinessDataServiceHelper.loadSingle(pk(order), "ocbsoc_saleorder");
    }
}
