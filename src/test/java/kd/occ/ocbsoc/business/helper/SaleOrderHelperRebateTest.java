/*
 * Drives SaleOrderHelper's rebate spreading, knead-price allocation, auto-use rebate filling,
 * payment-status and inventory-match routines against sale orders assembled in memory, then
 * asserts the amounts those routines write back. Orders come from so or twoLines and grow entry
 * rows through line, recRow, plan and row. Lines sit in itementry, rebate rows in recentryentity,
 * plan rows in each line's subentryentity and per-line spread rows in recdiscountentry. Most tests
 * run calc, and often save, on the order before calling the routine under test, then read results
 * through lines, spreads and share. Inventory tests switch the sale org's inventory-match
 * parameter on only inside try/finally.
 */
package kd.occ.ocbsoc.business.helper;

import static kd.occ.ocbsoc.business.Bills.*;
import static kd.occ.ocbase.common.enums.RecCheckStatusEnum.*;
import static kd.occ.ocbase.common.enums.occba.ControlTimeEnum.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.occba.mservice.RebateAccountPoolService;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ococic.mservice.SharedInventoryService;

class SaleOrderHelperRebateTest {

    /**
     * With inventory match off for the org, nothing is built. Once it is on, the line with no
     * material is dropped, and the first and third lines give keys 1 and 3 while the order is
     * unsaved. matA has 10 in warehouse 71 against a need of 4, so key 1 is covered there. matB
     * has only 1 in warehouse 72 against 3, so key 3 comes back short.
     */
    @Test
    void inventoryMatchBuildsParamsFromLinesAndMatchesByCustomerKey() {
        var org = saved("bos_org");
        var o = so("saleorgid", org);
        var matA = saved("bd_material");
        var matB = saved("bd_material");
        invLine(o, matA, "4");
        invLine(o, null, "4");
        invLine(o, matB, "3");
        assertTrue(SaleOrderHelper.buildInventoryParamByBill(o).isEmpty());
        CustomerParamsUtil.setInventoryMatch(pk(org), true);
        try {
            var params = SaleOrderHelper.buildInventoryParamByBill(o);
            assertEquals(List.of(1, 3), params.stream().map(p -> p.getIntValue("customerKey")).toList());
            // adminDivisionId comes from the line's entryaddressid, which invLine sets to "11".
            assertEquals(11L, params.get(0).getLongValue("adminDivisionId"));
            SharedInventoryService.addStock(pk(matA), 71L, d("10"));
            SharedInventoryService.addStock(pk(matB), 72L, d("1"));
            // A status list keeps only results with those statuses, so COVERED leaves key 1; the
            // empty list in the next call keeps both keys.
            var covered = SaleOrderHelper.inventoryMatch(params, List.of(SharedInventoryService.COVERED));
            assertEquals(Set.of("1"), covered.keySet());
            assertEquals(71L, covered.get("1").getLongValue("warehouseId"));
            assertEquals(Set.of("1", "3"), SaleOrderHelper.inventoryMatch(params, List.of()).keySet());
            // The one-parameter form returns a single result whose customerKey and invstatus read
            // back as strings.
            var single = SaleOrderHelper.inventoryMatch(params.get(1));
            assertEquals(List.of("3", SharedInventoryService.SHORT),
                    List.of(single.getString("customerKey"), single.getString("invstatus")));
        } finally {
            // Reset here so the parameter is not left on for the org after this test, whether or
            // not an assertion failed.
            CustomerParamsUtil.setInventoryMatch(pk(org), false);
        }
    }

