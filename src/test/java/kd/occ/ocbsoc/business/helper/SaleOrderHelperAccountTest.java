/*
 * Drives the sale-order helper's account logic end to end: quantity edits and the rebate usage
 * they allow, money-rule lookup, derivation of receipt rows, and the postings at submit, audit,
 * unaudit, cancel and business validation. It also covers receipt checks and the close and unclose
 * of orders and lines. Each test funds brands or channel pools through RebateAccountPoolService,
 * then checks occupied and used amounts there, the order's rows, and, for close state, the order
 * tables read over JDBC. Tests that switch SysParamsUtil or UserUtil put them back in finally
 * blocks.
 */
package kd.occ.ocbsoc.business.helper;

import static kd.occ.ocbsoc.business.Bills.*;
import static kd.occ.ocbsoc.business.helper.SaleOrderHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.occ.occba.mservice.RebateAccountPoolService;
import kd.occ.occba.mservice.RebateAccountPoolService.Balance;
import kd.occ.ocbase.common.entity.ISetAccountRecord;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.scmc.sbs.mservice.ReserveService;

class SaleOrderHelperAccountTest {

    private static final String SO = "ocbsoc_saleorder";

    /**
     * Editing the combination parent to 1 scales its child by subitemqty 3 to approveqty 3 and
     * halves its base quantity from 12 to 6. The child's plan row goes from 6 and 12 to 3 and 6.
     * Usage drops from 120 to the cap, and the 21 released shows as -21 used in the pool.
     */
    @Test
    void editRecomputesParentChildAndPlanRowAndReleasesUsageAbove30Percent() {
        var acc = account();
        var order = order(SO, "settleorgid", saved("bos_org"));
        var parent = line(order, "2", "100", "itemid", combItem());
        var child = line(order, "6", "10", "subitemqty", d("3"), "approvebaseqty", d("12"));
        row(child, "subentryentity", "sub_qty", d("6"), "sub_baseqty", d("12"));
        line(order, "4", "50");
        recRow(order, "1", acc, "120");
        save(order);
        // The parent's key exists only after the first save, so the child's link is set then and
        // the order is saved again after calc.
        child.set("combineparentid", parent.getPkValue());
        save(calc(order));
        // An edit key is the order id and line id joined by "_", mapped to the new quantity; the
        // call is expected to return an empty string.
        assertEquals("", batchEditSourceOrder(Map.of(pk(order) + "_" + pk(parent), d("1")), true));
        var stored = stored(order);
        var lines = stored.getDynamicObjectCollection("itementry");
        amount("1", lines.get(0).get("qty"));
        amount("3", lines.get(1).get("approveqty"));
        amount("6", lines.get(1).get("approvebaseqty"));
        var plan = lines.get(1).getDynamicObjectCollection("subentryentity").get(0);
        amount("3", plan.get("sub_qty"));
        amount("6", plan.get("sub_baseqty"));
        // 30% of 100 + 30 + 200 caps the usage at 99
        amount("99", stored.getDynamicObjectCollection("recentryentity").get(0).get("usedamount"));
        amount("-21", pool(acc, order).getUsed());
    }

    @Test
    void editOfTwoLinesOfOneOrderPostsTheDifferenceOnce() {
        var acc = account();
        var order = order(SO, "settleorgid", saved("bos_org"));
        var first = line(order, "2", "100");
        var second = line(order, "2", "100");
        recRow(order, "1", acc, "100");
        // The order is saved, then submitted and audited, so 100 stands as used before the edit.
        DynamicObject[] orders = {save(calc(order))};
        var pool = funded(acc, order, "500");
        batchUpdateOccupyAmountBySubmit(orders, false);
        batchUpdateOccupyAmountByAudit(orders, false);
        String key = pk(order) + "_";
        // Both lines of 200 drop to 1, making 200 in total with a 30% cap of 60. With both edits
        // in one call the pool goes from 100 used to 60 once, not twice, leaving 440 of 500
        // available.
        batchEditSourceOrder(Map.of(key + pk(first), d("1"), key + pk(second), d("1")), true);
        amount("60", stored(order).getDynamicObjectCollection("recentryentity").get(0).get("usedamount"));
        balance(pool, "0", "60");
        amount("440", pool.getAvailable());
    }

