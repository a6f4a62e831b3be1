/*
 * JUnit tests that build orders with the Bills helpers and run them through two algorithms: the
 * form-side one, whose FormView records every redrawn key, and the bill-package one. Amounts are
 * compared by value with amount(). The tests cover line events and in-code changes, both tax
 * chains, header-driven recalculation, precision, dispatch of each entry field, standard price
 * filling, totals, the advance order variant and the tax-amount tip. Expected figures follow
 * SaleOrderAlgorithm's formulas with a 13% rate.
 */
package kd.occ.ocbsoc.business.algorithm;

import static kd.occ.ocbsoc.business.Bills.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormView;

class SaleOrderAlgorithmTest {

    private static final String SO = "ocbsoc_saleorder_t";
    /**
     * These are the header totals the form redraws after any recalculation; assertRedrawn adds the
     * expected row keys to them.
     */
    private static final List<String> TOTALS = List.of("sumitemamount", "sumdiscountamount", "sumreceivableamount",
            "sumrecamount", "sumunrecamount", "sumtaxamount", "sumamount", "sumtax", "sumlocaltaxamount",
            "sumlocalamount", "sumlocaltax");

    private static DynamicObject at(DynamicObject o, int i) {
        return o.getDynamicObjectCollection("itementry").get(i);
    }

    /**
     * Compares as sets, so order and repeats of redraws do not matter, but any extra or missing
     * key fails.
     */
    private static void assertRedrawn(FormView view, String... extra) {
        Set<String> keys = new HashSet<>(TOTALS);
        keys.addAll(List.of(extra));
        assertEquals(keys, new HashSet<>(view.getUpdated()));
    }

    @Test
    void lineFieldChangeRecomputesThatRowAndTotalsAndRedrawsThem() {
        DynamicObject o = order(SO);
        line(o, "10", "113", "pricediscount", d("1"), "recdiscount", d("10"), "closetaxamount", d("5"));
        line(o, "5", "226");
        recRow(o, "2", saved("ocdbd_incentiveaccount"), "100");
        FormView view = new FormView(o);
        // A change event on row 0 recomputes only that row: 10 × 113 = 1130, less discount 10 and
        // recdiscount 10, gives 1110, while row 1 stays unset.
        new SaleOrderAlgorithmForForm(view).calByChange(new PropertyChangedArgs("qty", new ChangeData(0)));
        amount("1110", at(o, 0).get("taxamount"));
        assertNull(at(o, 1).get("taxamount"));
        amount("1110", o.get("sumtaxamount"));
        // The receivable is 1110 + 10 = 1120, less the 100 used in the rec row.
        amount("1020", o.get("sumunrecamount"));
        // This is 1110 less the closetaxamount of 5.
        amount("1105", o.get("sumactualtaxamount"));
        // An event also redraws the changed row and sumactualtaxamount besides the totals.
        assertRedrawn(view, "itementry:0", "sumactualtaxamount");
        // rec rows made before the lines, on a type that holds no calculated field yet
        DynamicObject recFirst = order("ocbsoc_saleorder_recfirst");
        recRow(recFirst, "2", saved("ocdbd_incentiveaccount"), "100");
        line(recFirst, "10", "113");
        line(recFirst, "5", "226");
        // One event naming rows 0 and 1 recomputes both: 1130 each, amount 1130 − 130 = 1000, and
        // unreceived 2260 − 100 = 2160.
        new SaleOrderAlgorithmForForm(new FormView(recFirst))
                .calByChange(new PropertyChangedArgs("qty", new ChangeData(0), new ChangeData(1)));
        amount("1130", at(recFirst, 0).get("taxamount"));
        amount("1000", at(recFirst, 1).get("amount"));
        amount("2260", recFirst.get("sumtaxamount"));
        amount("2160", recFirst.get("sumunrecamount"));
    }

    @Test
    void valueSetInCodeRecomputesTaxInclusiveRowAndRedrawsOnlyTotals() {
        DynamicObject o = order(SO, "exchangerate", d("2"));
        line(o, "10", "113", "pricediscount", d("1"), "recdiscount", d("10"), "standardprice", d("120"));
        line(o, "2", "5", "pricediscount", d("5"));
        FormView view = new FormView(o);
        SaleOrderAlgorithmForForm alg = new SaleOrderAlgorithmForForm(view);
        // Calls by field name without an event; afterwards only the totals are redrawn.
        alg.calByChange("taxprice", 0);
        alg.calByChange("taxprice", 1);
        DynamicObject r = at(o, 0);
        // Price is 113 / 1.13 = 100 and tax is 1110 × 13 / 113 = 127.70, giving amount 982.30; at
        // rate 2 the local figures double.
        amount("100", r.get("price"));
        amount("10", r.get("discountamount"));
        amount("127.70", r.get("tax"));
        amount("982.30", r.get("amount"));
        amount("111", r.get("actualtaxprice"));
        amount("2220", r.get("localtaxamount"));
        amount("1964.60", r.get("localamount"));
        // The standard amount is 10 × 120, then doubled in local currency.
        amount("1200", r.get("standardamount"));
        amount("2400", r.get("localstandardamount"));
        // discount equals the whole amount: no tax amount, so no actual price
        amount("0", at(o, 1).get("actualtaxprice"));
        amount("1110", o.get("sumtaxamount"));
        assertRedrawn(view);
    }

