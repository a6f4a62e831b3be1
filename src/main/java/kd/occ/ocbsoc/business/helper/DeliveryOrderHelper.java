/*
 * Static helpers for delivery orders mark bills as print-previewed and build the filter that picks
 * sale orders eligible for picking. That filter combines fixed status conditions with the
 * multiple-picking system parameter and with each sale order bill type's trade type parameter.
 */
package kd.occ.ocbsoc.business.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.pagemodel.OcbsocSaleorder;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.util.UserUtil;

public class DeliveryOrderHelper {

    /**
     * Only static methods are offered, so instances are not meant to be created.
     */
    private DeliveryOrderHelper() {
    }

    /**
     * 预览打印后处理
     *
     * @param idList
     */
    public static void afterPreviewPrintProcess(List<Object> idList) {
        // A null or empty id list returns before any load or save.
        if (CommonUtils.isNull(idList)) {
            return;
        }
        // 更新预览打印字段信息，预览打印状态、打印日期、打印人
        DynamicObject[] billDynObjs = BusinessDataServiceHelper.load(idList.toArray(),
                BusinessDataServiceHelper.newDynamicObject("ocbsoc_deliveryorder").getDynamicObjectType());
        // Every loaded bill gets the current user, the current time and print status "1", and then
        // all of them are saved in a single call.
        for (DynamicObject billDynObj : billDynObjs) {
            billDynObj.set("printuserid", UserUtil.getCurrUserId());
            billDynObj.set("printdate", KDDateUtils.now());
            billDynObj.set("printstatus", "1");
        }
        SaveServiceHelper.save(billDynObjs);
    }

    /**
     * 获取销售订单拣选单条件
     *
     * @return
     */
    public static QFilter getSaleOrderPickingFilter() {
        // 拣货状态为A、B、D
        QFilter filter = new QFilter("pickingstatus", "in", new String[]{"A", "B", "D"});
        boolean isMultiplePicking = SysParamsUtil.isMultiplePicking();
        // With multiple picking off, only rows with no joined picking quantity qualify. With it
        // on, the ">= 0" condition admits rows already partly joined.
        if (!isMultiplePicking) {
            filter.and(new QFilter(OcbsocSaleorder.EF_sub_joinpickingqty_query, "=", 0));
        } else {
            filter.and(new QFilter(OcbsocSaleorder.EF_sub_joinpickingqty_query, ">=", 0));
        }
        // 整单状态不能为“暂存”或者“提交”
        filter.and(new QFilter("billstatus", "not in", new String[]{StatusEnum.DRAFT.getValue(), StatusEnum.SUBMIT.getValue()}));
        // 变更状态不为B
        filter.and(new QFilter("changestatus", "!=", "B"));
        // 关闭状态不为B
        filter.and(new QFilter("closestatus", "!=", "B"));
        // 行关闭状态不为B
        filter.and(new QFilter(OcbsocSaleorder.EF_entryclosestatus_query, "!=", "B"));
        // 只取交易类型不为E或G的单据类型
        Set<Object> billTypeIdSet = new HashSet<>(10);
        // All bill types of the sale order entity are loaded, and their keys are cast to Long when
        // read below.
        Map<Object, DynamicObject> billTypeMap = BillTypeServiceHelper
                .getBillTypeObject("ocbsoc_saleorder");
        for (Map.Entry<Object, DynamicObject> entry : billTypeMap.entrySet()) {
            long billTypeId = (Long) entry.getKey();
            DynamicObject dynObj = BillTypeParameterHelper.getBillTypeParameter("ocbsoc_saleorder",
                    billTypeId);
            String tradetype = DynamicObjectUtils.getString(dynObj, "tradetype");
            // Trade types "E" and "G" are excluded; a bill type with no trade type is kept.
            if (!"E".equals(tradetype) && !"G".equals(tradetype)) {
                billTypeIdSet.add(billTypeId);
            }
        }
        // If no bill type qualifies, no bill type condition is added, so the filter then ignores
        // bill type altogether.
        if (!CommonUtils.isNull(billTypeIdSet)) {
            filter.and(new QFilter("billtypeid", "in", billTypeIdSet));
        }
        return filter;
    }

}