    /**
     * A stored money rule for the org and channel gives 20%, used in place of the 30% default. The
     * last argument false means the pools are posted but the order is not saved, so the stored
     * second line still has approveqty 2.
     */
    @Test
    void editTakesStoredMoneyRuleTopsUpPaymentRowAndSavesOnlyWhenAsked() {
        var org = saved("bos_org");
        saved("ocdbd_moneyrule", "org", org, "channel", CHANNEL, "enable", "1", "amountrate", d("20"));
        var acc = account();
        var order = order(SO, "settleorgid", org);
        line(order, "2", "100");
        var edited = line(order, "2", "50");
        recRow(order, "1", acc, "120");
        payRow(order, "180");
        save(calc(order));
        var payPool = funded(receivableAccount(), order, "1000");
        assertEquals("", batchEditSourceOrder(Map.of(pk(order) + "_" + pk(edited), d("4")), false));
        // total 400: rebate capped at 20% = 80 (release 40), payment row takes the rest 320 (use 140)
        amount("-40", pool(acc, order).getUsed());
        amount("140", payPool.getUsed());
        amount("0", payPool.getOccupied());
        amount("2", stored(order).getDynamicObjectCollection("itementry").get(1).get("approveqty"));
    }

    @Test
    void editOfUnknownOrderOrLineReturnsEmptyAndPostsNothing() {
        // Keys naming an order or a line that isn't stored return empty and leave the pool
        // untouched.
        assertEquals("", batchEditSourceOrder(Map.of("1_2", d("1")), true));
        var acc = account();
        var order = order(SO, "settleorgid", saved("bos_org"));
        line(order, "2", "100");
        recRow(order, "1", acc, "50");
        assertEquals("", batchEditSourceOrder(Map.of(pk(save(calc(order))) + "_1", d("1")), true));
        amount("0", pool(acc, order).getUsed());
    }

    /**
     * Rules are keyed by the two ids joined with ".": 7.8 finds the stored rule, while a missing
     * key or a null map gives a rule at 30%.
     */
    @Test
    void moneyRuleLookupFallsBackToThirtyPercent() {
        var rule = new OcdbdMoneyRuleResult();
        Map<String, OcdbdMoneyRuleResult> rules = Map.of("7.8", rule);
        assertSame(rule, getOcdbdMoneyRuleResult(rules, 7, 8));
        amount("30", getOcdbdMoneyRuleResult(rules, 7, 9).getAmountRate());
        amount("30", getOcdbdMoneyRuleResult(null, 7, 8).getAmountRate());
    }

    /**
     * The first line's type has offset type 1 and account lineAcc, so the type-4 row for that
     * account gets the line amount 100 as both used and bill amount. At 50% of 300 the cap is 150;
     * the payment row is cleared, leaving 100 + 50 = 150 as both sumrecamount and sumunrecamount.
     */
    @Test
    void setRecEntryDerivesLineOffsetUsageClearsReceivableAndCapsOthers() {
        var lineAcc = account();
        var order = order(SO);
        line(order, "1", "100", "orderlinetypeid", saved("ocdbd_orderlinetype", "offsettype", "1", "moneyaccountid", lineAcc));
        line(order, "2", "100");
        var offsetRow = recRow(order, "4", lineAcc, "0");
        var rebate = recRow(order, "1", account(), "90");
        var pay = payRow(order, "50");
        var rule = new OcdbdMoneyRuleResult();
        rule.setAmountRate(d("50"));
        setRecEntry(calc(order), rule);
        amount("100", offsetRow.get("usedamount"));
        amount("100", offsetRow.get("billamount"));
        // 100 + 90 exceeds 50% of 300 by 40, taken from the rebate only
        amount("50", rebate.get("usedamount"));
        amount("0", pay.getBigDecimal("usedamount"));
        amount("150", order.get("sumrecamount"));
        amount("150", order.get("sumunrecamount"));
    }

