// Replaces the shared base library: money use settings (stored ocdbd_moneyusesetting) and the receipt check.
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

public class RebateServiceHelper {

    private RebateServiceHelper() {
    }

    /** Bill type id → "account_receiptoffset_controltime" of the entity's money use settings. */
    public static Map<Long, String> getMoneyUseSettingDataMap(String entity) {
        Map<Long, String> settingMap = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_moneyusesetting",
                "billtypeid,accounttypeid,receiptoffsetid,controltime", new QFilter("billentity", "=", entity).toArray())) {
            settingMap.put(row.getLong("billtypeid"), String.join("_", row.getString("accounttypeid"),
                    row.getString("receiptoffsetid"), row.getString("controltime")));
        }
        return settingMap;
    }

    /** Order pk → whether the order's bill type has a money use setting. */
    public static Map<Long, Boolean> isMatchMoneyUseSetting(DynamicObject[] orders) {
        Map<String, Map<Long, String>> settings = new HashMap<>();
        Map<Long, Boolean> matchMap = new HashMap<>();
        for (DynamicObject order : orders) {
            matchMap.put(DynamicObjectUtils.getPkValue(order), settingOf(order, settings) != null);
        }
        return matchMap;
    }

    /** Checks each order's unreceived amount against the available balance of its setting's account. */
    public static List<OrderRecCheckResult> verifySaleOrderRebateAccountAmount(List<DynamicObject> orders) {
        Map<String, Map<Long, String>> settings = new HashMap<>();
        List<OrderRecCheckResult> results = new ArrayList<>(orders.size());
        for (DynamicObject order : orders) {
            String setting = settingOf(order, settings);
            if (setting == null) {
                continue;
            }
            String[] parts = setting.split("_");
            BigDecimal available = SaleOrderBusinessHelper.getAvailableBalanceAmount(
                    DynamicObjectUtils.getPkValue(order, "settleorgid"),
                    DynamicObjectUtils.getPkValue(order.getDynamicObject("balancechannelid"), "customer"),
                    DynamicObjectUtils.getPkValue(order, "balancechannelid"),
                    DynamicObjectUtils.getPkValue(order, "salechannelid"),
                    DynamicObjectUtils.getPkValue(order, "settlecurrencyid"), Long.parseLong(parts[0]));
            BigDecimal unRecAmount = order.getBigDecimal("sumunrecamount");
            boolean isPaid = available.compareTo(unRecAmount) >= 0;
            OrderRecCheckResult result = new OrderRecCheckResult();
            result.setOrderId(DynamicObjectUtils.getPkValue(order));
            result.setRecCheckStatus(isPaid ? RecCheckStatusEnum.PAYMENT : RecCheckStatusEnum.NOPAYMENT);
            result.setUpdateMoneyTime(Arrays.stream(ControlTimeEnum.values())
                    .filter(t -> t.getValue().equals(parts[2])).findFirst().orElse(null));
            result.setUnRecAmount(unRecAmount);
            result.setUsedAmount(isPaid ? unRecAmount : BigDecimal.ZERO);
            result.setAvailableBalanceAmount(available);
            results.add(result);
        }
        return results;
    }

    private static String settingOf(DynamicObject order, Map<String, Map<Long, String>> settings) {
        return settings.computeIfAbsent(order.getDynamicObjectType().getName(), e -> getMoneyUseSettingDataMap(e))
                .get(DynamicObjectUtils.getPkValue(order, "billtypeid"));
    }
}