    /**
     * Each of five fields is required: a line lacking any one of them yields null, and so does a
     * complete line under an order with no sale org. Once o is saved, buildInventoryParamByBill
     * drops the five incomplete lines still on it. It keys the one complete line by its id rather
     * than by its position.
     */
    @Test
    void inventoryParamNeedsEveryRequiredValueAndKeysSavedLinesById() {
        var org = saved("bos_org");
        var o = so("saleorgid", org);
        // Each pass adds a fresh line and blanks one field, so each field is checked alone.
        for (String field : List.of("entryaddressid", "itemid", "materialid", "baseunit", "approvebaseqty")) {
            var l = invLine(o, saved("bd_material"), "2");
            l.set(field, null);
            assertNull(SaleOrderHelper.buildInventoryParamByEntry(o, l), field);
        }
        var valid = invLine(o, saved("bd_material"), "2");
        assertNull(SaleOrderHelper.buildInventoryParamByEntry(so(), valid));
        save(o);
        CustomerParamsUtil.setInventoryMatch(pk(org), true);
        try {
            var params = SaleOrderHelper.buildInventoryParamByBill(o);
            assertEquals(1, params.size());
            assertEquals(pk(valid), params.get(0).getLongValue("customerKey"));
        } finally {
            CustomerParamsUtil.setInventoryMatch(pk(org), false);
        }
    }

    /**
     * Two knead-price lines of 100 and 200 share a plain row of 10 and an auto-use row, 40 in all;
     * the auto-use row's autouserebateamount of 30 becomes its usedamount. l1 bears 40×100/300 =
     * 13.33 and ends at 86.67. l2 bears 26.67 and ends at 173.33, which its single plan row of qty
     * 1 takes whole as kneadtaxamount. Two rec rows over two lines give four spread rows.
     */
    @Test
    void calRecDiscountSpreadsUsageAutoUseAndKneadThenCreateEntryRecDiscountRebuildsRows() {
        var o = so();
        var l1 = line(o, "1", "100", "iskneadprice", true);
        var l2 = line(o, "1", "200", "iskneadprice", true);
        var plan = plan(l2, "1");
        var std = recRow(o, "1", account(), "10");
        var auto = auto(recRow(o, "1", account(), "0", "autouserebateamount", d("30")));
        save(calc(o));
        SaleOrderHelper.calRecDiscount(new DynamicObject[]{o});
        assertEquals(4, spreads(o).size());
        amount("86.67", l1.get("taxamount"));
        amount("30", auto.get("usedamount"));
        amount("10", share(o, std, null));
        amount("30", share(o, auto, null));
        amount("173.33", plan.get("kneadtaxamount"));

        // A stray row claims 5 more for std; std's total is still 10 after the rebuild, so the
        // rebuilt rows replace it.
        row(o, "recdiscountentry", "recentryid", pk(std), "recdiscountamount", d("5"));
        // l1's base is 13.33 + 86.67 = 100 out of 300, so std's 10 gives it 3.33.
        SaleOrderHelper.createEntryRecDiscount(o);
        // base is recdiscount + taxamount; the lines stay as they are
        amount("3.33", share(o, std, l1));
        amount("10", share(o, std, null));
        amount("86.67", l1.get("taxamount"));
    }

    /**
     * Shares are weighted 2:1:1 between big, a and b, so a and b each come to 0.025, asserted as
     * 0.02. big takes the 0.06 left of 0.10, and its unitrecdiscount is 0.06 over qty 2, or 0.03.
     * The combination parent gets no spread row, which leaves three rows, and its recdiscount
     * reads 0.
     */
    @Test
    void spreadPutsRemainderOnLargestLineAndSkipsCombinationParents() {
        var o = so();
        var big = line(o, "2", "100");
        var a = line(o, "1", "100");
        var b = line(o, "1", "100");
        var parent = line(o, "1", "100", "itemid", combItem());
        var rec = recRow(o, "1", account(), "0.10");
        save(calc(o));
        SaleOrderHelper.calRecDiscount(new DynamicObject[]{o});
        assertEquals(3, spreads(o).size());
        amount("0.02", share(o, rec, a));
        amount("0.02", share(o, rec, b));
        amount("0.06", share(o, rec, big));
        amount("0.03", spreads(o).stream().filter(r -> r.getLong("itementryid") == pk(big)).findFirst()
                .orElseThrow().get("unitrecdiscount"));
        amount("0", parent.getBigDecimal("recdiscount"));
    }

