/*
 * Exercises the return-order handler's static helpers against stored bills. The tests cover which
 * receipt rows take the order's tax total, how a bill type's parameter sets customer ownership and
 * the enabled business types, how account records post to a rebate pool and how a failed post
 * drops its bill, and how a balance key leads back to a pool balance. Each test builds its data
 * through the shared bill helpers and saves it before calling the handler. It then reads the
 * outcome from the order rows or from RebateAccountPoolService balances.
 */
package kd.occ.ocbsoc.business.handle;

import static kd.occ.ocbsoc.business.Bills.*;
import static kd.occ.ocbase.common.enums.AccountUpdateTypeEnum.*;
import static kd.occ.ocbsoc.business.handle.ReturnOrderHandler.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.occba.mservice.RebateAccountPoolService;
import kd.occ.occba.mservice.RebateAccountPoolService.Balance;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;

class ReturnOrderHandlerTest {

    /**
     * Entity number of the return order; bill types and money-use settings below are bound to it
     * through billformid and billentity.
     */
    private static final String RO = "ocbsoc_returnorder";

    /**
     * Saves a bill type for the return order; parameter may be null, which the tests use where no
     * return parameter should exist.
     */
    private static DynamicObject billType(DynamicObject parameter) {
        return saved("bos_billtype", "billformid", RO, "parameter", parameter);
    }

