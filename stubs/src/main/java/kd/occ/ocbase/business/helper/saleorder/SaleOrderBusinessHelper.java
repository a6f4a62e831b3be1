// Replaces the shared base library: money rules (stored ocdbd_moneyrule), receipt offsets and pool balances.
package kd.occ.ocbase.business.helper.saleorder;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbsoc.business.helper.SaleOrderHelper;

public class SaleOrderBusinessHelper {

    private SaleOrderBusinessHelper() {
    }

    /** The stored money rules of the orders' settlement orgs, keyed "org.channel". */
    public static Map<String, OcdbdMoneyRuleResult> getMoneyRuleResultMapBySaleOrder(DynamicObject[] orders) {
        Set<Long> orgIds = Arrays.stream(orders).map(o -> DynamicObjectUtils.getPkValue(o, "settleorgid"))
                .collect(Collectors.toSet());
        Map<String, OcdbdMoneyRuleResult> resultMap = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_moneyrule", "org,channel,enable,amountrate,amount",
                new QFilter("org", "in", orgIds).toArray())) {
            OcdbdMoneyRuleResult result = new OcdbdMoneyRuleResult();
            result.setEnable(row.getString("enable"));
            result.setAmountRate(row.getBigDecimal("amountrate"));
            result.setAmount(row.getBigDecimal("amount"));
            resultMap.put(row.getLong("org") + "." + row.getLong("channel"), result);
        }
        return resultMap;
    }

    public static OcdbdMoneyRuleResult getMoneyRuleResultBySaleOrder(Map<String, OcdbdMoneyRuleResult> resultMap,
                                                                     DynamicObject order) {
        return SaleOrderHelper.getOcdbdMoneyRuleResult(resultMap, DynamicObjectUtils.getPkValue(order, "settleorgid"),
                DynamicObjectUtils.getPkValue(order, "balancechannelid"));
    }

    /** The stored receipt offsets of type "2": id and money account. */
    public static DynamicObjectCollection getPaymentReceiptOffsetDynObjColl() {
        return QueryServiceHelper.query("ocdbd_receiptoffset", "id,moneyaccountid",
                new QFilter("type", "=", "2").toArray());
    }

    public static BigDecimal getAvailableBalanceAmount(long settleOrgId, long customerId, long channelId,
                                                       long saleChannelId, long settleCurrencyId, long accountId) {
        return (BigDecimal) DispatchServiceHelper.invokeBizService("occ", "occba", "Occba_RebateAccountPoolService",
                "getAvailableBalanceAmount", settleOrgId, customerId, channelId, saleChannelId, settleCurrencyId,
                accountId);
    }
}