    @Test
    void adjustmentSpreadsNegativeAndLineOffsetLinesTakeTheirAccountsUsage() {
        var o = twoLines();
        var lineAcc = account();
        // A line type with offsettype "1" whose moneyaccountid is lineAcc, the same account as
        // lineRec below.
        var offsetLine = line(o, "1", "300", "orderlinetypeid",
                saved("ocdbd_orderlinetype", "offsettype", "1", "moneyaccountid", lineAcc));
        var adj = recRow(o, "3", account(), "6");
        var lineRec = recRow(o, "1", lineAcc, "30", "billamount", d("30"));
        save(calc(o));
        SaleOrderHelper.calRecDiscount(new DynamicObject[]{o});
        amount("-1", share(o, adj, lines(o).get(0)));
        amount("-5", share(o, adj, lines(o).get(1)));
        amount("30", share(o, lineRec, offsetLine));
        amount("101", lines(o).get(0).get("taxamount"));
        amount("270", offsetLine.get("taxamount"));
    }

    /**
     * The knead lines total 2×100 + 300 + 500 = 1000. spec is fixed at its kneadprice, 2×150 =
     * 300. The other 700 goes to l2 and l3 by their standard amounts of 400 and 600, giving 280
     * and 420. p3's substandardamount is 600, standardprice 600 × qty 1. plain is not a knead
     * line, so its plan row is left null.
     */
    @Test
    void calculateKneadtaxamountSpreadsWhatSpecifiedLinesLeave() {
        var o = so();
        var spec = line(o, "2", "100", "iskneadprice", true, "isspecifykneadprice", true, "kneadprice", d("150"));
        var l2 = line(o, "1", "300", "iskneadprice", true, "standardprice", d("400"));
        var l3 = line(o, "1", "500", "iskneadprice", true, "standardprice", d("600"));
        var plain = line(o, "1", "999");
        calc(o);
        var p2 = plan(l2, "1");
        var p3 = plan(l3, "1");
        var pPlain = plan(plain, "1");
        plan(spec, "2");
        SaleOrderHelper.calculateKneadtaxamount(new DynamicObject[]{o});
        amount("280", p2.get("kneadtaxamount"));
        amount("420", p3.get("kneadtaxamount"));
        amount("600", p3.get("substandardamount"));
        assertNull(pPlain.get("kneadtaxamount"));
    }

    /**
     * Leaving out the combination line, the knead lines total 200 + 3×240 = 920. Less spec's 300,
     * that leaves 620 for three lines with equal standard amounts of 300. The first two take
     * 206.67 each and the last takes the remaining 206.66. Its three qty-1 plan rows split that as
     * 68.89, 68.89 and 68.88.
     */
    @Test
    void kneadRemainderGoesToLastLineAndPlanRowsSplitWithRemainder() {
        var o = so();
        line(o, "2", "100", "iskneadprice", true, "isspecifykneadprice", true, "kneadprice", d("150"));
        line(o, "1", "1000", "iskneadprice", true, "itemid", combItem());
        var l1 = line(o, "3", "80", "iskneadprice", true, "standardprice", d("100"));
        line(o, "3", "80", "iskneadprice", true, "standardprice", d("100"));
        var last = line(o, "3", "80", "iskneadprice", true, "standardprice", d("100"));
        calc(o);
        var p1 = plan(l1, "3");
        var plans = List.of(plan(last, "1"), plan(last, "1"), plan(last, "1"));
        SaleOrderHelper.calculateKneadtaxamount(new DynamicObject[]{o});
        amount("206.67", p1.get("kneadtaxamount"));
        amount("68.89", plans.get(0).get("kneadtaxamount"));
        amount("68.89", plans.get(1).get("kneadtaxamount"));
        amount("68.88", plans.get(2).get("kneadtaxamount"));
    }