    /**
     * The rebate row is occupied at submit, moves to used at audit, and goes back to occupied at
     * unaudit. The payment row has update time 1 and is used at submit rather than occupied, and
     * cancel clears both pools.
     */
    @Test
    void submitAuditUnauditCancelMoveOccupiedAndUsed() {
        var acc = account();
        var payAcc = account();
        DynamicObject[] orders = {order(SO, "updatemoneytime", "1")};
        recRow(orders[0], "1", acc, "100");
        recRow(orders[0], "2", payAcc, "50");
        var pool = funded(acc, orders[0], "500");
        var payPool = funded(payAcc, orders[0], "500");
        assertTrue(batchUpdateOccupyAmountBySubmit(orders, false).isSuccess());
        balance(pool, "100", "0");
        assertTrue(batchUpdateOccupyAmountByAudit(orders, false).isSuccess());
        balance(pool, "0", "100");
        assertTrue(batchUpdateOccupyAmountByUnAudit(orders, false).isSuccess());
        balance(pool, "100", "0");
        // the payment taken at submit stays used until unsubmit
        balance(payPool, "0", "50");
        assertTrue(batchUpdateOccupyAmountByCancel(orders, false).isSuccess());
        balance(pool, "0", "0");
        balance(payPool, "0", "0");
    }

    @Test
    void submitWithHookAndSaleChannelPostsHookedRecordToChannelPool() {
        var acc = account();
        var saleChannel = saved("ocdbd_channel");
        var order = order(SO, "salechannelid", saleChannel);
        recRow(order, "1", acc, "100");
        var channelPool = RebateAccountPoolService.channelBalance(pk(acc), pk(CURRENCY), pk(CHANNEL), pk(saleChannel));
        channelPool.deposit(d("500"));
        var seen = new ArrayList<>();
        // The hook sees each order once and lowers its record by 40, so the channel pool occupies
        // 60 while the brands pool for the same account stays at zero.
        ISetAccountRecord hook = (rec, o) -> {
            seen.add(o);
            rec.setAmount(rec.getAmount().subtract(d("40")));
        };
        assertTrue(batchUpdateOccupyAmountBySubmit(new DynamicObject[]{order}, false, hook).isSuccess());
        balance(channelPool, "60", "0");
        balance(pool(acc, order), "0", "0");
        assertEquals(List.of(order), seen);
    }

    /**
     * Update time 1 posts the payment row at submit and 2 waits for audit, so used goes to 50 and
     * then 80 while nothing is occupied.
     */
    @Test
    void paymentRowsAreUsedAtTheirControlTime() {
        var acc = account();
        var atSubmit = order(SO, "updatemoneytime", "1");
        recRow(atSubmit, "2", acc, "50");
        var atAudit = order(SO, "updatemoneytime", "2");
        recRow(atAudit, "2", acc, "30");
        DynamicObject[] orders = {atSubmit, atAudit};
        var pool = funded(acc, atSubmit, "200");
        assertTrue(batchUpdateOccupyAmountBySubmit(orders, false).isSuccess());
        balance(pool, "0", "50");
        assertTrue(batchUpdateOccupyAmountByAudit(orders, false).isSuccess());
        balance(pool, "0", "80");
    }

    /**
     * With the change flag set, row a's -40 is not occupied at submit and becomes 40 occupied and
     * -40 used at audit. Row b has a source row id and never reaches its pool. Row c acts as a
     * plain row: 25 occupied, then used.
     */
    @Test
    void changeBillReversesNegativesAndSkipsRowsWithSource() {
        var a = account();
        var b = account();
        var c = account();
        DynamicObject[] change = {order("ocbsoc_xsaleorder", "changebillno", "X-1")};
        recRow(change[0], "1", a, "-40");
        recRow(change[0], "1", b, "30", "recentrysrcid", 9L);
        recRow(change[0], "1", c, "25");
        var pa = funded(a, change[0], "100");
        var pb = funded(b, change[0], "100");
        var pc = funded(c, change[0], "100");
        assertTrue(batchUpdateOccupyAmountBySubmit(change, true).isSuccess());
        balance(pa, "0", "0");
        balance(pc, "25", "0");
        assertTrue(batchUpdateOccupyAmountByAudit(change, true).isSuccess());
        balance(pa, "40", "-40");
        balance(pc, "0", "25");
        // unaudit of a change bill leaves occupation alone
        assertTrue(batchUpdateOccupyAmountByUnAudit(change, true).isSuccess());
        balance(pa, "40", "0");
        balance(pc, "0", "0");
        balance(pb, "0", "0");
    }

