/*
 * Static helpers for return-order processing work on in-memory bill objects and on rebate account
 * calls. They fill the used amount on a receipt entry, build a business-type filter from bill type
 * parameters, and turn receipt entries into AccountRecord objects. buildAvailableBalanceAmountKey
 * packs six ids into a '#'-joined key, and queryAvailableBalance reads them back by position, so
 * the two must keep the same order. batchUpdateRebateAccount submits the records and drops failed
 * bills from the transaction, so later steps of the operation only see bills whose account update
 * succeeded.
 */
package kd.occ.ocbsoc.business.handle;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.business.helper.BizServiceHelper;
import kd.occ.ocbase.business.helper.RebateServiceHelper;
import kd.occ.ocbase.business.helper.ReturnOrderHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ServiceResult;
import kd.occ.ocbase.common.enums.AccountPoolTypeEnum;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.ocbase.common.enums.ocbsoc.CustomerOwner;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * @desc 退货申请单业务工具类
 */
public class ReturnOrderHandler {

    /**
     * Only static methods are offered, so instances are not meant to be created.
     */
    private ReturnOrderHandler() {
    }

    /**
     * 对第一条核销类型为2的收款行计算使用金额：未退回且匹配资金使用设置时为含税金额，否则为0
     *
     * @param returnOrderArray
     */
    public static final void calateReturnOrderPaymentRecEntry(DynamicObject[] returnOrderArray) {
        // The map is keyed by each return order's primary key. The unboxing lookup below needs an
        // entry for every order in the array.
        Map<Long, Boolean> isMatchMoneyUseSettingMap = RebateServiceHelper.isMatchMoneyUseSetting(returnOrderArray);
        for (DynamicObject returnOrder : returnOrderArray) {
            DynamicObjectCollection recEntryColl = returnOrder.getDynamicObjectCollection("recentryentity");
            for (DynamicObject recEntry : recEntryColl) {
                // Only entries whose receipt offset reference has type "2" are considered; every
                // other entry is skipped unchanged.
                if (!"2".equals(DynamicObjectUtils
                        .getString(recEntry.getDynamicObject("receiptoffsetid"), "type"))) {
                    continue;
                }
                // Example: sumtaxamount 100, isreturn false and a matching setting gives
                // usedamount 100. If isreturn is true or the setting does not match, usedamount is
                // 0.
                if (!recEntry.getBoolean("isreturn")) {
                    if (isMatchMoneyUseSettingMap.get(returnOrder.getPkValue())) {
                        recEntry.set("usedamount", returnOrder.getBigDecimal("sumtaxamount"));
                    } else {
                        recEntry.set("usedamount", BigDecimal.ZERO);
                    }
                } else {
                    recEntry.set("usedamount", BigDecimal.ZERO);
                }
                // Stops after the first type-2 entry, so any later type-2 entries of the same
                // order keep their current usedamount.
                break;
            }
        }
    }

    /**
     * 是否企业客户
     *
     * @param billTypeId
     * @return
     */
    public static final boolean isCustomerOwnerEnterprise(long billTypeId) {
        // Enum constants are compared by identity; any other owner value, including null, gives
        // false.
        return CustomerOwner.ENTERPRISE == ReturnOrderHelper.getCustomerOwner(billTypeId);
    }

    /**
     * 根据单据类型过滤业务类型
     *
     * @param billTypeId
     * @return
     */
    public static final QFilter getBizTypeQfilter(long billTypeId) {
        Set<Long> bizTypeIdSet = new HashSet<>(10);
        // Reads the "entryentity" parameter of the return order bill type and casts it to a
        // collection of business type rows.
        DynamicObjectCollection bizTypeCol = (DynamicObjectCollection) ReturnOrderHelper
                .getReturnOrderBillTypeParameter(billTypeId, "entryentity");
        if (!CollectionUtils.isEmpty(bizTypeCol)) {
            for (DynamicObject bizTypeRow : bizTypeCol) {
                if (bizTypeRow.getBoolean("isenable")) {
                    // A row adds its id only if it is enabled and its business type reference
                    // yields a positive primary key.
                    long bizTypeId = DynamicObjectUtils.getDynamicObjectLPkValue(bizTypeRow, "biztypenumber");
                    if (bizTypeId > 0) {
                        bizTypeIdSet.add(bizTypeId);
                    }
                }
            }
        }
        if (CollectionUtils.isEmpty(bizTypeIdSet)) {
            // With no usable id, the filter from F7Utils.getEveFalseFilter is returned instead of
            // an "in" condition over an empty set.
            return F7Utils.getEveFalseFilter();
        }
        return new QFilter("id", "in", bizTypeIdSet);
    }