    /**
     * prev comes first in the array and has a currency with amtprecision 0. o has no currency, and
     * its two plan rows of qty 0.5 must each get 0.5, which rounding to 0 places would not give.
     */
    @Test
    void kneadRoundsAnOrderWithoutCurrencyToTwoPlaces() {
        var prev = so("settlecurrencyid", saved("bd_currency", "amtprecision", 0));
        var o = so("settlecurrencyid", null);
        var l = line(o, "1", "1", "iskneadprice", true);
        calc(o);
        var p = plan(l, "0.5");
        plan(l, "0.5");
        SaleOrderHelper.calculateKneadtaxamount(new DynamicObject[]{prev, o});
        amount("0.5", p.get("kneadtaxamount"));
    }

    /**
     * The gap to billrebateamount is 70 less the type "1" row's 10, so 60. a is capped by accA's
     * brands pool at 25, and b fills the remaining 35 from accB's 100. The asserted sums count 10
     * + 25 + 35 = 70, leaving 300 - 70 = 230; the type "2" row's 40 enters neither.
     */
    @Test
    void setAutoUseRebateAmountFillsGapGreedilyFromBrandsPool() {
        var o = twoLines("billrebateamount", d("70"));
        var accA = account();
        var accB = account();
        brands(accA).deposit(d("25"));
        brands(accB).deposit(d("100"));
        recRow(o, "1", account(), "10");
        recRow(o, "2", account(), "40");
        var a = auto(recRow(o, "1", accA, "0"));
        var b = auto(recRow(o, "1", accB, "0"));
        calc(o);
        SaleOrderHelper.setAutoUseRebateAmount(o);
        amount("25", a.get("autouserebateamount"));
        amount("35", b.get("autouserebateamount"));
        amount("70", o.get("sumrecamount"));
        amount("230", o.get("sumunrecamount"));
    }

    /**
     * With a sale channel, each cap is the account's channel balance less the row's own
     * usedamount. The gap is 75 less the used 30 and 5, so 40. a's cap, 20 - 30, is below zero, so
     * a gets 0. s is on a support-item account and keeps its preset 7. c's cap, 100 - 5 = 95,
     * covers all 40, and e, with no balance, keeps its preset 9.
     */
    @Test
    void autoUseCapIsChannelBalanceLessOwnUsageAndSkipsSupportItemAccounts() {
        var sale = saved("ocdbd_channel");
        var o = twoLines("billrebateamount", d("75"), "salechannelid", sale);
        var accA = account();
        var accS = saved("ocdbd_incentiveaccount", "issupportitem", true);
        var accC = account();
        var accE = account();
        channel(accC, sale).deposit(d("100"));
        channel(accA, sale).deposit(d("20"));
        var a = auto(recRow(o, "1", accA, "30"));
        var s = auto(recRow(o, "1", accS, "0", "autouserebateamount", d("7")));
        var c = auto(recRow(o, "1", accC, "5"));
        var e = auto(recRow(o, "1", accE, "0", "autouserebateamount", d("9")));
        calc(o);
        SaleOrderHelper.setAutoUseRebateAmount(o);
        amount("0", a.get("autouserebateamount"));
        amount("7", s.get("autouserebateamount"));
        amount("40", c.get("autouserebateamount"));
        amount("9", e.get("autouserebateamount"));
    }