    /**
     * Unlike order(), this saves the bill at once, so it has a key before records or balance keys
     * are built from it.
     */
    private static DynamicObject returnOrder(Object... values) {
        DynamicObject o = order(RO, values);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * Reads usedamount from the i-th receipt row, the field the handler writes.
     */
    private static Object used(DynamicObject o, int i) {
        return o.getDynamicObjectCollection("recentryentity").get(i).get("usedamount");
    }

    /**
     * Builds a bill type that a money-use setting for return orders points to, with offset type 2
     * and control time 1; orders of this type are the matched ones in the first test.
     */
    private static DynamicObject matchedType() {
        DynamicObject type = billType(null);
        saved("ocdbd_moneyusesetting", "billentity", RO, "billtypeid", type, "accounttypeid",
                saved("ocdbd_incentiveaccount"), "receiptoffsetid", saved("ocdbd_receiptoffset", "type", "2"),
                "controltime", "1");
        return type;
    }

    /**
     * On the matched order, the row created with "1" keeps its 7. The first row created with "2"
     * is given the tax total 300 in place of its 0, and the later "2" row keeps 9, so only one row
     * takes the total. An unmatched bill type or a row flagged isreturn ends at 0 even though it
     * started at 5.
     */
    @Test
    void firstPaymentRowTakesTaxAmountOnlyWhenSettingMatchesAndNotReturned() {
        DynamicObject acct = saved("ocdbd_incentiveaccount");
        DynamicObject o = order(RO, "billtypeid", matchedType(), "sumtaxamount", d("300"));
        recRow(o, "1", acct, "7");
        recRow(o, "2", acct, "0");
        recRow(o, "2", acct, "9");
        DynamicObject unmatched = order(RO, "billtypeid", billType(null), "sumtaxamount", d("300"));
        recRow(unmatched, "2", acct, "5");
        DynamicObject returned = order(RO, "billtypeid", matchedType(), "sumtaxamount", d("300"));
        recRow(returned, "2", acct, "5", "isreturn", true);
        DynamicObject[] orders = {o, unmatched, returned};
        SaveServiceHelper.save(orders);
        calateReturnOrderPaymentRecEntry(orders);
        amount("7", used(o, 0));
        amount("300", used(o, 1));
        amount("9", used(o, 2));
        amount("0", used(unmatched, 0));
        amount("0", used(returned, 0));
    }

    /**
     * Builds an unsaved return parameter: owner goes to customerowner, and bizRows is read in
     * pairs of enable flag and business type, one entryentity row per pair, so its length must be
     * even.
     */
    private static DynamicObject parameter(String owner, Object... bizRows) {
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("ocbsoc_returnbilltypeparam");
        p.set("customerowner", owner);
        for (int i = 0; i < bizRows.length; i += 2) {
            row(p, "entryentity", "isenable", bizRows[i], "biztypenumber", bizRows[i + 1]);
        }
        return p;
    }

    /**
     * Runs the filter over bd_biztype and returns the matching ids, so the tests compare the
     * filter's effect rather than its text.
     */
    private static List<Long> bizTypes(QFilter filter) {
        List<Long> ids = new ArrayList<>();
        QueryServiceHelper.query("bd_biztype", "id", filter.toArray()).forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }

    /**
     * Owner 1 makes the customer owner the enterprise, and owner 2 does not. The enterprise
     * parameter has rows (true, A), (false, B) and (true, null); only A passes, so a disabled row
     * and an enabled row without a type add nothing. Only disabled rows, or no parameter at all,
     * give a filter with no hits.
     */
    @Test
    void billTypeParameterDecidesOwnerAndEnabledBusinessTypes() {
        DynamicObject a = saved("bd_biztype", "number", "A");
        DynamicObject b = saved("bd_biztype", "number", "B");
        long enterprise = pk(billType(parameter("1", true, a, false, b, true, null)));
        assertTrue(isCustomerOwnerEnterprise(enterprise));
        assertFalse(isCustomerOwnerEnterprise(pk(billType(parameter("2")))));
        assertEquals(List.of(pk(a)), bizTypes(getBizTypeQfilter(enterprise)));
        // no usable business type: a filter that nothing passes
        assertEquals(List.of(), bizTypes(getBizTypeQfilter(pk(billType(parameter("1", false, a))))));
        assertEquals(List.of(), bizTypes(getBizTypeQfilter(pk(billType(null)))));
    }

    /**
     * Channel pool balance keyed by account, currency, channel and sale channel.
     */
    private static Balance channelBalance(DynamicObject acct, DynamicObject saleChannel) {
        return RebateAccountPoolService.channelBalance(pk(acct), pk(CURRENCY), pk(CHANNEL), pk(saleChannel));
    }

    /**
     * Brands pool balance keyed by account, currency, org and customer; records of bills without a
     * sale channel land here.
     */
    private static Balance brandsBalance(DynamicObject acct) {
        return RebateAccountPoolService.brandsBalance(pk(acct), pk(CURRENCY), pk(ORG), pk(CUSTOMER));
    }

    /**
     * Adds a receipt row created with "2" carrying the given used amount, and turns it into an
     * account record of the given update type.
     */
    private static AccountRecord record(DynamicObject o, DynamicObject acct, String used, AccountUpdateTypeEnum type) {
        return createAccountRecord(o, recRow(o, "2", acct, used), type);
    }

    /**
     * Wraps the orders in transaction args, posts the records, and returns the entities still in
     * the args, from which bills whose posting failed are removed.
     */
    private static DynamicObject[] post(OperationResult result, List<AccountRecord> records, DynamicObject... orders) {
        BeginOperationTransactionArgs args = new BeginOperationTransactionArgs(orders);
        batchUpdateRebateAccount(args, result, records);
        return args.getDataEntities();
    }

    /**
     * Each pool holds 100; posting 30 and 40 as useAmount keeps both bills and succeeds, and each
     * pool's used amount shows which pool its record reached.
     */
    @Test
    void recordsPostToChannelPoolWithSaleChannelElseToBrandsPool() {
        DynamicObject saleChannel = saved("ocdbd_channel", "customer", CUSTOMER);
        DynamicObject acct1 = saved("ocdbd_incentiveaccount");
        DynamicObject acct2 = saved("ocdbd_incentiveaccount");
        channelBalance(acct1, saleChannel).deposit(d("100"));
        brandsBalance(acct2).deposit(d("100"));
        DynamicObject viaChannel = returnOrder("salechannel", saleChannel);
        DynamicObject viaBrands = returnOrder();
        OperationResult result = new OperationResult();
        assertEquals(2, post(result, List.of(record(viaChannel, acct1, "30", useAmount),
                record(viaBrands, acct2, "40", useAmount)), viaChannel, viaBrands).length);
        assertTrue(result.isSuccess());
        amount("30", channelBalance(acct1, saleChannel).getUsed());
        amount("40", brandsBalance(acct2).getUsed());
    }

    /**
     * The brands pool holds 10. The failing bill asks to occupy 50 and then 60, so both records
     * fail and each adds its own error for that bill, while the passing bill occupies exactly 10.
     * Only the passing bill remains in the args.
     */
    @Test
    void failedPostingsAddOneErrorEachAndDropTheirBill() {
        DynamicObject acct = saved("ocdbd_incentiveaccount");
        brandsBalance(acct).deposit(d("10"));
        DynamicObject failing = returnOrder();
        DynamicObject passing = returnOrder();
        OperationResult result = new OperationResult();
        DynamicObject[] left = post(result, List.of(record(failing, acct, "50", amountOccupy),
                record(failing, acct, "60", amountOccupy), record(passing, acct, "10", amountOccupy)), failing, passing);
        assertArrayEquals(new DynamicObject[]{passing}, left);
        List<OperateErrorInfo> errors = result.getAllErrorInfo();
        assertEquals(2, errors.size());
        for (OperateErrorInfo error : errors) {
            assertEquals(failing.getPkValue(), error.getPkValue());
            assertTrue(error.getMessage().contains("rebate account"));
        }
        amount("10", brandsBalance(acct).getOccupied());
        // A null record list posts nothing and the test expects no new error.
        post(result, null, passing);
        assertEquals(2, errors.size());
    }

    /**
     * The channel pool holds 80 and the brands pool 25, and a key built from a bill and its row
     * returns that bill's pool amount. A key cut at its last '#', an empty key and null all give
     * 0.
     */
    @Test
    void balanceKeyRoundTripsToThePoolAndEmptyOrShortKeyGivesZero() {
        DynamicObject saleChannel = saved("ocdbd_channel", "customer", CUSTOMER);
        DynamicObject acct = saved("ocdbd_incentiveaccount");
        channelBalance(acct, saleChannel).deposit(d("80"));
        brandsBalance(acct).deposit(d("25"));
        DynamicObject viaChannel = returnOrder("salechannel", saleChannel);
        DynamicObject viaBrands = returnOrder();
        amount("80", queryAvailableBalance(buildAvailableBalanceAmountKey(
                viaChannel, recRow(viaChannel, "2", acct, "0"))));
        String key = buildAvailableBalanceAmountKey(viaBrands, recRow(viaBrands, "2", acct, "0"));
        amount("25", queryAvailableBalance(key));
        amount("0", queryAvailableBalance(key.substring(0, key.lastIndexOf('#'))));
        amount("0", queryAvailableBalance(""));
        amount("0", queryAvailableBalance(null));
    }
}