    @Test
    void taxExclusiveFormulasWithZeroExchangeRateCountingAsOne() {
        // A zero exchange rate counts as 1, so the local taxamount equals the taxamount.
        DynamicObject o = order(SO, "istax", false, "exchangerate", BigDecimal.ZERO);
        line(o, "4", "0", "price", d("100"), "pricediscount", d("10"), "recdiscount", d("6"));
        // price sets taxprice to 100 × 1.13 = 113. The discount is 4 × 10 × 1.13 = 45.20 and the
        // amount 4 × 90 = 360, with tax 46.80. The taxamount is 360 + 46.80 − 6 = 400.80 and the
        // actual price 400.80 / 4.
        assertTrue(new SaleOrderAlgorithmForBotp(o).calByEntryChange("price", 0));
        DynamicObject r = at(o, 0);
        amount("113", r.get("taxprice"));
        amount("45.20", r.get("discountamount"));
        amount("360", r.get("amount"));
        amount("46.80", r.get("tax"));
        amount("400.80", r.get("taxamount"));
        amount("100.2", r.get("actualtaxprice"));
        amount("400.80", r.get("localtaxamount"));
    }

    @Test
    void headerFieldChangeRecomputesEveryRowAndUnknownFieldChangesNothing() {
        DynamicObject o = order(SO);
        line(o, "10", "113");
        line(o, "5", "226");
        FormView view = new FormView(o);
        SaleOrderAlgorithmForForm alg = new SaleOrderAlgorithmForForm(view);
        // The header value is set first, and the event then triggers recalculation of every row.
        o.set("exchangerate", d("3"));
        alg.calByChange(new PropertyChangedArgs("exchangerate", new ChangeData(0)));
        // 1130 × 3 on both rows.
        amount("3390", at(o, 0).get("localtaxamount"));
        amount("3390", at(o, 1).get("localtaxamount"));
        amount("6780", o.get("sumlocaltaxamount"));
        assertRedrawn(view, "itementry:0", "itementry:1");
        int redrawn = view.getUpdated().size();
        // qty changes without recomputation, so the unchanged 1130 shows the billno and
        // unknown-field events did nothing, and the redraw count shows no view update.
        at(o, 0).set("qty", d("1"));
        alg.calByChange(new PropertyChangedArgs("billno", new ChangeData(0)));
        alg.calByChange(new PropertyChangedArgs("nosuchfield", new ChangeData(0)));
        amount("1130", at(o, 0).get("taxamount"));
        assertEquals(redrawn, view.getUpdated().size());
    }

    @Test
    void currencyChangeReadsNewAmountPrecisionAndNoCurrencyMeansTwo() {
        DynamicObject o = order(SO);
        line(o, "3", "10.55");
        FormView view = new FormView(o);
        SaleOrderAlgorithmForForm alg = new SaleOrderAlgorithmForForm(view);
        // Precision 0 rounds 3 × 10.55 = 31.65 to 32, and tax 32 × 13 / 113 = 3.68 to 4.
        o.set("settlecurrencyid", saved("bd_currency", "amtprecision", 0, "priceprecision", 0));
        alg.calByChange("settlecurrencyid", 0);
        amount("32", at(o, 0).get("taxamount"));
        amount("4", at(o, 0).get("tax"));
        assertRedrawn(view);

        // Without a currency, amounts round to 2 places: 10.555 becomes 10.56 half-up.
        DynamicObject plain = order(SO, "settlecurrencyid", null);
        line(plain, "1", "10.555");
        new SaleOrderAlgorithmForBotp(plain).calByEntryChange("qty", 0);
        amount("10.56", at(plain, 0).get("taxamount"));
    }

    @Test
    void entryFieldsDispatchToTheirOwnCalculation() {
        DynamicObject o = order(SO);
        DynamicObject l0 = line(o, "10", "10", "approvebaseqty", d("20"), "approveqty", d("6"),
                "standardprice", d("12"));
        DynamicObject l1 = line(o, "0", "10", "approveqty", d("4"));
        SaleOrderAlgorithmForBotp alg = new SaleOrderAlgorithmForBotp(o);
        // The rate is 20 / 10 = 2, so qty becomes 6, approvebaseqty 12, taxamount 6 × 10 and
        // standardamount 6 × 12.
        assertTrue(alg.calByEntryChange("approveqty", 0));
        amount("6", l0.get("qty"));
        amount("12", l0.get("approvebaseqty"));
        amount("60", l0.get("taxamount"));
        amount("72", l0.get("standardamount"));
        DynamicObject plan = row(l0, "subentryentity", "sub_qty", d("3"));
        // The plan row's base qty uses the parent line's 12 / 6 = 2.
        alg.calQtysBySubQty(plan);
        amount("6", plan.get("sub_baseqty"));
        // a zero qty gives a base rate of 1
        alg.calByEntryChange("approveqty", 1);
        amount("4", l1.get("qty"));
        amount("4", l1.get("approvebaseqty"));

        set(l0, "taxprice", d("50"), "standardprice", d("20"), "closetaxamount", d("15"), "remark", "x");
        assertTrue(alg.calByEntryChange("standardprice", 0));
        amount("120", l0.get("standardamount"));
        assertTrue(alg.calByEntryChange("closetaxamount", 0));
        // This is 60 less the closetaxamount of 15.
        amount("45", l0.get("actualtaxamount"));
        assertFalse(alg.calByEntryChange("remark", 0));
        amount("60", l0.get("taxamount"));
    }