    /**
     * The pool holds 60 against a need of 100, so submit fails with one error keyed to the order
     * and posts nothing. Null or empty arrays, and an order without receipt rows, return null.
     */
    @Test
    void shortBalanceIsAnErrorAndNothingToPostGivesNull() {
        var acc = account();
        var order = order(SO);
        recRow(order, "1", acc, "100");
        save(order);
        var pool = funded(acc, order, "60");
        var result = batchUpdateOccupyAmountBySubmit(new DynamicObject[]{order}, false);
        assertFalse(result.isSuccess());
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals(pk(order), ((Number) result.getAllErrorInfo().get(0).getPkValue()).longValue());
        balance(pool, "0", "0");
        assertNull(batchUpdateOccupyAmountBySubmit(null, false));
        assertNull(batchUpdateOccupyAmountByCancel(new DynamicObject[0], false));
        assertNull(batchUpdateOccupyAmountByAudit(null, false));
        assertNull(batchUpdateOccupyAmountByUnAudit(new DynamicObject[]{order(SO)}, false));
    }

    /**
     * Rows with oldusedamount post only the change: a goes from 50 to 80 for +30, and b from 50 to
     * 20 for -30. Row c has no old amount and posts nothing while the use-rebate parameter is off.
     * Once it is on, a fresh order with the same row posts the full 10.
     */
    @Test
    void bizValidPostsOnlyTheDifferenceToOldUsage() {
        var a = account();
        var b = account();
        var c = account();
        var order = order(SO);
        recRow(order, "1", a, "80", "oldusedamount", d("50"));
        recRow(order, "1", b, "20", "oldusedamount", d("50"));
        recRow(order, "1", c, "10");
        var pa = funded(a, order, "100");
        var pc = funded(c, order, "100");
        assertTrue(batchUpdateAccountAmountByBizValid(new DynamicObject[]{order}).isSuccess());
        balance(pa, "0", "30");
        balance(pool(b, order), "0", "-30");
        balance(pc, "0", "0");
        var fresh = order(SO);
        recRow(fresh, "1", c, "10");
        SysParamsUtil.setUseRebateAmount(true);
        try {
            assertTrue(batchUpdateAccountAmountByBizValid(new DynamicObject[]{fresh}).isSuccess());
        } finally {
            SysParamsUtil.setUseRebateAmount(false);
        }
        balance(pc, "0", "10");
        assertNull(batchUpdateAccountAmountByBizValid(null));
    }