    @Test
    void cancelCalRecDiscountReleasesUsageAndRestoresLines() {
        var o = twoLines("paystatus", "1");
        var plan = plan(lines(o).get(0), "1");
        plan.set("kneadtaxamount", d("9"));
        var auto = auto(recRow(o, "1", account(), "0", "autouserebateamount", d("30")));
        var def = receivable(o, "usedamount", d("50"), "closeusedamount", d("5"));
        var paid = twoLines("paystatus", "1");
        recRow(paid, "1", account(), "300", "billamount", d("300"));
        save(calc(o));
        calc(paid);
        SaleOrderHelper.calRecDiscount(new DynamicObject[]{o});
        SaleOrderHelper.CancelCalRecDiscount(new DynamicObject[]{o, paid});
        amount("100", lines(o).get(0).get("taxamount"));
        amount("0", auto.get("usedamount"));
        amount("0", def.get("usedamount"));
        amount("-5", def.get("actualusedamount"));
        amount("0", plan.get("kneadtaxamount"));
        assertTrue(spreads(o).isEmpty());
        assertEquals("0", o.get("paystatus"));
        amount("300", o.get("sumunrecamount"));
        assertEquals("1", paid.get("paystatus"));
    }

    /**
     * In a, the receivable row has no billamount, so used and auto-use go to 0, actualusedamount
     * to 0 - 5 = -5 and paystatus to 0. The remaining 10 gives sumrecamount 10 and sumunrecamount
     * 290. In b, the receivable row has billamount 20 and keeps usedamount 20 and paystatus 1.
     * Even so, its receivable-account spread row is removed and only the type 5 row stays.
     */
    @Test
    void cancelPaymentResetsOnlyBillFreeReceivableRowsButAlwaysDropsItsSpreads() {
        var a = twoLines("paystatus", "1");
        recRow(a, "1", account(), "10");
        var defA = receivable(a, "usedamount", d("50"), "autouserebateamount", d("20"),
                "closeusedamount", d("5"));
        var b = twoLines("paystatus", "1");
        var defB = receivable(b, "usedamount", d("20"), "billamount", d("20"));
        row(b, "recdiscountentry", "recaccounttypeid_id", RECEIVABLE_ACCOUNT_ID);
        var other = row(b, "recdiscountentry", "recaccounttypeid_id", 5L);
        calc(a);
        calc(b);
        SaleOrderHelper.cancelPaymentRecEntryUsedAmount(List.of(a, b));
        amount("0", defA.get("usedamount"));
        amount("0", defA.get("autouserebateamount"));
        amount("-5", defA.get("actualusedamount"));
        assertEquals("0", a.get("paystatus"));
        amount("10", a.get("sumrecamount"));
        amount("290", a.get("sumunrecamount"));
        amount("20", defB.get("usedamount"));
        assertEquals("1", b.get("paystatus"));
        assertEquals(List.of(other), spreads(b));
    }

    /**
     * The sums add each row's usedamount, 10 + 20 + 5 = 35, and 300 - 35 = 265; the first row's
     * autouserebateamount of 7 adds nothing here.
     */
    @Test
    void calcualteSumUnRecAmountSumsEveryRecRowsUsage() {
        var o = twoLines();
        recRow(o, "1", account(), "10", "autouserebateamount", d("7"));
        recRow(o, "2", account(), "20");
        recRow(o, "3", account(), "5");
        set(calc(o), "sumrecamount", null, "sumunrecamount", null);
        SaleOrderHelper.calcualteSumUnRecAmount(o);
        amount("35", o.get("sumrecamount"));
        amount("265", o.get("sumunrecamount"));
    }

    /**
     * receivableBase saves the account and offset under the ids that the new receivable row is
     * asserted to reference. The checked order gets paystatus 1, updatemoneytime "1", and a
     * receivable row with usedamount 0 and autouserebateamount equal to the check's 300. The
     * stored copy shows that the order was saved. The order with no check result is left
     * untouched, both in memory and in store.
     */
    @Test
    void saveSaleOrderPaystatusCreatesReceivableRowAndSavesCheckedOrders() {
        receivableBase();
        var o = save(calc(twoLines()));
        var unchecked = save(calc(twoLines()));
        SaleOrderHelper.saveSaleOrderPaystatus(List.of(o, unchecked),
                List.of(check(o, PAYMENT, SUBMIT, "300")));
        assertEquals("1", o.get("paystatus"));
        assertEquals("1", o.get("updatemoneytime"));
        var def = o.getDynamicObjectCollection("recentryentity").get(0);
        assertEquals(RECEIVABLE_OFFSET_ID, pk(def.getDynamicObject("receiptoffsetid")));
        assertEquals(RECEIVABLE_ACCOUNT_ID, pk(def.getDynamicObject("accounttypeid")));
        amount("0", def.get("usedamount"));
        amount("300", def.get("autouserebateamount"));
        amount("300", o.get("sumunrecamount"));
        assertEquals("1", stored(o).get("paystatus"));
        assertNull(unchecked.get("paystatus"));
        assertNull(stored(unchecked).get("paystatus"));
    }