    @Test
    void billPackageFillsZeroStandardPriceOnNonGiftLinesAndTotalsActualAmounts() {
        DynamicObject o = order(SO);
        DynamicObject l0 = line(o, "2", "50", "closetaxamount", d("20"));
        DynamicObject gift = line(o, "1", "30", "ispresent", true);
        DynamicObject priced = line(o, "1", "60", "standardprice", d("40"));
        DynamicObject account = saved("ocdbd_incentiveaccount");
        recRow(o, "2", account, "30");
        recRow(o, "1", account, "20");
        SaleOrderAlgorithmForBotp alg = new SaleOrderAlgorithmForBotp(o);
        for (int i = 0; i < 3; i++) {
            // Runs each line through the qty chain on the bill package, giving 100, 30 and 60.
            alg.calByEntryChange("qty", i);
        }
        alg.calTotalFields();
        // The zero standard price of a non-gift line is expected to take its taxprice of 50; the
        // gift keeps none, so its standard amount is 0.
        amount("50", l0.get("standardprice"));
        amount("100", l0.get("standardamount"));
        amount("80", l0.get("actualtaxamount"));
        assertNull(gift.get("standardprice"));
        amount("0", gift.get("standardamount"));
        amount("40", priced.get("standardamount"));
        // The totals are 100 + 30 + 60 = 190 and actual 80 + 30 + 60 = 170; unreceived is 190 −
        // (30 + 20) = 140, counting rec rows of both offset types.
        amount("190", o.get("sumtaxamount"));
        amount("170", o.get("sumactualtaxamount"));
        amount("140", o.get("sumunrecamount"));
    }

    @Test
    void advanceOrderCalculatesOnApproveQtyWithoutActualAmountOrRecDiscount() {
        DynamicObject o = order("ocbsoc_advanceorder_t");
        line(o, "10", "113", "approveqty", d("4"), "pricediscount", d("1"), "recdiscount", d("5"),
                "closetaxamount", d("7"));
        // A tax-inclusive advance line on approveqty 4 gives 4 × 113 − 4 = 448 without deducting
        // the recdiscount of 5. Tax is 448 × 13 / 113 = 51.54, the actual price is 448 / 4 = 112,
        // and no actual amounts are written.
        new AdvanceOrderAlgorithmForForm(new FormView(o))
                .calByChange(new PropertyChangedArgs("pricediscount", new ChangeData(0)));
        DynamicObject r = at(o, 0);
        amount("448", r.get("taxamount"));
        amount("51.54", r.get("tax"));
        amount("112", r.get("actualtaxprice"));
        assertNull(r.get("actualtaxamount"));
        amount("448", o.get("sumtaxamount"));
        assertNull(o.get("sumactualtaxamount"));

        DynamicObject net = order("ocbsoc_advanceorder_t", "istax", false);
        line(net, "10", "0", "approveqty", d("4"), "price", d("100"), "pricediscount", d("10"),
                "recdiscount", d("5"));
        // Tax-exclusive, the discount is 4 × 10 × 1.13 = 45.20. 4 × 90 = 360 plus tax 46.80 gives
        // 406.80 with no rec discount, and 406.80 / 4 = 101.7.
        new AdvanceOrderAlgorithmForForm(new FormView(net))
                .calByChange(new PropertyChangedArgs("pricediscount", new ChangeData(0)));
        r = at(net, 0);
        amount("45.20", r.get("discountamount"));
        amount("406.80", r.get("taxamount"));
        amount("101.7", r.get("actualtaxprice"));
    }

    @Test
    void taxAmountTipOnlyBeyondThirteenIntegerDigits() {
        DynamicObject o = order(SO);
        // 1 × 10000000000000 at scale 2 has 14 integer digits, one over the limit; 9999999999999
        // has 13 and clears the tip again.
        DynamicObject l = line(o, "1", "10000000000000");
        SaleOrderAlgorithmForBotp alg = new SaleOrderAlgorithmForBotp(o);
        alg.calByEntryChange("qty", 0);
        assertNotNull(alg.getTaxAmountErrorTip());
        l.set("taxprice", d("9999999999999"));
        alg.calByEntryChange("qty", 0);
        assertNull(alg.getTaxAmountErrorTip());
    }
}