    /**
     * With the use-rebate parameter off, the check returns null and paid keeps its single row.
     * Once it is on, paid owes 300 less its 50 rebate. The receivable pool covers the 250, which
     * becomes a second row spread over both lines, and paystatus turns 1. shortOrder owes 300
     * against 100, so nothing is used and paystatus is 0. The draft in status A is not touched.
     */
    @Test
    void recCheckUsesSpreadsAndSavesQualifyingOrdersOnly() {
        var billType = saved("bos_billtype");
        saved("ocdbd_moneyusesetting", "billentity", SO, "billtypeid", billType, "accounttypeid", receivableAccount(),
                "receiptoffsetid", receivableOffset(), "controltime", "1");
        var paid = checkedOrder(billType, "B");
        recRow(paid, "1", account(), "50");
        save(calc(paid));
        var shortOrder = save(calc(checkedOrder(billType, "B")));
        var draft = save(calc(checkedOrder(billType, "A")));
        var used = checkedOrder(billType, "B");
        payRow(used, "40").set("autouserebateamount", d("10"));
        save(calc(used));
        var paidPool = funded(receivableAccount(), paid, "1000");
        var shortPool = funded(receivableAccount(), shortOrder, "100");
        DynamicObject[] orders = {paid, shortOrder, draft, used};
        assertNull(releaseRebateAccountByRecCheck(orders, true));
        assertEquals(1, paid.getDynamicObjectCollection("recentryentity").size());
        SysParamsUtil.setUseRebateAmount(true);
        try {
            assertTrue(releaseRebateAccountByRecCheck(orders, true).isSuccess());
        } finally {
            SysParamsUtil.setUseRebateAmount(false);
        }
        balance(paidPool, "0", "250");
        balance(shortPool, "0", "0");
        var stored = stored(paid);
        assertEquals("1", stored.getString("paystatus"));
        amount("250", stored.getDynamicObjectCollection("recentryentity").get(1).get("usedamount"));
        var spread = stored.getDynamicObjectCollection("recdiscountentry");
        assertEquals(2, spread.size());
        amount("250", spread.get(0).getBigDecimal("recdiscountamount").add(spread.get(1).getBigDecimal("recdiscountamount")));
        assertEquals("0", stored(shortOrder).getString("paystatus"));
        assertNull(stored(draft).get("paystatus"));
        // already paid, so not checked again: no second spread and no second auto usage
        amount("40", used.getDynamicObjectCollection("recentryentity").get(0).get("usedamount"));
        assertEquals(0, used.getDynamicObjectCollection("recdiscountentry").size());
    }

    /**
     * The open line is 10 x 20 with 4 delivered, so 6/10 of 200 gives close amount 120 and the
     * other 80 stays actual. The closed line is skipped, and a line with zero base quantity gets
     * 0.
     */
    @Test
    void closeAmountIsUndeliveredShareOfOpenLines() {
        var order = order(SO);
        var open = line(order, "10", "20", "totaloutstockbaseqty", d("4"));
        var closed = line(order, "5", "20", "entryclosestatus", "B");
        var noBase = line(order, "1", "20", "approvebaseqty", BigDecimal.ZERO);
        setOrderCloseAmount(calc(save(order)));
        amount("120", open.get("closetaxamount"));
        amount("80", open.get("actualtaxamount"));
        assertNull(closed.get("closetaxamount"));
        amount("0", noBase.get("closetaxamount"));
    }

    @Test
    void closeAndUncloseOfTwoOrdersMovePoolAndStatusTables() throws Exception {
        var acc = account();
        var order = order(SO);
        var first = line(order, "10", "20", "totaloutstockbaseqty", d("4"));
        var second = line(order, "5", "20");
        var rec = recRow(order, "1", acc, "30");
        // calRecDiscount spreads the rebate 30 over the lines as 20 and 10, in proportion to 200
        // and 100.
        calRecDiscount(new DynamicObject[]{calc(save(order))});
        var other = order(SO);
        var otherLine = line(other, "1", "20");
        line(other, "2", "20");
        DynamicObject[] orders = {order, save(calc(other))};
        var pool = pool(acc, order);
        // The closer written to the header is the current user, so 77 is set only for the close.
        UserUtil.setCurrUserId(77L);
        try {
            assertTrue(releaseRebateAccountBySaleOrderClose(orders).isSuccess());
        } finally {
            UserUtil.setCurrUserId(0L);
        }
        // lines 180 and 90 after a spread of 20 and 10; the first has 6 of 10 undelivered
        amount("108", first.get("closetaxamount"));
        amount("90", second.get("closetaxamount"));
        // 22 released is 6/10 of the first line's 20 share plus all 10 of the second line's share.
        amount("22", rec.get("closeusedamount"));
        amount("-22", pool.getUsed());
        assertEquals("B", entryStatus(second));
        assertEquals("B", entryStatus(otherLine));
        assertEquals("B,77,1", header(order));
        assertEquals("B,77,1", header(other));
        // saved and loaded again, the orders read their close status from the tables
        orders = new DynamicObject[]{stored(save(order)), stored(save(other))};
        assertTrue(releaseRebateAccountBySaleOrderUnClose(orders).isSuccess());
        amount("180", orders[0].getDynamicObjectCollection("itementry").get(0).get("actualtaxamount"));
        amount("0", orders[0].getDynamicObjectCollection("recentryentity").get(0).get("closeusedamount"));
        amount("0", pool.getUsed());
        assertEquals("A", entryStatus(first));
        assertEquals("A", entryStatus(otherLine));
        assertEquals("A,0,0", header(order));
        assertEquals("A,0,0", header(other));
    }