    /**
     * The NOPAYMENT result is the one applied, even though a PAYMENT result for the same order
     * follows it. The shortfall tip is 500 less the available 320.456, so 179.544, shown as
     * 179.54. Both usages drop to 0 and no second receivable row is added. updatemoneytime keeps
     * "2", and with false passed, the store still holds paystatus 1.
     */
    @Test
    void unpaidCheckZeroesReceivableRowWithShortfallTipAndIsNotSavedWhenNotAsked() {
        var o = twoLines("paystatus", "1", "updatemoneytime", "2");
        var def = receivable(o, "billamount", d("500"), "usedamount", d("500"),
                "autouserebateamount", d("10"));
        save(calc(o));
        var unpaid = check(o, NOPAYMENT, SUBMIT, "300");
        unpaid.setAvailableBalanceAmount(d("320.456"));
        SaleOrderHelper.saveSaleOrderPaystatus(List.of(o),
                List.of(unpaid, check(o, PAYMENT, SUBMIT, "0")), false);
        assertEquals("0", o.get("paystatus"));
        assertEquals("2", o.get("updatemoneytime"));
        amount("0", def.get("usedamount"));
        amount("0", def.get("autouserebateamount"));
        assertEquals("订单超额，至少还需打款179.54元", def.get("tipmsg"));
        assertEquals(Boolean.FALSE, def.get("isenough"));
        assertEquals(1, o.getDynamicObjectCollection("recentryentity").size());
        assertEquals("1", stored(o).get("paystatus"));
    }

    @Test
    void paidSubmittedAndChangeBillsRebuildReceivableSpreadFromAutoUsage() {
        var o = twoLines("billstatus", "B");
        var def = receivable(o, "isshareoffset", true);
        row(o, "recdiscountentry", "recaccounttypeid_id", RECEIVABLE_ACCOUNT_ID, "recdiscountamount", d("99"));
        var other = row(o, "recdiscountentry", "recaccounttypeid_id", 5L, "recdiscountamount", d("1"));
        save(calc(o));
        var x = order("ocbsoc_xsaleorder", "billstatus", "C");
        line(x, "1", "100", "billentrysrcid", 501L);
        line(x, "1", "200", "billentrysrcid", 502L);
        var defX = receivable(x, "oldusedamount", d("15"));
        save(calc(x));
        SaleOrderHelper.saveSaleOrderPaystatus(List.of(o, x), List.of(
                check(o, PAYMENT, AUDIT, "30"),
                check(x, PAYMENT, SUBMIT, "30")));
        amount("30", def.get("usedamount"));
        assertEquals(3, spreads(o).size());
        assertTrue(spreads(o).contains(other));
        amount("30", share(o, def, null));
        amount("90", lines(o).get(0).get("taxamount"));
        amount("45", defX.get("autouserebateamount"));
        amount("45", share(x, defX, null));
        assertEquals(Set.of(501L, 502L), Set.copyOf(spreads(x).stream().map(r -> r.getLong("itementryid")).toList()));
    }

    private static DynamicObject so(Object... kv) {
        return order("ocbsoc_saleorder", kv);
    }

    /**
     * Two lines at qty 1, priced 100 and 200, so 300 in all; most amounts traced in these tests
     * start from these figures.
     */
    private static DynamicObject twoLines(Object... kv) {
        var o = so(kv);
        line(o, "1", "100");
        line(o, "1", "200");
        return o;
    }