    /**
     * 创建返利账户处理结果对象
     *
     * @param returnOrder
     * @param recEntry
     * @param updateType
     * @return
     */
    public static AccountRecord createAccountRecord(DynamicObject returnOrder,
                                                    DynamicObject recEntry,
                                                    AccountUpdateTypeEnum updateType) {
        AccountRecord accountRecord = new AccountRecord();
        accountRecord.setBillEntity("ocbsoc_returnorder");
        accountRecord.setSourceBillNo(returnOrder.getString("billno"));
        accountRecord.setChannelId(DynamicObjectUtils.getPkValue(returnOrder, "balancechannelid"));
        accountRecord.setSourceBillId(DynamicObjectUtils.getPkValue(returnOrder));
        accountRecord.setSourceEntryId(DynamicObjectUtils.getPkValue(recEntry));
        accountRecord.setAccountType(DynamicObjectUtils.getPkValue(recEntry, "accounttypeid"));
        // The amount is taken from usedamount as it stands, so it reflects whatever
        // calateReturnOrderPaymentRecEntry or other code set on the entry beforehand.
        BigDecimal usedamount = recEntry.getBigDecimal("usedamount");

        accountRecord.setAmount(usedamount);
        accountRecord.setCurrencyId(DynamicObjectUtils.getPkValue(returnOrder, "settlecurrencyid"));
        // Occupation is not updated by this record; only the update type set below drives the
        // account change.
        accountRecord.setUpdateOccupy(false);
        long saleChannelId = DynamicObjectUtils.getPkValue(returnOrder, "salechannel");
        // If a sale channel is set, the record targets the channel pool and names that channel as
        // the receiver. Otherwise it targets the brands pool, keyed by customer and settle org.
        if (saleChannelId > 0) {
            accountRecord.setPoolType(AccountPoolTypeEnum.CHANNEL.getValue());
            accountRecord.setReceiveChannelId(saleChannelId);
        } else {
            accountRecord.setPoolType(AccountPoolTypeEnum.BRANDS.getValue());
            // 客户取结算渠道的客户
            accountRecord.setCustomerId(
                    DynamicObjectUtils.getPkValue(returnOrder.getDynamicObject("balancechannelid"), "customer"));
            accountRecord.setOrgId(DynamicObjectUtils.getPkValue(returnOrder, "settleorgid"));
        }
        accountRecord.setUpdateType(updateType.getValue());
        return accountRecord;
    }

    /**
     * 查询可用金额
     *
     * @param availableBalanceAmountKey
     * @return
     */
    public static final BigDecimal queryAvailableBalance(String availableBalanceAmountKey) {
        // accountId#settleOrgId#customerId#channelId#settleCurrencyId#saleChannelId
        BigDecimal availableBalance = BigDecimal.ZERO;
        // A null or empty key yields a balance of zero, and no lookup is made.
        if (StringUtils.isNotEmpty(availableBalanceAmountKey)) {
            String[] parts = availableBalanceAmountKey.split("#");
            // The key needs exactly six parts. String.split drops trailing empty parts, so a key
            // ending in "#" falls back to zero. A part that is not a number makes Long.parseLong
            // throw NumberFormatException.
            if (parts != null && parts.length == 6) {
                long accountId = Long.parseLong(parts[0]);
                long settleOrgId = Long.parseLong(parts[1]);
                long customerId = Long.parseLong(parts[2]);
                long channelId = Long.parseLong(parts[3]);
                long settleCurrencyId = Long.parseLong(parts[4]);
                long saleChannelId = Long.parseLong(parts[5]);
                // The arguments are passed in a different order from the key. For
                // "11#22#33#44#55#66" the call is (22, 33, 44, 66, 55, 11): org, customer,
                // channel, sale channel, currency, account.
                availableBalance = SaleOrderBusinessHelper.getAvailableBalanceAmount(settleOrgId, customerId, channelId,
                        saleChannelId, settleCurrencyId, accountId);
            }
        }
        return availableBalance;
    }

    /**
     * 生成可用金额的key
     * @param returnOrder
     * @param recEntry
     * @return
     */
    public static final String buildAvailableBalanceAmountKey(DynamicObject returnOrder, DynamicObject recEntry) {
        long accountId = DynamicObjectUtils.getDynamicObjectLPkValue(recEntry, "accounttypeid");
        long settleOrgId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "settleorgid");
        // The customer comes from the settlement channel's "customer" reference, as in
        // createAccountRecord, not from a field on the return order itself.
        long customerId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder.getDynamicObject("balancechannelid"),
                "customer");
        long channelId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "balancechannelid");
        long settleCurrencyId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "settlecurrencyid");
        long saleChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "salechannel");
        // The join order must match the part indices that queryAvailableBalance parses.
        return String.join("#", String.valueOf(accountId), String.valueOf(settleOrgId), String.valueOf(customerId),
                String.valueOf(channelId), String.valueOf(settleCurrencyId), String.valueOf(saleChannelId));
    }

    /**
     * 批量更新返利账户
     *
     * @param e
     * @param operationResult
     * @param accountRecordList
     */
    public static final void batchUpdateRebateAccount(BeginOperationTransactionArgs e,
                                                      OperationResult operationResult,
                                                      List<AccountRecord> accountRecordList) {
        // A null or empty record list skips the service call entirely.
        if (!CommonUtils.isNull(accountRecordList)) {
            List<ServiceResult> serviceResultList = BizServiceHelper.batchUpdateRebateAccount(accountRecordList);
            if (!CollectionUtils.isEmpty(serviceResultList)) {
                // Each failed result adds its bill id once, even if several records of the same
                // bill fail.
                Set<Long> failBillIdSet = new HashSet<>(serviceResultList.size());
                for (ServiceResult serviceResult : serviceResultList) {
                    if (!serviceResult.isSuccess()) {
                        failBillIdSet.add(serviceResult.getBillId());
                        // The error is tied to the failed bill's id, and its message is the
                        // service error text after a fixed return-order prefix.
                        OperateErrorInfo errorInfo = new OperateErrorInfo("returnordererrorcode_001",
                                ErrorLevel.Error, serviceResult.getBillId());
                        errorInfo.setMessage(MessageFormat.format("退货申请单 {0}", serviceResult.getErrorMsg()));
                        operationResult.addErrorInfo(errorInfo);
                    }
                }
                if (!CollectionUtils.isEmpty(failBillIdSet)) {
                    // Entities whose primary key equals a failed bill id are removed from the
                    // transaction's data entities, and the rest keep their order.
                    e.setDataEntities(Arrays.stream(e.getDataEntities()).filter(
                            r -> !failBillIdSet.contains(r.getPkValue())).toArray(DynamicObject[]::new));
                }
            }
        }
    }
}