    /**
     * Closing c1 closes it and releases its plan row's reservation, but the parent stays open
     * while c2 is open; closing c2 then closes the parent. The plain line and the header stay
     * open. Reopening c1 reopens the parent and restores the reservation, and an empty id list
     * returns null.
     */
    @Test
    void lineCloseReleasesReservationsAndClosesCombinationParentWithLastChild() throws Exception {
        var order = order(SO);
        var parent = line(order, "1", "30", "itemid", combItem(), "combinationid", 1L);
        var c1 = line(order, "2", "10", "combinationid", 1L);
        var c2 = line(order, "1", "10", "combinationid", 1L);
        var plain = line(order, "3", "10");
        var p1 = row(c1, "subentryentity", "sub_qty", d("2"));
        var p2 = row(plain, "subentryentity", "sub_qty", d("3"));
        save(order);
        c1.set("combineparentid", pk(parent));
        c2.set("combineparentid", pk(parent));
        save(calc(order));
        ReserveService.reserve(pk(p1));
        ReserveService.reserve(pk(p2));
        DynamicObject[] orders = {order};
        assertTrue(releaseRebateAccountByEntryClose(orders, ids(c1)).isSuccess());
        assertEquals("B", entryStatus(c1));
        assertEquals("A", entryStatus(parent));
        assertTrue(ReserveService.isReleased(pk(p1)));
        assertFalse(ReserveService.isReleased(pk(p2)));
        assertTrue(releaseRebateAccountByEntryClose(orders, ids(c2)).isSuccess());
        assertEquals("B", entryStatus(parent));
        assertEquals("A", entryStatus(plain));
        assertEquals("A,0,0", header(order));
        // The in-memory c1 is marked closed to match the table before it is reopened.
        c1.set("entryclosestatus", "B");
        assertTrue(releaseRebateAccountByEntryUnClose(orders, ids(c1)).isSuccess());
        assertEquals("A", entryStatus(c1));
        assertEquals("A", entryStatus(parent));
        assertFalse(ReserveService.isReleased(pk(p1)));
        assertNull(releaseRebateAccountByEntryClose(orders, new ArrayList<>()));
    }

    /**
     * The pushed lines point to src lines through srcbillentity, srcbillid and srcbillentryid.
     * Closing t0 closes s0 with close amount 180 (200 less its 20 share), releases 20 from the
     * source pool and releases the source plan's reservation, while s1 stays open. Reopening t0
     * reverses all three.
     */
    @Test
    void closingAndReopeningPushedLineClosesAndReopensItsSourceLine() throws Exception {
        var acc = account();
        var src = order(SO);
        var s0 = line(src, "10", "20");
        var s1 = line(src, "5", "20");
        var plan = row(s0, "subentryentity", "sub_qty", d("10"));
        recRow(src, "1", acc, "30");
        calRecDiscount(new DynamicObject[]{calc(save(src))});
        save(src);
        ReserveService.reserve(pk(plan));
        var entity = saved("bos_entityobject", "id", SO);
        var pushed = order(SO);
        var t0 = line(pushed, "10", "20", "srcbillentity", entity, "srcbillid", pk(src), "srcbillentryid", pk(s0));
        line(pushed, "5", "20", "srcbillentity", entity, "srcbillid", pk(src), "srcbillentryid", pk(s1));
        DynamicObject[] orders = {save(calc(pushed))};
        assertTrue(releaseRebateAccountByEntryClose(orders, ids(t0)).isSuccess());
        var stored = stored(src).getDynamicObjectCollection("itementry");
        amount("180", stored.get(0).get("closetaxamount"));
        assertNull(stored.get(1).get("closetaxamount"));
        amount("-20", pool(acc, src).getUsed());
        assertEquals("B", entryStatus(s0));
        assertEquals("A", entryStatus(s1));
        assertTrue(ReserveService.isReleased(pk(plan)));
        assertTrue(releaseRebateAccountByEntryUnClose(orders, ids(t0)).isSuccess());
        assertEquals("A", entryStatus(s0));
        amount("0", pool(acc, src).getUsed());
        assertFalse(ReserveService.isReleased(pk(plan)));
    }