    /**
     * Each call saves a new item and unit; entryaddressid "11" is what the inventory tests read
     * back as adminDivisionId.
     */
    private static DynamicObject invLine(DynamicObject o, DynamicObject material, String baseQty) {
        return line(o, baseQty, "10", "entryaddressid", "11", "itemid", saved("ocdbd_iteminfo"),
                "materialid", material, "baseunit", saved("bd_measureunits"));
    }




    /**
     * Adds a row to the line's subentryentity, the plan rows whose kneadtaxamount the knead
     * routines fill.
     */
    private static DynamicObject plan(DynamicObject line, String qty) {
        return row(line, "subentryentity", "sub_qty", d(qty));
    }



    /**
     * Flags the offset object that the row references, not the row itself, so any other row
     * pointing at the same object is flagged too.
     */
    private static DynamicObject auto(DynamicObject rec) {
        rec.getDynamicObject("receiptoffsetid").set("isautouse", true);
        return rec;
    }

    /**
     * Saves the receivable account, and an offset of type "2", under the fixed ids from Bills.
     */
    private static DynamicObject receivableBase() {
        saved("ocdbd_incentiveaccount", "id", RECEIVABLE_ACCOUNT_ID);
        return saved("ocdbd_receiptoffset", "id", RECEIVABLE_OFFSET_ID, "type", "2");
    }

    /**
     * Arguments evaluate left to right, so receivableBase saves the account before loadSingle
     * reads it back; kv is applied last and may override either reference.
     */
    private static DynamicObject receivable(DynamicObject o, Object... kv) {
        var rec = row(o, "recentryentity", "receiptoffsetid", receivableBase(), "accounttypeid",
                BusinessDataServiceHelper.loadSingle(RECEIVABLE_ACCOUNT_ID, "ocdbd_incentiveaccount"));
        set(rec, kv);
        return rec;
    }

    /**
     * One check result for one order, matched by its pk; unRec becomes the unRecAmount that
     * saveSaleOrderPaystatus reads.
     */
    private static OrderRecCheckResult check(DynamicObject o, RecCheckStatusEnum status, ControlTimeEnum time,
                                             String unRec) {
        var r = new OrderRecCheckResult();
        r.setOrderId(pk(o));
        r.setRecCheckStatus(status);
        r.setUpdateMoneyTime(time);
        r.setUnRecAmount(d(unRec));
        return r;
    }

    /**
     * The brands pool for the account under the currency, org and customer from Bills; deposits
     * made here are what setAutoUseRebateAmount draws on.
     */
    private static RebateAccountPoolService.Balance brands(DynamicObject acc) {
        return RebateAccountPoolService.brandsBalance(pk(acc), pk(CURRENCY), pk(ORG), pk(CUSTOMER));
    }

    /**
     * The channel pool for the account under the channel from Bills and the given sale channel.
     */
    private static RebateAccountPoolService.Balance channel(DynamicObject acc, DynamicObject sale) {
        return RebateAccountPoolService.channelBalance(pk(acc), pk(CURRENCY), pk(CHANNEL), pk(sale));
    }

    private static DynamicObjectCollection lines(DynamicObject o) {
        return o.getDynamicObjectCollection("itementry");
    }

    private static DynamicObjectCollection spreads(DynamicObject o) {
        return o.getDynamicObjectCollection("recdiscountentry");
    }

    /**
     * Sums recdiscountamount over the spread rows of rec, on one line or, when line is null, on
     * every line; with no matching row it gives zero.
     */
    private static BigDecimal share(DynamicObject o, DynamicObject rec, DynamicObject line) {
        return spreads(o).stream().filter(r -> r.getLong("recentryid") == pk(rec)
                && (line == null || r.getLong("itementryid") == pk(line)))
                .map(r -> r.getBigDecimal("recdiscountamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
