/*
 * Runs one sale order from start to finish. It stores base data and puts a rebate balance of 500
 * in the pool, then builds and saves a tax-inclusive order with two 13% lines and one receipt row
 * that uses 100 of the rebate account. It recalculates the lines through the form algorithm,
 * spreads the rebate, re-totals, and finally submits so the pool occupation is posted. The same
 * order object is read and changed at every stage and printed after each one, so the steps must
 * run in this order.
 */
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.occba.mservice.RebateAccountPoolService;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForForm;
import kd.occ.ocbsoc.business.helper.SaleOrderHelper;

/**
 * One sale order of two lines: a quantity change on the form, a rebate of 100 spread onto the
 * lines, and its occupation in the rebate pool on submit.
 */
public class SaleOrderExample {

    public static void main(String[] args) {
        DynamicObject currency = saved("bd_currency", "amtprecision", 2, "priceprecision", 2);
        DynamicObject org = saved("bos_org", "name", "Sales org");
        DynamicObject customer = saved("bd_customer", "name", "Customer");
        DynamicObject channel = saved("ocdbd_channel", "customer", customer);
        DynamicObject account = saved("ocdbd_incentiveaccount", "name", "Rebate account");
        DynamicObject offset = saved("ocdbd_receiptoffset", "type", "1", "isshareoffset", true);
        // The balance is looked up by account, currency, org and customer. These are the same
        // objects the order points at through its rec row, settlement currency, settlement org and
        // balance channel's customer.
        RebateAccountPoolService.Balance balance = RebateAccountPoolService.brandsBalance(
                (Long) account.getPkValue(), (Long) currency.getPkValue(), (Long) org.getPkValue(),
                (Long) customer.getPkValue());
        balance.deposit(new BigDecimal("500"));

        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("ocbsoc_saleorder");
        order.set("billno", "SO-0001");
        order.set("billstatus", "A");
        order.set("istax", true);
        order.set("exchangerate", BigDecimal.ONE);
        order.set("settlecurrencyid", currency);
        order.set("settleorgid", org);
        order.set("balancechannelid", channel);
        addLine(order, "10", "113.00");
        addLine(order, "5", "226.00");
        DynamicObject recEntry = new DynamicObject(order.getDynamicObjectCollection("recentryentity").getDynamicObjectType());
        recEntry.set("receiptoffsetid", offset);
        recEntry.set("accounttypeid", account);
        // This usedamount of 100 is what calTotalFields sums into sumrecamount.
        recEntry.set("usedamount", new BigDecimal("100"));
        order.getDynamicObjectCollection("recentryentity").add(recEntry);
        SaveServiceHelper.save(new DynamicObject[]{order});

        FormView view = new FormView(order);
        SaleOrderAlgorithmForForm algorithm = new SaleOrderAlgorithmForForm(view);
        // Recalculates row 0 as if its qty had been set in code; the form then redraws only the
        // totals.
        algorithm.calByChange("qty", 0);
        // The qty is written directly, and the change event for row 1 then recomputes that row: 8
        // × 226 = 1808, tax 208, amount 1600, so sumtaxamount becomes 2938 and, with 100 used,
        // sumunrecamount becomes 2838.
        order.getDynamicObjectCollection("itementry").get(1).set("qty", new BigDecimal("8"));
        algorithm.calByChange(new PropertyChangedArgs("qty", new ChangeData(1)));
        System.out.println("After the quantity change (view redrew " + view.getUpdated().size() + " keys):");
        printOrder(order);

        SaleOrderHelper.calRecDiscount(new DynamicObject[]{order});
        // calTotalFields only re-sums line fields and the rec rows' usedamount and recomputes no
        // line, so the totals show whatever the rebate spread left on the lines.
        algorithm.calTotalFields();
        System.out.println("After spreading the rebate of 100:");
        printOrder(order);

        OperationResult result = SaleOrderHelper.batchUpdateOccupyAmountBySubmit(new DynamicObject[]{order}, false);
        // On failure only the first error message is printed.
        System.out.println("Submit posted: " + (result.isSuccess() ? "ok" : result.getAllErrorInfo().get(0).getMessage()));
        // The pool figures are read from the balance object obtained before the order existed,
        // after the submit posting.
        System.out.println("Rebate pool: occupied " + balance.getOccupied() + ", used " + balance.getUsed()
                + ", available " + balance.getAvailable());
    }

    /**
     * values must alternate property name and value; an odd count fails on values[i + 1] with
     * ArrayIndexOutOfBoundsException.
     */
    private static DynamicObject saved(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static void addLine(DynamicObject order, String qty, String taxPrice) {
        // The row is built from the entry collection's own type so it carries the itementry
        // properties, and it is appended after its fields are set.
        DynamicObject line = new DynamicObject(order.getDynamicObjectCollection("itementry").getDynamicObjectType());
        line.set("qty", new BigDecimal(qty));
        line.set("taxprice", new BigDecimal(taxPrice));
        line.set("taxrate", new BigDecimal("13"));
        line.set("ispresent", false);
        order.getDynamicObjectCollection("itementry").add(line);
    }

    private static void printOrder(DynamicObject order) {
        // Fields print as stored, so a line that has not been calculated yet shows null amounts.
        for (DynamicObject line : order.getDynamicObjectCollection("itementry")) {
            System.out.println("  line " + line.get("seq") + ": qty " + line.get("qty") + ", taxamount "
                    + line.get("taxamount") + ", amount " + line.get("amount") + ", tax " + line.get("tax")
                    + ", recdiscount " + line.getBigDecimal("recdiscount"));
        }
        System.out.println("  totals: sumtaxamount " + order.get("sumtaxamount") + ", sumreceivableamount "
                + order.get("sumreceivableamount") + ", sumrecamount " + order.get("sumrecamount")
                + ", sumunrecamount " + order.get("sumunrecamount"));
    }
}