    /**
     * Uses the fixed id RECEIVABLE_ACCOUNT_ID, so every call keys the same pool for a given order.
     */
    private static DynamicObject receivableAccount() {
        return saved("ocdbd_incentiveaccount", "id", RECEIVABLE_ACCOUNT_ID);
    }

    private static DynamicObject receivableOffset() {
        return saved("ocdbd_receiptoffset", "id", RECEIVABLE_OFFSET_ID, "type", "2");
    }

    /**
     * Payment row: a receipt row with the receivable offset of type 2 and the receivable account,
     * holding the given used amount.
     */
    private static DynamicObject payRow(DynamicObject order, String used) {
        return row(order, "recentryentity", "receiptoffsetid", receivableOffset(), "accounttypeid", receivableAccount(),
                "usedamount", d(used));
    }


    /**
     * Builds an unsaved order in a newly saved org with the given bill status and lines of 2 x 100
     * and 1 x 100, 300 in total; the new org gives each order its own pool.
     */
    private static DynamicObject checkedOrder(DynamicObject billType, String status) {
        var order = order(SO, "settleorgid", saved("bos_org"), "billstatus", status, "billtypeid", billType);
        line(order, "2", "100");
        line(order, "1", "100");
        return order;
    }

    /**
     * Brands pool keyed by the order's settlement org, so orders in different orgs never share a
     * balance.
     */
    private static Balance pool(DynamicObject acc, DynamicObject order) {
        return RebateAccountPoolService.brandsBalance(pk(acc), pk(CURRENCY), pk(order.getDynamicObject("settleorgid")),
                pk(CUSTOMER));
    }

    private static Balance funded(DynamicObject acc, DynamicObject order, String amount) {
        var balance = pool(acc, order);
        balance.deposit(d(amount));
        return balance;
    }

    /**
     * Asserts occupied and used together; available is checked on its own where a test needs it.
     */
    private static void balance(Balance balance, String occupied, String used) {
        amount(occupied, balance.getOccupied());
        amount(used, balance.getUsed());
    }




    /**
     * Wraps the line's key in an ArrayList rather than returning the List.of list directly.
     */
    private static List<Long> ids(DynamicObject line) {
        return new ArrayList<>(List.of(pk(line)));
    }

    /**
     * Reads the close status from the entry table, so the check sees what was written to the
     * database, not the in-memory row.
     */
    private static String entryStatus(DynamicObject line) throws Exception {
        return query("SELECT FENTRYCLOSESTATUS FROM T_OCBSOC_ORDERENTRY_R WHERE FENTRYID=?", pk(line));
    }

    /**
     * Returns close status, closer id, and 1 or 0 for whether a close time is set, joined by
     * commas, e.g. B,77,1 after a close by user 77.
     */
    private static String header(DynamicObject order) throws Exception {
        return query("SELECT CONCAT(FCLOSESTATUS, ',', FCLOSERID, ',', CASE WHEN FCLOSETIME IS NULL THEN 0 ELSE 1 END)"
                + " FROM T_OCBSOC_ORDER WHERE FID=?", pk(order));
    }

    /**
     * Binds the id to the single parameter, fails the test if no row comes back, and returns the
     * first column of the first row.
     */
    private static String query(String sql, long id) throws Exception {
        try (Connection c = DB.getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
            s.setLong(1, id);
            try (ResultSet rs = s.executeQuery()) {
                assertTrue(rs.next());
                return rs.getString(1);
            }
        }
    }
}
