/*
 * Maintains the receipt side of a sale order: per-line receipt-discount rows in recdiscountentry,
 * used, auto-use and close amounts on recentryentity, and the header totals sumrecamount and
 * sumunrecamount. It also turns those amounts into AccountRecord batches for the rebate account
 * service on submit, unsubmit, audit, unaudit, edit, recheck, close and unclose. Allocation splits
 * a header amount across eligible item lines in proportion to their amounts, and the last line
 * takes the remainder so the parts add up exactly; SaleOrderAlgorithmForBotp then recomputes each
 * touched line. Close and unclose also write close statuses by SQL, release or restore plan-row
 * reserves in a new transaction, and repeat the work on source orders. Most methods only change
 * the DynamicObjects passed in; saving happens only where a save call or save flag appears. A
 * separate group builds warehouse-distribution requests for a shared inventory service.
 */
package kd.occ.ocbsoc.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.billalgorithm.B2BOrderAlgorithmForBotp;
import kd.occ.ocbase.business.helper.BizServiceHelper;
import kd.occ.ocbase.business.helper.RebateServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.constants.DBRouteConst;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ISetAccountRecord;
import kd.occ.ocbase.common.entity.ItemSup;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbase.common.entity.ServiceResult;
import kd.occ.ocbase.common.enums.AccountPoolTypeEnum;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.ocbase.common.enums.CloseStatus;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;
import kd.occ.ocbase.common.pagemodel.OcbsocSaleorder;
import kd.occ.ocbase.common.status.SaleOrderReceStatus;
import kd.occ.ocbase.common.status.SaleOrderStatus;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.OperationResultUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForBotp;

/**
 * Stateless holder of static helpers; nothing here keeps state between calls, so each method works
 * only on the objects and lists it is given.
 */
public class SaleOrderHelper {
    /**
     * Sent unchanged as distributionModeId in every parameter that buildInventoryParamByEntry
     * produces.
     */
    private static final long DISTRIBUTIONMODECONST_LEN_PS_JIZHONG = 926596971228197888L;

    /**
     * Private constructor so the class is used only through its static methods.
     */
    private SaleOrderHelper(){

    }

    /**
     * For each order, resets the rec entries whose billamount is zero and whose receiptoffsetid
     * equals the fixed id 1026781817216422912. It zeroes usedamount and autouserebateamount and
     * keeps actualusedamount equal to used minus close. Then it removes the discount rows tied to
     * account 1176015964144286720. Nothing is saved; the caller persists the orders.
     */
    public static void cancelPaymentRecEntryUsedAmount(List<DynamicObject> billDynObjList){
        for (DynamicObject billDynObj : billDynObjList) {
            DynamicObjectCollection recEntryColl = billDynObj.getDynamicObjectCollection("recentryentity");
            boolean isSetRec = false;
            for (DynamicObject recEntryDynObj : recEntryColl) {
                BigDecimal billAmount = recEntryDynObj.getBigDecimal("billamount");
                // Both conditions must hold; a matching entry that still carries a nonzero
                // billamount keeps its amounts untouched.
                if(BigDecimal.ZERO.compareTo(billAmount)==0 && DynamicObjectUtils.getPkValue(recEntryDynObj,"receiptoffsetid")==1026781817216422912L) {
                    recEntryDynObj.set("usedamount", BigDecimal.ZERO);
                    recEntryDynObj.set("autouserebateamount", BigDecimal.ZERO);
                    BigDecimal closeUsedAmount = recEntryDynObj.getBigDecimal("closeusedamount");
                    // Keeps the identity actualusedamount = usedamount − closeusedamount with
                    // usedamount now zero, so closeusedamount 20 gives actualusedamount −20.
                    recEntryDynObj.set("actualusedamount", BigDecimal.ZERO.subtract(closeUsedAmount));
                    // Only a reset entry turns on the paystatus and total refresh below; the
                    // discount-row removal runs either way.
                    isSetRec = true;
                }
            }
            //清空折扣分摊
            DynamicObjectCollection recDiscountEntryColl = billDynObj.getDynamicObjectCollection("recdiscountentry");
            // The discount rows for this account are removed even when no rec entry was reset
            // above.
            List<DynamicObject> paymentList = recDiscountEntryColl.stream().filter(o -> 1176015964144286720L == o.getLong("recaccounttypeid_id")).collect(Collectors.toList());
            if (!CommonUtils.isNull(recDiscountEntryColl) && !CommonUtils.isNull(paymentList) ) {
                recDiscountEntryColl.removeAll(paymentList);
            }

            // 重新计算未核销余额
            if (isSetRec) {
                // Marks the order unpaid, then recomputes the totals with isIgnorePayment false so
                // they are always rewritten from the new used amounts.
                billDynObj.set("paystatus", SaleOrderReceStatus.NO_RECE.getFlagStr());
                setSumUnRecAmount(billDynObj, false);
            }
        }
    }

    /**
     * 分仓解析接口，返回分仓结果
     */
    public static JSONObject inventoryMatch(JSONObject param) {
        // Wraps one parameter in a list, calls the shared inventory service, and returns the
        // result whose customerKey matches the parameter's. Returns null for a null parameter, for
        // an empty service answer, or when no result matches.
        if(param!=null){

            List<JSONObject> params = new ArrayList<>(1);
            params.add(param);
            List<JSONObject> results = inventoryMatchQuery(params);
            if(!CollectionUtils.isEmpty(results)){
                for(JSONObject result: results){
                    // Keys are compared through getString on both sides, so a numeric key in the
                    // request matches its string form in the reply.
                    if(result.getString("customerKey").equals(param.getString("customerKey"))){
                        return result;
                    }
                }
            }

        }

        // A null return means no distribution result exists for this line; callers must check it.
        return null;
    }

    private static List<JSONObject> inventoryMatchQuery(List<JSONObject> params){
        // Sends the whole parameter list as a single argument to occ/ococic
        // SharedInventoryService.matchDistributionWarehouse and casts the untyped reply to a list
        // of JSONObject.
        return (List<JSONObject>) DispatchServiceHelper.invokeBizService("occ", "ococic",
                "SharedInventoryService", "matchDistributionWarehouse", new Object[] { params });
    }

    /**
     * 批量分仓
     */
    public static Map<String, JSONObject> inventoryMatch( List<JSONObject> params
            ,List<String> invStatus) {
        // Batch form: the returned map is keyed by customerKey and is empty, never null, when
        // params is empty or the service returns nothing.
        Map<String,JSONObject> resultMap = new HashMap<>(0);
        if(!CollectionUtils.isEmpty(params)){
            List<JSONObject> results = inventoryMatchQuery(params);
            if(!CollectionUtils.isEmpty(results)){
                Stream<JSONObject> resultsStream = results.stream();
                if(!CollectionUtils.isEmpty(invStatus)){
                    // With a non-empty invStatus only results whose invstatus is in that list are
                    // kept; a null or empty invStatus keeps every result.
                    resultsStream = resultsStream.filter(r->invStatus.contains(r.getString("invstatus")));
                }

                // Collectors.toMap throws IllegalStateException when two results share a
                // customerKey, so keys must be unique within one call.
                resultMap = resultsStream
                        .collect(Collectors.toMap(r -> r.getString("customerKey"), r -> r));
            }
        }
        return resultMap;
    }


    /**
     * 根据单据分录构造分仓所需的参数
     */
    public static JSONObject buildInventoryParamByEntry(DynamicObject bill,DynamicObject entryDynObj) {
        // Builds one distribution request from header and line values, or returns null when the
        // line lacks the data the service needs. orderChannelId, auxptyId and stocktype may be
        // zero and are sent as they are.
        JSONObject paramJsonObj = null;

        long orderChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(bill,"orderchannelid");
        long saleOrgId = DynamicObjectUtils.getDynamicObjectLPkValue(bill, "saleorgid");

        long adminDivisionId = 0;
        // entryaddressid is read as a string and parsed as a long, so a non-numeric value throws
        // NumberFormatException here.
        if(!CommonUtils.isNull(entryDynObj.getString("entryaddressid"))){
            adminDivisionId = Long.parseLong(entryDynObj.getString("entryaddressid"));
        }
        long itemId = DynamicObjectUtils.getDynamicObjectLPkValue(entryDynObj, "itemid");
        long materialId = DynamicObjectUtils.getDynamicObjectLPkValue(entryDynObj, "materialid");
        long auxptyId = DynamicObjectUtils.getDynamicObjectLPkValue(entryDynObj, "auxptyid");
        long baseUnitId = DynamicObjectUtils.getDynamicObjectLPkValue(entryDynObj, "baseunit");
        // approvebaseqty is the quantity checked for zero; the request carries both this base
        // quantity and approveqty in the order unit.
        BigDecimal baseUnitQty = entryDynObj.getBigDecimal("approvebaseqty");

        //分仓时标记条件是否足够
        if(saleOrgId <= 0 ||
                adminDivisionId<=0 ||
                itemId <=0 || materialId<=0 || baseUnitId <= 0 || BigDecimal.ZERO.compareTo(baseUnitQty) == 0 ){
            // Returns null when the sale org, address, item, material or base unit id is not
            // positive, or the base quantity is zero. Example: a line with no entryaddressid keeps
            // adminDivisionId 0 and lands here.
            return paramJsonObj;
        }

        paramJsonObj = new JSONObject();
        paramJsonObj.put("saleChannelID",orderChannelId);
        paramJsonObj.put("saleOrgId",saleOrgId);
        paramJsonObj.put("adminDivisionId",adminDivisionId);
        paramJsonObj.put("itemId",itemId);
        paramJsonObj.put("materialId",materialId);
        paramJsonObj.put("auxPtyID",auxptyId);
        paramJsonObj.put("baseUnitID",baseUnitId);
        paramJsonObj.put("baseUnitQty",baseUnitQty);
        paramJsonObj.put("unitId",DynamicObjectUtils.getDynamicObjectLPkValue(entryDynObj, "unit"));
        paramJsonObj.put("unitQty",entryDynObj.getBigDecimal("approveqty"));
        paramJsonObj.put("distributionModeId",DISTRIBUTIONMODECONST_LEN_PS_JIZHONG);
        // deliveryDate is the header requestdate as stored, not a per-line date.
        paramJsonObj.put("deliveryDate",bill.get("requestdate"));
        long stockTypeId = DynamicObjectUtils.getDynamicObjectLPkValue(entryDynObj, "stocktype");
        paramJsonObj.put("invtypeid",stockTypeId);

        // The line's primary key is the match key; buildInventoryParamByBill swaps a zero key for
        // the line position so every request stays distinguishable.
        paramJsonObj.put("customerKey", entryDynObj.getPkValue());

        return paramJsonObj;
    }

    /**
     * 根据单据构造分仓所需的参数-批量
     */
    public static List<JSONObject> buildInventoryParamByBill(DynamicObject bill) {
        // Returns an empty list, never null, when the order has no lines or
        // CustomerParamsUtil.isInventoryMatch is false for its sale org.
        List<JSONObject> params = null;

        DynamicObjectCollection entries = bill.getDynamicObjectCollection("itementry");
        if(!CollectionUtils.isEmpty(entries)) {
            long saleOrgId = DynamicObjectUtils.getDynamicObjectLPkValue(bill, "saleorgid");
            if(CustomerParamsUtil.isInventoryMatch(saleOrgId)) {
                params = new ArrayList<>(entries.size());
                JSONObject param = null;
                int seq = 1;
                for(DynamicObject entry: entries){
                    param = buildInventoryParamByEntry(bill, entry);
                    //记录的key，有使用到明细id的会使用明细id并且不再单独赋值。
                    if(param != null && param.getLong("customerKey").longValue() == 0){
                        param.put("customerKey", seq);
                    }
                    seq++;
                    if(param != null){
                        params.add(param);
                    }
                }
            }
        }
        return params==null?new ArrayList<>(0):params;
    }

    /**
     * 计算挤占折扣金额
     */
    public static void calculateKneadtaxamount(DynamicObject[] orderDynObjs){
        // For each order, spreads a knead pool over iskneadprice lines that are not combine goods.
        // Lines with isspecifykneadprice take their fixed amount, rounded approveqty × kneadprice,
        // out of the tax total. The rest of the pool goes to the other lines in proportion to
        // standardamount.
        if(CommonUtils.isNull(orderDynObjs)){
            return;
        }

        for(DynamicObject orderDynObj : orderDynObjs) {
            // Amount precision defaults to 2 decimals when the order has no settlement currency.
            int amountPrecision = 2;
            //获取小数位数
            DynamicObject currency = (DynamicObject) orderDynObj.get("settlecurrencyid");
            if(currency != null) {
                amountPrecision = currency.getInt("amtprecision");
            }
            DynamicObjectCollection entryColl = orderDynObj.getDynamicObjectCollection("itementry");
            // Combine-goods lines are dropped by comparing the numeric item type id with
            // GoodsTypeEnum.COMBINEGOODS parsed as a long.
            List<DynamicObject> kneadPriceList = entryColl.stream().filter(obj -> obj.getBoolean("iskneadprice") && Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue()) != DynamicObjectUtils.getPkValue(obj.getDynamicObject("itemid"),"itemtypeid")).collect(Collectors.toList());
            BigDecimal sumTaxAmount = kneadPriceList.stream().map(obj -> obj.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
            BigDecimal sumStandardAmount = kneadPriceList.stream().filter(obj -> !obj.getBoolean("isspecifykneadprice")).map(obj -> obj.getBigDecimal("standardamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
            int precision = amountPrecision;
            // Each fixed line is rounded before summing. Example: approveqty 2 at kneadprice
            // 40.005 with precision 2 adds 80.01.
            BigDecimal sumKneadStandardAmount = kneadPriceList.stream().filter(obj -> obj.getBoolean("isspecifykneadprice")).map(obj -> obj.getBigDecimal("approveqty").multiply(obj.getBigDecimal("kneadprice")).setScale(precision, RoundingMode.HALF_UP)).reduce(BigDecimal.ZERO,BigDecimal::add);
            // Only non-fixed lines with positive standardamount receive a share; fixed lines are
            // not passed on, so their plan-row knead amounts stay as they were.
            List<DynamicObject> list = kneadPriceList.stream().filter(dynObj -> !dynObj.getBoolean("isspecifykneadprice") && dynObj.getBigDecimal("standardamount").compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toList());
            //订单含税挤占金额
            sumTaxAmount = sumTaxAmount.subtract(sumKneadStandardAmount);
            calculateKneadtaxamount(list,sumTaxAmount,sumStandardAmount,amountPrecision);
        }

    }
    /**
     * 计算挤占折扣金额
     */
    private static void calculateKneadtaxamount(List<DynamicObject> kneadPriceList, BigDecimal sumTaxAmount, BigDecimal sumStandardAmount, int amountPrecision){
        // Gives each line pool × standardamount ÷ sumStandardAmount, rounded half-up, and hands it
        // to setKneadtaxamount for the line's plan rows. A zero sumStandardAmount gives every line
        // zero.
        BigDecimal useKneadTaxAmount = BigDecimal.ZERO;
        int i = 0 ;
        for(DynamicObject entryDynObj : kneadPriceList){
            BigDecimal standardAmount = entryDynObj.getBigDecimal("standardamount");
            // Example: pool 100 over three equal standard amounts gives 33.33 to each of the first
            // two lines.
            BigDecimal sumKneadTaxAmount = sumStandardAmount.compareTo(BigDecimal.ZERO) == 0?BigDecimal.ZERO:standardAmount.multiply(sumTaxAmount).divide(sumStandardAmount,amountPrecision,RoundingMode.HALF_UP);
            // The last line takes pool minus what was already handed out, 100 − 66.66 = 33.34, but
            // only when its own proportional share is positive; otherwise it keeps the rounded
            // share.
            if(i == kneadPriceList.size() - 1 && sumKneadTaxAmount.compareTo(BigDecimal.ZERO)>0){
                sumKneadTaxAmount = sumTaxAmount.subtract(useKneadTaxAmount);
            }
            setKneadtaxamount(entryDynObj,sumKneadTaxAmount,standardAmount,amountPrecision);
            useKneadTaxAmount = useKneadTaxAmount.add(sumKneadTaxAmount);
            i++;
        }
    }

    /**
     * 计算收款折扣分摊、自动使用金额及挤占金额
     */
    public  static void calRecDiscount(DynamicObject[] orderDynObjs) {
        // Order matters. Allocation rows are rebuilt from the current rec usage first, then
        // auto-use amounts are added and allocated on top, and knead amounts are computed last
        // from line values as they stand after both passes.
        if(CommonUtils.isNull(orderDynObjs)){
            return;
        }

        setOrderEntryRecDiscount(orderDynObjs, true, false);
        autoCalRecEntryUseAmount(orderDynObjs, true);
        calculateKneadtaxamount(orderDynObjs);
    }

    /**
     * 自动计算返利使用金额
     */
    private static void autoCalRecEntryUseAmount(DynamicObject[] orderDynObjs, boolean isAdd){
        // With isAdd true, picks rec entries whose offset type is not "4", whose offset has
        // isautouse set, and whose account lacks issupportitem. With isAdd false, picks entries
        // holding a nonzero autouserebateamount so their auto amount can be undone.
        for(DynamicObject orderDynObj: orderDynObjs){
            DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
            List<DynamicObject> recEntryList = recEntryColl.stream()
                    .filter(o->isAdd?
                            !"4".equals(DynamicObjectUtils.getString(o.getDynamicObject("receiptoffsetid"),"type")) //类型4不自动使用
                                    && DynamicObjectUtils.getBoolean(o.getDynamicObject("receiptoffsetid"),"isautouse")
                                    && !DynamicObjectUtils.getBoolean(o.getDynamicObject("accounttypeid"),"issupportitem")//单据渠道余额比例不参与自动扣减
                            :o.getBigDecimal("autouserebateamount").compareTo(BigDecimal.ZERO)!=0).collect(Collectors.toList());
            // Each order is handled on its own, with its own entry list, precision and allocation
            // rows.
            autoCalRecEntryUseAmount(orderDynObj, recEntryList, isAdd);
        }
    }

    /**
     * isAdd true folds autouserebateamount into usedamount and allocates any positive auto amount
     * across the eligible lines. isAdd false puts usedamount back to billamount and zeroes the
     * auto amount.
     */
    private static void autoCalRecEntryUseAmount(DynamicObject orderDynObj, List<DynamicObject> recEntryList, boolean isAdd){
        DynamicObjectCollection recDiscountEntryColl = orderDynObj.getDynamicObjectCollection("recdiscountentry");
        //单据类型是否为变更单
        boolean isChangeBill = "ocbsoc_xsaleorder".equals(orderDynObj.getDynamicObjectType().getName());
        int amountPrecision = getAmtPrecision((DynamicObject)orderDynObj.get("settlecurrencyid"));
        boolean isSet = false;
        for (DynamicObject recEntryDynObj : recEntryList) {
            BigDecimal useAmount = recEntryDynObj.getBigDecimal("usedamount");
            if (isAdd) {
                BigDecimal autoUseRebateAmount = recEntryDynObj.getBigDecimal("autouserebateamount");
                // autouserebateamount is left as it is, so each isAdd call adds it to usedamount
                // again. Example: used 100 and auto 30 become used 130.
                recEntryDynObj.set("usedamount", useAmount.add(autoUseRebateAmount));
                recEntryDynObj.set("actualusedamount", recEntryDynObj.getBigDecimal("usedamount").subtract(recEntryDynObj.getBigDecimal("closeusedamount")));
                //计算分摊数据
                if (autoUseRebateAmount.compareTo(BigDecimal.ZERO) > 0) {
                    //获取可参与分摊的订单行及其价税合计
                    DynamicObjectCollection entryColl = orderDynObj.getDynamicObjectCollection("itementry");
                    // Lines qualify with positive taxamount, not combine goods, and an order-line
                    // type whose offsettype is not "1"; those offsettype "1" lines are handled by
                    // account elsewhere.
                    List<DynamicObject> orderEntryList = entryColl.stream().filter(o -> o.getBigDecimal("taxamount").compareTo(BigDecimal.ZERO) > 0 && !GoodsTypeEnum.COMBINEGOODS.getValue().equals(DynamicObjectUtils.getStrPkValue(o.getDynamicObject("itemid"), "itemtypeid")) && !"1".equals(DynamicObjectUtils.getString(o.getDynamicObject("orderlinetypeid"), "offsettype"))).collect(Collectors.toList());
                    BigDecimal sumTaxAmount = orderEntryList.stream().map(obj -> obj.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    // The auto amount is split in proportion to taxamount over these lines, with
                    // setRecDiscount true, so line recdiscount grows when the entry shares
                    // offsets.
                    List<DynamicObject> recDiscountEntryList = setEntryRecDiscountByAccountId(recEntryDynObj, recDiscountEntryColl, orderEntryList, sumTaxAmount, autoUseRebateAmount, amountPrecision, true);
                    setRecDiscountRecEntryId(recDiscountEntryList, recEntryDynObj, isChangeBill);
                    // New rows are appended; existing allocation rows from earlier passes stay in
                    // place.
                    recDiscountEntryColl.addAll(recDiscountEntryList);
                    isSet = true;
                }
            } else {
                // Undo form: billamount 100 with used 130 and auto 30 becomes used 100, auto 0,
                // and actualusedamount 100 − closeusedamount.
                recEntryDynObj.set("usedamount", recEntryDynObj.getBigDecimal("billamount"));
                recEntryDynObj.set("autouserebateamount", BigDecimal.ZERO);
                recEntryDynObj.set("actualusedamount", recEntryDynObj.getBigDecimal("usedamount").subtract(recEntryDynObj.getBigDecimal("closeusedamount")));
            }
        }
        //按收款折扣重新计算订单行
        if (isSet) {
            // Lines are recomputed only when at least one allocation was added, using seq − 1 as
            // the row index.
            SaleOrderAlgorithmForBotp orderAlgo = new SaleOrderAlgorithmForBotp(orderDynObj);
            DynamicObjectCollection entryColl = orderDynObj.getDynamicObjectCollection("itementry");
            for (DynamicObject entryDynObj : entryColl) {
                orderAlgo.calByEntryChange("recdiscount", entryDynObj.getInt("seq") - 1);
            }
            // 加载引用字段
            if (!CommonUtils.isNull(recDiscountEntryColl)) {
                // The new rows carry references set by id only, such as recaccounttypeid_id;
                // loadRefence fills in the referenced objects.
                BusinessDataServiceHelper.loadRefence(recDiscountEntryColl.toArray(), recDiscountEntryColl.getDynamicObjectType());
            }
        }
    }

    /**
     * 设置自动使用金额
     */
    public static void setAutoUseRebateAmount(DynamicObject orderDynObj){
        // Sets autouserebateamount on type "1" auto-use entries so their total usage reaches
        // billrebateamount. Candidates are visited in collection order, each capped by its
        // account's remaining balance.
        BigDecimal billRebateAmount = orderDynObj.getBigDecimal("billrebateamount");
        DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
        // Usage already counted is every entry's usedamount except type "2".
        BigDecimal sumUsedAmount = recEntryColl.stream().filter(o ->!"2".equals(DynamicObjectUtils.getString(o.getDynamicObject("receiptoffsetid"),"type"))).map(obj->obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
        List<DynamicObject> recEntryList = recEntryColl.stream().filter(
                o -> "1".equals(DynamicObjectUtils.getString(o.getDynamicObject("receiptoffsetid"),"type"))
                        && DynamicObjectUtils.getBoolean(o.getDynamicObject("receiptoffsetid"),"isautouse")
                        && !DynamicObjectUtils.getBoolean(o.getDynamicObject("accounttypeid"),"issupportitem")//单据渠道余额比例不参与自动扣减
        ).collect(Collectors.toList());

        // Example: target 100 with 30 already used leaves a gap of 70. An entry with 50 available
        // gets 50, and the next with 40 available gets the remaining 20.
        BigDecimal diffRebateAmount = billRebateAmount.subtract(sumUsedAmount);
        boolean isCal = false;
        for(DynamicObject recEntryDynObj: recEntryList){
            long accountId = DynamicObjectUtils.getPkValue(recEntryDynObj, "accounttypeid");
            BigDecimal useAmount = recEntryDynObj.getBigDecimal("usedamount");
            // Available balance is the account's remote balance minus what this entry already
            // uses; each candidate costs one remote balance lookup.
            BigDecimal availableBalanceAmount = getAvailableBalanceAmount(orderDynObj,accountId).subtract(useAmount);
            if(diffRebateAmount.compareTo(BigDecimal.ZERO) > 0){
                if(diffRebateAmount.compareTo(availableBalanceAmount)>0){
                    // A negative available balance is treated as zero, so the entry gets 0 and the
                    // gap is unchanged.
                    availableBalanceAmount = availableBalanceAmount.compareTo(BigDecimal.ZERO)>0 ? availableBalanceAmount : BigDecimal.ZERO;
                    recEntryDynObj.set("autouserebateamount", availableBalanceAmount);
                    diffRebateAmount = diffRebateAmount.subtract(availableBalanceAmount);
                }else{
                    recEntryDynObj.set("autouserebateamount", diffRebateAmount);
                    diffRebateAmount = BigDecimal.ZERO;
                }
                // Once the gap is zero, later candidates are skipped and keep any earlier
                // autouserebateamount. With no gap at the start, no candidate is changed.
                isCal = true;
            }
        }

        if(isCal){
            // Totals are refreshed only when at least one candidate was set.
            setSumUnRecAmount(orderDynObj, false);
        }
    }


    /**
     * 获取账户可用余额
     */
    private static BigDecimal getAvailableBalanceAmount(DynamicObject orderDynObj,long accountId){
        // Gathers the keys for the balance lookup; the customer comes from the balance channel's
        // customer field, not from an order field.
        long settleOrgId = DynamicObjectUtils.getPkValue(orderDynObj,"settleorgid");
        long customerId =  DynamicObjectUtils.getPkValue(orderDynObj.getDynamicObject("balancechannelid"),"customer");
        long channelId = DynamicObjectUtils.getPkValue(orderDynObj,"balancechannelid");
        long settleCurrencyId = DynamicObjectUtils.getPkValue(orderDynObj,"settlecurrencyid");
        long saleChannelId =  DynamicObjectUtils.getPkValue(orderDynObj,"salechannelid");
        return SaleOrderBusinessHelper.getAvailableBalanceAmount(settleOrgId, customerId, channelId, saleChannelId, settleCurrencyId, accountId);
    }
    /**
     * 根据实体创建收款折扣分摊分录
     */
    public static void createEntryRecDiscount(DynamicObject orderDynObj) {
        // Rebuilds allocation rows for one order without changing line recdiscount (setRecDiscount
        // false). Line bases count their existing recdiscount (containRecDiscount true).
        setOrderEntryRecDiscount(new DynamicObject[]{orderDynObj}, false, true);
    }

    /**
     * 设置分录收款折扣
     */
    private static void setOrderEntryRecDiscount(DynamicObject[] orderDynObjs, boolean setRecDiscount, boolean containRecDiscount){
        // Per order, wipes and rebuilds every allocation row, then recomputes each line. Orders
        // with sumreceivableamount of zero or less are skipped and keep their rows.
        for(DynamicObject orderDynObj: orderDynObjs) {
            BigDecimal sumreceivableamount = (BigDecimal) orderDynObj.get("sumreceivableamount");
            if(sumreceivableamount.compareTo(BigDecimal.ZERO) <= 0){
                continue;
            }

            int amountPrecision = getAmtPrecision((DynamicObject)orderDynObj.get("settlecurrencyid"));
            DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");

            // 是否共用折扣
            for(DynamicObject recEntryDynObj: recEntryColl){
                // Copies isshareoffset from each offset definition onto the rec entry, because
                // allocation reads the flag from the entry.
                recEntryDynObj.set("isshareoffset", DynamicObjectUtils.getBoolean(recEntryDynObj.getDynamicObject("receiptoffsetid"), "isshareoffset"));
            }

            SaleOrderAlgorithmForBotp orderAlgo = new SaleOrderAlgorithmForBotp(orderDynObj);
            DynamicObjectCollection recDiscountEntryColl = orderDynObj.getDynamicObjectCollection("recdiscountentry");
            //清除原有记录
            recDiscountEntryColl.clear();

            // 分配标准收款折扣
            setEntryRecDiscountByStandard(orderDynObj, recEntryColl, sumreceivableamount, amountPrecision, setRecDiscount, containRecDiscount);
            // 分配其他订单行核销
            setEntryRecDiscountByOrderLineType(orderDynObj, recEntryColl, amountPrecision, setRecDiscount, containRecDiscount);

            DynamicObjectCollection entryColl = orderDynObj.getDynamicObjectCollection("itementry");
            for (DynamicObject entryDynObj : entryColl) {
                // With setRecDiscount true, line recdiscount was added to, not overwritten, during
                // the passes; callers that want fresh values zero it first, as
                // batchEditSourceOrder does for the lines it changes.
                orderAlgo.calByEntryChange("recdiscount", entryDynObj.getInt("seq") - 1);
            }
            // 加载引用字段
            if(!CommonUtils.isNull(recDiscountEntryColl)){
                BusinessDataServiceHelper.loadRefence(recDiscountEntryColl.toArray(), recDiscountEntryColl.getDynamicObjectType());
            }

            for (DynamicObject recEntryDynObj : recEntryColl) {
                // Re-derives actualusedamount as used minus close for every rec entry after the
                // passes.
                recEntryDynObj.set("actualusedamount", recEntryDynObj.getBigDecimal("usedamount").subtract(recEntryDynObj.getBigDecimal("closeusedamount")));
            }
        }
    }

    /**
     * 收款重新释放金额占用
     */
    public static void CancelCalRecDiscount(DynamicObject[] orderDynObjs) {
        // Undoes receipt discounts in this order: auto-use amounts back out, then the fixed-offset
        // entries cleared, then each order's lines, totals and allocation rows reset. Nothing is
        // saved.
        if(CommonUtils.isNull(orderDynObjs)){
            return;
        }

        // Runs before cancelPaymentRecEntryUsedAmount so usedamount is first restored to
        // billamount and then zeroed for the matching entries.
        autoCalRecEntryUseAmount(orderDynObjs, false);
        cancelPaymentRecEntryUsedAmount(DynamicObjectUtils.convertDynamicObjList(orderDynObjs));

        // 单据头释放
        for (DynamicObject orderDynObj : orderDynObjs) {
            int amountPrecision = getAmtPrecision((DynamicObject)orderDynObj.get("settlecurrencyid"));
            SaleOrderAlgorithmForBotp orderAlgo = new SaleOrderAlgorithmForBotp(orderDynObj);
            DynamicObjectCollection entryColl = orderDynObj.getDynamicObjectCollection("itementry");
            for (int i = 0, size = entryColl.size(); i < size; i++) {
                // Every line's recdiscount is zeroed and the line recomputed by row index,
                // whatever its earlier allocation.
                entryColl.get(i).set("recdiscount", BigDecimal.ZERO);
                orderAlgo.calByEntryChange("recdiscount", i);
                // Also zeroes the plan-row knead and standard amounts; with more than one plan row
                // this divides by approveqty, which must be nonzero.
                setKneadtaxamount(entryColl.get(i),BigDecimal.ZERO,BigDecimal.ZERO,amountPrecision);
            }
            setSumUnRecAmount(orderDynObj, false);
            BigDecimal sumUnRecAmount = orderDynObj.getBigDecimal("sumunrecamount");
            if(sumUnRecAmount.compareTo(BigDecimal.ZERO) > 0){
                // Marks the order unpaid only when something is left unreceived; a fully covered
                // order keeps its paystatus.
                orderDynObj.set("paystatus", SaleOrderReceStatus.NO_RECE.getFlagStr());
            }

            DynamicObjectCollection recDiscountEntryColl = orderDynObj.getDynamicObjectCollection("recdiscountentry");
            // The allocation rows are cleared last, after line recomputation no longer needs them.
            recDiscountEntryColl.clear();
        }
    }

    /**
     * 重新计算总已收款金额和总未收款金额
     */
    public static void calcualteSumUnRecAmount(DynamicObject orderDynObj){
        // Takes the used total from B2BOrderAlgorithmForBotp.sumRecEntryUsedAmount, not from
        // getRebateSumUsedAmount, and sets unreceived as receivable minus that total.
        BigDecimal sumUsedAmount = (new B2BOrderAlgorithmForBotp(orderDynObj)).sumRecEntryUsedAmount();
        orderDynObj.set("sumrecamount", sumUsedAmount);
        orderDynObj.set("sumunrecamount", orderDynObj.getBigDecimal("sumreceivableamount").subtract(sumUsedAmount));
    }

    /**
     * 重新计算总已收款金额和总未收款金额
     * 忽略付款时，已有付款使用金额则不重新计算
     */
    private static void setSumUnRecAmount(DynamicObject orderDynObj, boolean isIgnorePayment){
        // Recomputes sumrecamount and sumunrecamount from rebate usage. With isIgnorePayment true
        // it leaves the totals untouched once any type "2" entry has positive usage.
        DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
        BigDecimal sumPaymentUsedAmount = recEntryColl.stream().filter(obj ->"2".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"),"type"))).map(obj->obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
        if(isIgnorePayment && sumPaymentUsedAmount.compareTo(BigDecimal.ZERO)>0){
            return;
        }

        // 要统计的应收金额
        BigDecimal sumreceivableamount = (BigDecimal) orderDynObj.get("sumreceivableamount");
        // 统计核销金额
        BigDecimal sumUsedAmount = getRebateSumUsedAmount(orderDynObj);
        orderDynObj.set("sumrecamount", sumUsedAmount);
        // Example: receivable 500 with rebate usage 120 gives sumrecamount 120 and sumunrecamount
        // 380; usage above receivable gives a negative unreceived amount.
        orderDynObj.set("sumunrecamount", sumreceivableamount.subtract(sumUsedAmount));
    }

    /**
     * 获取返利总使用金额
     */
    private static BigDecimal getRebateSumUsedAmount(DynamicObject orderDynObj){
        // Sums usedamount over entries of every type except "2" and "3", adding
        // autouserebateamount while the order is a draft, then subtracts the usedamount of type
        // "3" entries.
        DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
        List<String> typeList = Arrays.asList("3","2");
        boolean isDraft = StatusEnum.DRAFT.getValue().equals(DynamicObjectUtils.getString(orderDynObj, "billstatus"));
        // Example: a draft with a type "1" entry at used 50 and auto 20, a type "3" entry at 10,
        // and a type "2" entry at 300 gives 70 − 10 = 60.
        BigDecimal sumUsedAmount = recEntryColl.stream().filter(obj ->!typeList.contains(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"),"type"))).map(obj->isDraft?obj.getBigDecimal("usedamount").add(obj.getBigDecimal("autouserebateamount")):obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
        BigDecimal manualUsedAmount = recEntryColl.stream().filter(obj ->"3".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"),"type"))).map(obj->obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO,BigDecimal::add).negate();
        sumUsedAmount = sumUsedAmount.add(manualUsedAmount);
        return sumUsedAmount;
    }

    /**
     * Always saves; the three-argument overload lets the caller postpone saving.
     */
    public static void saveSaleOrderPaystatus(List<DynamicObject> billDynObjList,List<OrderRecCheckResult> checkResultList) {
        saveSaleOrderBill(billDynObjList,checkResultList, true);
    }

    /**
     * 保存单据状态
     */
    public static void saveSaleOrderPaystatus(List<DynamicObject> billDynObjList,List<OrderRecCheckResult> checkResultList,boolean isAutoSave) {
        saveSaleOrderBill(billDynObjList,checkResultList, isAutoSave);
    }

    /**
     * For each order with a check result, sets paystatus, update-money time and totals, and
     * ensures the fixed-offset rec entry. Orders without a result are neither changed nor saved,
     * and only the first result per order is used.
     */
    private static void saveSaleOrderBill(List<DynamicObject> billDynObjList, List<OrderRecCheckResult> checkResultList, boolean isAutoSave) {
        List<DynamicObject> saveDynObjList = new ArrayList<>(billDynObjList.size());
        for (DynamicObject billDynObj : billDynObjList) {
            List<OrderRecCheckResult> saleOrderCheckResultList = checkResultList.stream()
                    .filter(checkResult -> billDynObj.getLong("id") == checkResult.getOrderId())
                    .collect(Collectors.toList());
            if (CommonUtils.isNull(saleOrderCheckResultList)) {
                continue;
            }
            OrderRecCheckResult orderRecCheckResult = saleOrderCheckResultList.get(0);
            // Only RecCheckStatusEnum.PAYMENT marks the order received; every other status marks
            // it unpaid.
            if (RecCheckStatusEnum.PAYMENT.equals(orderRecCheckResult.getRecCheckStatus())) {
                billDynObj.set("paystatus", SaleOrderReceStatus.ALREADY_RECE.getFlagStr());
            } else {
                billDynObj.set("paystatus", SaleOrderReceStatus.NO_RECE.getFlagStr());
            }
            String value = DynamicObjectUtils.getString(billDynObj, "updatemoneytime");
            // An order already set to update money on SUBMIT or AUDIT keeps that setting; any
            // other value is replaced by the check result's time.
            if (!ControlTimeEnum.SUBMIT.getValue().equals(value) && !ControlTimeEnum.AUDIT.getValue().equals(value)) {
                billDynObj.set("updatemoneytime", orderRecCheckResult.getUpdateMoneyTime().getValue());
            }
            // isIgnorePayment true keeps totals already driven by type "2" usage.
            setSumUnRecAmount(billDynObj, true);

            // Runs after paystatus is set, because the default entry's used and auto amounts
            // depend on whether the order is received.
            createDefaultPaymentRecEntry(billDynObj, orderRecCheckResult);
            saveDynObjList.add(billDynObj);
        }
        // 保存单据
        if (!CommonUtils.isNull(saveDynObjList) && isAutoSave) {
            // A single save covers every processed order, and only when isAutoSave is true.
            SaveServiceHelper.save(saveDynObjList.toArray(new DynamicObject[0]));
        }

    }

    /**
     * 批量修改订单
     *
     * @param sourceBillNeedChangeQtyMap key 订单Id_订单明细id
     * @return 错误提示
     */
    public static String batchEditSourceOrder(Map<String, BigDecimal> sourceBillNeedChangeQtyMap, boolean isNeedSave) {
        // Keys are "orderId_entryId". A key without "_" throws ArrayIndexOutOfBoundsException in
        // the per-order loop, and a non-numeric part throws NumberFormatException.
        List<Long> ids = sourceBillNeedChangeQtyMap.keySet().stream().map(r -> Long.parseLong(r.split("_")[0]))
                .collect(Collectors.toList());
        DynamicObjectType dataType = MetadataServiceHelper.getDataEntityType("ocbsoc_saleorder");
        DynamicObject[] saleOrderList = BusinessDataServiceHelper.load(ids.toArray(), dataType);
        if (saleOrderList == null || saleOrderList.length == 0) {
            // Returns "" when none of the ids load; the empty string also means success at the
            // end.
            return "";
        }
        // Collects each changed order's rec usedamount by rec entry id before money rules change
        // it; it later serves as the "old" side of the account adjustments.
        Map<Long, BigDecimal> oldRecDiscountMap = new HashMap<>();
        //订单金额规则值
        Map<String, OcdbdMoneyRuleResult> resultMap = SaleOrderBusinessHelper.getMoneyRuleResultMapBySaleOrder(saleOrderList);
        for (DynamicObject saleOrder : saleOrderList) {
            long billId = saleOrder.getLong("id");
            // The money-rule result for this order is looked up once and passed to setRecEntry for
            // the usage cap.
            OcdbdMoneyRuleResult ruleResult = SaleOrderBusinessHelper.getMoneyRuleResultBySaleOrder(resultMap, saleOrder);
            SaleOrderAlgorithmForBotp saleOrderAlgo = new SaleOrderAlgorithmForBotp(saleOrder);
            boolean isEdit = false;

            // 循环遍历所有要修改的订单行
            for (Map.Entry<String, BigDecimal> qtyEntry : sourceBillNeedChangeQtyMap.entrySet()) {
                // Each order scans the whole map and acts only on keys whose order id equals its
                // own.
                long needChangeBillId = Long.parseLong(qtyEntry.getKey().split("_")[0]);
                long needChangeEntryId = Long.parseLong(qtyEntry.getKey().split("_")[1]);
                // 匹配到对应单据时处理
                if (billId == needChangeBillId) {
                    DynamicObjectCollection itemEntry = saleOrder.getDynamicObjectCollection("itementry");
                    DynamicObject entry = itemEntry.stream().filter(r -> r.getLong("id") == needChangeEntryId)
                            .findFirst().orElse(null);
                    if (entry == null) {
                        // A key naming a line that is not on the order is skipped without error.
                        continue;
                    }
                    //设置数量
                    entry.set("approveqty", qtyEntry.getValue());

                    //同步计划行数量
                    DynamicObjectCollection subEntryList = entry.getDynamicObjectCollection("subentryentity");
                    // Only the first plan row gets the new quantity and drives the plan-row
                    // recomputation; further plan rows are not touched here.
                    if (subEntryList !=null && !subEntryList.isEmpty()) {
                        //设置计划行数量
                        subEntryList.get(0).set("sub_qty", qtyEntry.getValue());
                        // 按计划行数量重新计算
                        saleOrderAlgo.calQtysBySubQty(subEntryList.get(0));
                    }
                    // 行下标从0开始，seq从1开始
                    int needChangeRowId = entry.getInt("seq") - 1;
                    // 收款分摊归零
                    itemEntry.get(needChangeRowId).set("recdiscount", BigDecimal.ZERO);
                    // 重新计算明细行其他数据
                    saleOrderAlgo.calQtysByApproveQty(needChangeRowId);
                    // Quantities come from approveqty first, then amounts from quantity, then
                    // standard amounts, so each step reads values the previous one set.
                    saleOrderAlgo.calByQty(needChangeRowId);
                    saleOrderAlgo.calStandardAmount(needChangeRowId);

                    //处理组合行业务逻辑,修改组合主商品审批量后管理组合子商品的数量
                    editCombEntry(saleOrder, needChangeRowId, saleOrderAlgo);
                    isEdit = true;
                }
            }
            //修改主表数据
            if (isEdit) {
                // Header totals are recomputed once per changed order, after all of its lines are
                // edited.
                saleOrderAlgo.calTotalFields();

                // The snapshot is taken before setRecEntry rewrites usedamount; taken afterwards,
                // old and new would match and no account change would be posted.
                setRecDiscountMap(saleOrder,oldRecDiscountMap);
                setRecEntry(saleOrder, ruleResult);
                saleOrder.set("sumrecamount", BigDecimal.ZERO);
                // Adds the unreceived amount set by setRecEntry onto fixed-offset entries that had
                // usage before the edit.
                setPaymentRecEntry(saleOrder, oldRecDiscountMap);
            }
        }
        // Runs over every loaded order, including those with no matching line, so their
        // allocations are rebuilt too.
        calRecDiscount(saleOrderList);

        if (isNeedSave) {
            OperateOption operateOption = CommonUtils.getOperateOption();
            // The save is told to skip receipt checking through the ignorereccheck option.
            operateOption.setVariableValue("ignorereccheck", String.valueOf(true));
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ocbsoc_saleorder",saleOrderList, operateOption);
            if (!saveResult.isSuccess()) {
                // On save failure the account adjustments below are not posted and the error text
                // is returned.
                return OperationResultUtil.getErrorInfoMsg(saveResult);
            }
        }

        // Posts the old-versus-new usage differences, also when isNeedSave is false.
        batchEditUpdateRecDiscount(saleOrderList, oldRecDiscountMap);
        return "";
    }

    //设置回款记录
    private static void setPaymentRecEntry(DynamicObject saleOrder, Map<Long, BigDecimal> oldRecDiscountMap) {
        // Adds the order's positive sumunrecamount to every rec entry with the fixed offset id
        // whose snapshot usedamount was positive. Example: unreceived 40 on an entry now at 60
        // gives 100. Nothing changes when unreceived is zero or negative.
        BigDecimal sumunrecamount = saleOrder.getBigDecimal("sumunrecamount");
        if(sumunrecamount.compareTo(BigDecimal.ZERO)<=0){
            return;
        }
        DynamicObjectCollection recEntryList = saleOrder.getDynamicObjectCollection("recentryentity");
        for (DynamicObject recEntryDynObj : recEntryList) {
            // The snapshot map must hold every such entry's id; setRecDiscountMap fills it from
            // this same order's rec entries.
            if(recEntryDynObj.getLong("receiptoffsetid.id")== 1026781817216422912L
                    && oldRecDiscountMap.get(recEntryDynObj.getLong("id")).compareTo(BigDecimal.ZERO)>0){
                recEntryDynObj.set("usedamount",recEntryDynObj.getBigDecimal("usedamount").add(sumunrecamount));

            }
        }
    }

    /**
     * 编辑组合行
     */
    public static void editCombEntry(DynamicObject saleOrder,int needChangeRowId,SaleOrderAlgorithmForBotp saleOrderAlgo){
        // Rescales the combine-goods children of the given line. A child is any later line whose
        // combineparentid equals the parent's id; lines before the parent are not searched, and a
        // parent without an id yet changes nothing.
        DynamicObjectCollection itemEntry = saleOrder.getDynamicObjectCollection("itementry");
        DynamicObject entry = itemEntry.get(needChangeRowId);
        if(!isCombEntry(entry.getDynamicObject("itemid"))){
            return;
        }
        int index ;
        long entryId = entry.getLong("id");
        int count = itemEntry.size() - needChangeRowId;
        DynamicObject entryDynObj;
        for (int i = 1; i < count; i++) {
            index =needChangeRowId+i;
            entryDynObj = itemEntry.get(index);
            if (entryId > 0 && entryId == entryDynObj.getLong("combineparentid")) {
                //重新对单位数量，基本单位数量，吊牌金额，标准金额进行赋值
                BigDecimal approveQty = entry.getBigDecimal("approveqty");
                BigDecimal subItemQty = entryDynObj.getBigDecimal("subitemqty");
                // Child quantity is parent approveqty × subitemqty. Example: parent 3 and
                // subitemqty 2 give 6 on the child and on its first plan row.
                entryDynObj.set("approveqty",approveQty.multiply(subItemQty));
                // Children are recomputed from approveqty before their plan row is set, the
                // reverse of the parent's order in batchEditSourceOrder.
                saleOrderAlgo.calQtysByApproveQty(index);
                saleOrderAlgo.calByQty(index);
                saleOrderAlgo.calStandardAmount(index);
                DynamicObjectCollection subEntryList = entryDynObj.getDynamicObjectCollection("subentryentity");
                if(subEntryList !=null && !subEntryList.isEmpty()){
                    subEntryList.get(0).set("sub_qty",approveQty.multiply(subItemQty));
                    saleOrderAlgo.calQtysBySubQty(subEntryList.get(0));
                }
            }
        }
    }

    /**
     * Stores each rec entry's current usedamount under its id; a repeated id keeps the last value.
     */
    private static void setRecDiscountMap(DynamicObject saleOrder ,Map<Long, BigDecimal> recDiscountMap){
        DynamicObjectCollection recEntryList = saleOrder.getDynamicObjectCollection("recentryentity");
        for (DynamicObject recEntryDynObj : recEntryList) {
            recDiscountMap.put(recEntryDynObj.getLong("id"),recEntryDynObj.getBigDecimal("usedamount"));

        }
    }

    /**
     * Applies money rules to a loaded order's rec entries. Fixed-offset entries lose usage unless
     * their account is the money account of an offsettype "1" line, and such accounts get usage
     * equal to their lines' tax total. Other non-type-"2" usage is then capped at a rate of the
     * order tax, and header totals are rewritten.
     */
    public static void setRecEntry(DynamicObject saleOrder, OcdbdMoneyRuleResult ruleResult) {
        DynamicObjectCollection recEntryList = saleOrder.getDynamicObjectCollection("recentryentity");
        DynamicObjectCollection itemEntryColl = saleOrder.getDynamicObjectCollection("itementry");
        Set<Long> accountIdSet = itemEntryColl.stream().filter(dynObj -> "1".equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"), "offsettype")))
                        .map(dynObj -> DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("orderlinetypeid"), "moneyaccountid"))
                        .collect(Collectors.toSet());
        // 默认应收款清空
        for(DynamicObject recEntryDynObj : recEntryList){
            // Clearing sets usedamount to null rather than zero for fixed-offset entries whose
            // account no offsettype "1" line uses.
            if(DynamicObjectUtils.getPkValue(recEntryDynObj, "receiptoffsetid") == 1026781817216422912L && !accountIdSet.contains(DynamicObjectUtils.getPkValue(recEntryDynObj, "accounttypeid"))) {
                recEntryDynObj.set("usedamount", null);
            }
        }
        Map<Long, List<DynamicObject>> orderLineTypeMap = itemEntryColl.stream().filter(dynObj -> "1".equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"), "offsettype")))
                .collect(Collectors.groupingBy(dynObj -> DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("orderlinetypeid"), "moneyaccountid")));
        Set<Long> accountIds = orderLineTypeMap.keySet();
        for(Map.Entry<Long,List<DynamicObject>> entry : orderLineTypeMap.entrySet()){
            long accountId = entry.getKey();
            // Lines whose order-line type has no money account share key 0 and get no rec entry
            // here.
            if(accountId == 0){
                continue;
            }
            List<DynamicObject> itemEntryDynObjList = entry.getValue();
            // 含税金额
            BigDecimal sumTaxAmount = itemEntryDynObjList.stream().filter(dynObj -> !isCombEntry(dynObj.getDynamicObject("itemid"))).map(dynObj -> dynObj.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> recEntryDynObjList = recEntryList.stream().filter(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "accounttypeid") == accountId).collect(Collectors.toList());
            if(!CommonUtils.isNull(recEntryDynObjList)) {
                // Only the first rec entry with the account is set; it gets usedamount and
                // billamount equal to the tax total and isenough true.
                DynamicObject recEntryDynObj = recEntryDynObjList.get(0);
                recEntryDynObj.set("usedamount", sumTaxAmount);
                recEntryDynObj.set("billamount", sumTaxAmount);
                recEntryDynObj.set("isenough",Boolean.TRUE);
            }
        }
        //汇总订单含税金额
        BigDecimal sumTaxAmount = BigDecimal.ZERO;
        // The cap base is the tax of all lines, combine parents included, unlike the per-account
        // totals above.
        for(DynamicObject itemEntry: itemEntryColl){
            sumTaxAmount = sumTaxAmount.add(itemEntry.getBigDecimal("taxamount"));
        }
        BigDecimal sumManualUsedAmount = BigDecimal.ZERO;
        for(DynamicObject recEntryDynObj: recEntryList){
            DynamicObject receiptOffsetDynObj = recEntryDynObj.getDynamicObject("receiptoffsetid");
            BigDecimal usedAmount = recEntryDynObj.getBigDecimal("usedamount");
            if( (receiptOffsetDynObj!=null) && !"2".equals(receiptOffsetDynObj.getString("type"))){
                sumManualUsedAmount =sumManualUsedAmount.add(usedAmount);
            }
        }
        //订单金额规则校验，如果已经超出，则最后的返利扣减掉这个金额
        BigDecimal billAmount = sumTaxAmount.multiply(ruleResult.getAmountRate().divide(BigDecimalConstants.ONEHUNDRED));
        if(sumManualUsedAmount.compareTo(billAmount)>0){
            BigDecimal balance = sumManualUsedAmount.subtract(billAmount);
            //扣减返利金额
            for(DynamicObject recEntryDynObj: recEntryList){
                DynamicObject receiptOffsetDynObj = recEntryDynObj.getDynamicObject("receiptoffsetid");
                //判断是否为应收款，如果为应收款则跳过扣减，不做处理
                if( (receiptOffsetDynObj!=null) && !"2".equals(receiptOffsetDynObj.getString("type"))&&!accountIds.contains(DynamicObjectUtils.getPkValue(recEntryDynObj, "accounttypeid"))){
                    BigDecimal usedAmount = recEntryDynObj.getBigDecimal("usedamount");
                    // Example: excess 60 against entries using 40 then 50. The first drops to 0
                    // with 20 left over, the second drops to 30 and the loop stops.
                    if(usedAmount.compareTo(balance)>=0){
                        recEntryDynObj.set("usedamount",usedAmount.subtract(balance));
                        recEntryDynObj.set("isenough",Boolean.TRUE);
                        break;
                    }else{
                        recEntryDynObj.set("usedamount",BigDecimal.ZERO);
                        recEntryDynObj.set("isenough",Boolean.TRUE);
                        balance = balance.subtract(usedAmount);
                    }
                }
            }
        }

        // 统计让利金额
        BigDecimal sumUsedAmount = recEntryList.stream()
                .filter(obj -> "1".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type")) || "4".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type")))
                .map(obj -> obj.getBigDecimal("usedamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal manualUsedAmount = recEntryList.stream()
                .filter(obj -> "3".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type")))
                .map(obj -> obj.getBigDecimal("usedamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add).negate();
        sumUsedAmount = sumUsedAmount.add(manualUsedAmount);
        // 统计应收款
        BigDecimal sumReceivableAmount = (BigDecimal) saleOrder.get("sumreceivableamount");
        saleOrder.set("sumrecamount", sumUsedAmount);
        saleOrder.set("sumunrecamount", sumReceivableAmount.subtract(sumUsedAmount));
    }

    /**
     * 根据商家和渠道获取规则列表
     */
    public static OcdbdMoneyRuleResult getOcdbdMoneyRuleResult(Map<String, OcdbdMoneyRuleResult> resultMap, long settleOrgId, long channelId) {
        // 默认规则设置为30%
        OcdbdMoneyRuleResult defaultMoneyRuleVO = new OcdbdMoneyRuleResult();
        // Builds a fresh default each call: enabled "1", rate 30, amount 0. It is returned when
        // resultMap is null or empty or has no entry for the key.
        defaultMoneyRuleVO.setEnable("1");
        defaultMoneyRuleVO.setAmountRate(BigDecimal.valueOf(30.0));
        defaultMoneyRuleVO.setAmount(BigDecimal.ZERO);
        if(CommonUtils.isNull(resultMap)){
            return defaultMoneyRuleVO;
        }

        // The key is settleOrgId and channelId joined by StringUtils.join with ".", so the map
        // must have been filled with keys built the same way.
        String key = StringUtils.join(".", new Object[]{settleOrgId, channelId});
        OcdbdMoneyRuleResult result = resultMap.get(key);
        if(result != null){
            return  result;
        }

        return defaultMoneyRuleVO;
    }

    private static boolean isCombEntry(DynamicObject itemDynObj) {
        // A null item counts as not combine goods; the check compares the raw itemtypeid_id string
        // with the enum value.
        return  (itemDynObj != null) && GoodsTypeEnum.COMBINEGOODS.getValue().equals(itemDynObj.getString("itemtypeid_id"));
    }

    /**
     * 批量编辑更新返利金额
     */
    public static void batchEditUpdateRecDiscount(DynamicObject[] saleOrderList, Map<Long,BigDecimal> oldRecDiscountMap) {
        // Turns each rec entry's change between the snapshot and the current usedamount into one
        // record and sends them all in a single call to occ/occba
        // Occba_RebateAccountPoolService.batchUpdateRebateAccountList.
        if(CommonUtils.isNull(saleOrderList)){
            return;
        }
        List<AccountRecord> accountRecordList = new ArrayList<>(saleOrderList.length);
        for (DynamicObject orderDynObj : saleOrderList) {
            DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
            for (DynamicObject recEntryDynObj : recEntryColl) {
                BigDecimal usedamount = recEntryDynObj.getBigDecimal("usedamount");
                BigDecimal oldUseamount = oldRecDiscountMap.getOrDefault(recEntryDynObj.getLong("id"), usedamount);
                // change = old − new. Positive releases that much usage; negative uses more; neither
                // touches occupation; zero is skipped. Example: old 80 and new 50 release 30, while
                // old 50 and new 80 use 30. A rec entry missing from oldRecDiscountMap is unchanged.
                BigDecimal changeAmount = oldUseamount.subtract(usedamount);
                if (changeAmount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // Records are built as ordinary orders (bill type "B"); the usedamount copied in
                // by createAccountRecord is replaced below by the size of the change.
                AccountRecord accountRecord = createAccountRecord(orderDynObj, recEntryDynObj, false);
                // 如果旧金额减去新金额大于0，则释放金额，否则再次使用金额
                if(changeAmount.compareTo(BigDecimal.ZERO) > 0){
                    accountRecord.setUpdateType(AccountUpdateTypeEnum.useAmountRelease.getValue());
                } else {
                    accountRecord.setUpdateType(AccountUpdateTypeEnum.useAmount.getValue());
                }
                // updateOccupy false means only used amounts are adjusted; occupied amounts stay
                // as they are.
                accountRecord.setUpdateOccupy(false);
                accountRecord.setAmount(changeAmount.abs());
                accountRecordList.add(accountRecord);
            }
        }
        if (!CommonUtils.isNull(accountRecordList)) {
            // 调整返利
            DispatchServiceHelper.invokeBizService("occ", "occba", "Occba_RebateAccountPoolService", "batchUpdateRebateAccountList", new Object[]{accountRecordList});
        }
    }

    /**
     * 提交时占用金额
     */
    public static OperationResult batchUpdateOccupyAmountBySubmit(DynamicObject[] orderDynObjs, boolean isBillChange) {
        // Same as the full form with no hook for adjusting records.
        return batchUpdateOccupyAmountBySubmit(orderDynObjs, isBillChange, null);
    }

    /**
     * Returns null for an empty input or when no record qualifies; otherwise an OperationResult
     * that holds one error per failed service result. Submit occupies rebate usage, and type "2"
     * entries are used directly only when the order updates money on SUBMIT.
     */
    public static OperationResult batchUpdateOccupyAmountBySubmit(DynamicObject[] orderDynObjs, boolean isBillChange,ISetAccountRecord iAccountRecord) {
        OperationResult operationResult = null;
        if(CommonUtils.isNull(orderDynObjs)){
            return operationResult;
        }
        // 获取账户改变对象
        List<AccountRecord> accountRecordList = getAccountRecordList(orderDynObjs, isBillChange, iAccountRecord, "submit");
        if (!CommonUtils.isNull(accountRecordList)) {
            // 占用金额
            operationResult = saleOrderBatchUpdateRebateAccount(accountRecordList);
        }
        return operationResult;
    }

    private static OperationResult saleOrderBatchUpdateRebateAccount(List<AccountRecord> accountRecordList){
        OperationResult operationResult = new OperationResult();
        // The whole batch goes to BizServiceHelper.batchUpdateRebateAccount in one call.
        List<ServiceResult> serviceResultList = BizServiceHelper.batchUpdateRebateAccount(accountRecordList);
        if(!CollectionUtils.isEmpty(serviceResultList)){
            for(ServiceResult serviceResult: serviceResultList){
                if(!serviceResult.isSuccess()){
                    // Each failure becomes an error keyed by the service's bill id, so callers can
                    // tell failed orders from successful ones; the returned result is never null.
                    OperateErrorInfo errorInfo = new OperateErrorInfo("saleordererrorcode_001", ErrorLevel.Error, serviceResult.getBillId());
                    errorInfo.setMessage(serviceResult.getErrorMsg());
                    operationResult.addErrorInfo(errorInfo);
                }
            }
        }
        return operationResult;
    }

    /**
     * 撤销时恢复占用金额
     */
    public static OperationResult batchUpdateOccupyAmountByCancel(DynamicObject[] orderDynObjs, boolean isBillChange) {
        // Same as the full form with no hook for adjusting records.
        return batchUpdateOccupyAmountByCancel(orderDynObjs, isBillChange, null);
    }

    /**
     * Releases occupation set by submit; type "2" records follow the same SUBMIT timing rule and
     * are released as use rather than occupation.
     */
    public static OperationResult batchUpdateOccupyAmountByCancel(DynamicObject[] orderDynObjs, boolean isBillChange,ISetAccountRecord iAccountRecord) {
        OperationResult operationResult = null;
        if(CommonUtils.isNull(orderDynObjs)){
            return operationResult;
        }
        List<AccountRecord> accountRecordList = getAccountRecordList(orderDynObjs, isBillChange,iAccountRecord, "unsubmit");
        if(!CommonUtils.isNull(accountRecordList)){
            operationResult =saleOrderBatchUpdateRebateAccount(accountRecordList);
        }
        return operationResult;
    }

    /**
     * 审核时增加已使用金额并释放占用金额
     */
    public static OperationResult batchUpdateOccupyAmountByAudit(DynamicObject[] orderDynObjs, boolean isBillChange) {
        // Same as the full form with no hook for adjusting records.
        return batchUpdateOccupyAmountByAudit(orderDynObjs, isBillChange, null);
    }
    /**
     * Audit turns usage into used amounts; type "2" entries are included only when the order
     * updates money on AUDIT. Negative change-bill amounts are posted as releases of their
     * absolute value.
     */
    public static OperationResult batchUpdateOccupyAmountByAudit(DynamicObject[] orderDynObjs, boolean isBillChange,ISetAccountRecord iAccountRecord) {
        OperationResult operationResult = null;
        if(CommonUtils.isNull(orderDynObjs)){
            return operationResult;
        }
        List<AccountRecord> accountRecordList = getAccountRecordList(orderDynObjs, isBillChange, iAccountRecord, "audit");
        if(!CommonUtils.isNull(accountRecordList)){
            operationResult =saleOrderBatchUpdateRebateAccount(accountRecordList);
        }
        return operationResult;
    }

    /**
     * 反审核时释放使用金额并增加占用金额
     */
    public static OperationResult batchUpdateOccupyAmountByUnAudit(DynamicObject[] orderDynObjs, boolean isBillChange) {
        // Same as the full form with no hook for adjusting records.
        return batchUpdateOccupyAmountByUnAudit(orderDynObjs, isBillChange, null);
    }

    /**
     * Unaudit releases used amounts; for change bills the records leave occupation alone, and
     * negative amounts are posted as use.
     */
    public static OperationResult batchUpdateOccupyAmountByUnAudit(DynamicObject[] orderDynObjs, boolean isBillChange, ISetAccountRecord iAccountRecord) {
        OperationResult operationResult = null;
        if(CommonUtils.isNull(orderDynObjs)){
            return operationResult;
        }
        List<AccountRecord> accountRecordList = getAccountRecordList(orderDynObjs, isBillChange, iAccountRecord, "unaudit");
        if(!CommonUtils.isNull(accountRecordList)){
            operationResult =saleOrderBatchUpdateRebateAccount(accountRecordList);
        }
        return operationResult;
    }

    /**
     * 编辑，或改价，取消赠品标识等操作导致的返利重算
     */
    public static OperationResult batchUpdateAccountAmountByBizValid(DynamicObject[] orderDynObjs) {
        // Builds change-bill records for rec entries whose usedamount differs from oldusedamount,
        // when the old amount is positive or rebate amounts are enabled and the entry has an
        // account. Returns null for empty input or when nothing changed.
        OperationResult operationResult = null;
        if(CommonUtils.isNull(orderDynObjs)){
            return null;
        }

        boolean isuserebateamount = SysParamsUtil.isUseRebateAmount();
        // 二次占用
        List<AccountRecord> paymentAccountRecordList = new ArrayList<>(orderDynObjs.length);
        for (DynamicObject orderDynObj : orderDynObjs) {
            DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
            for (DynamicObject recEntryDynObj : recEntryColl) {
                BigDecimal usedamount = recEntryDynObj.getBigDecimal("usedamount");
                //老的返利使用金额
                BigDecimal oldUsedAmount = recEntryDynObj.getBigDecimal("oldusedamount");
                if((oldUsedAmount.compareTo(BigDecimal.ZERO) > 0 ||isuserebateamount)
                        && DynamicObjectUtils.getPkValue(recEntryDynObj,"accounttypeid")>0
                        && BigDecimal.ZERO.compareTo(usedamount.subtract(oldUsedAmount))!=0) {
                    // 使用金额调整
                    AccountRecord accountRecord = createAccountRecord(orderDynObj, recEntryDynObj, true);
                    // 新的返利使用金额大于老的使用金额，需要再次使用，否则需要释放
                    BigDecimal amount = accountRecord.getAmount().subtract(oldUsedAmount);
                    accountRecord.setAmount(amount.abs());
                    accountRecord.setUpdateOccupy(false);
                    accountRecord.setUpdateType(amount.compareTo(BigDecimal.ZERO)>0?AccountUpdateTypeEnum.useAmount.getValue():AccountUpdateTypeEnum.useAmountRelease.getValue());
                    paymentAccountRecordList.add(accountRecord);
                }
            }
        }
        if (!CommonUtils.isNull(paymentAccountRecordList)) {
            operationResult = saleOrderBatchUpdateRebateAccount(paymentAccountRecordList);
        }
        return operationResult;
    }

    /**
     * 核销返利金额
     * @param isAutoSave 是否需要保存
     */
    public static OperationResult releaseRebateAccountByRecCheck(DynamicObject[] orderDynObjs, boolean isAutoSave) {
        // Re-verifies selected orders, writes their receipt state, confirms the fixed-offset usage
        // against the rebate accounts, and rebuilds allocations for orders whose records
        // succeeded. Returns null for empty input or when rebate amounts are disabled.
        OperationResult operationResult = null;
        if(CommonUtils.isNull(orderDynObjs)){
            return operationResult;
        }

        // 未启用返利金额则不处理
        boolean isuserebateamount = SysParamsUtil.isUseRebateAmount();
        if(!isuserebateamount){
            return operationResult;
        }

        // Money-use settings are keyed by bill type id and passed to the order selection below.
        Map<Long,String> moneyUseSetDataMap = RebateServiceHelper.getMoneyUseSettingDataMap("ocbsoc_saleorder");
        // 获取需要触发的订单
        List<DynamicObject> billDynObjList = getVerifyOrderDynObjList(orderDynObjs,moneyUseSetDataMap);
        // 重新核销一次
        List<OrderRecCheckResult> checkResultList = RebateServiceHelper.verifySaleOrderRebateAccountAmount(billDynObjList);
        // 保存单据状态
        saveSaleOrderPaystatus(billDynObjList,checkResultList,false);
        // 确认使用已使用金额与自动使用金额
        List<AccountRecord> accountRecordList  = new ArrayList<>(billDynObjList.size());
        for (DynamicObject orderDynObj : billDynObjList) {
            DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
            // Only fixed-offset entries with some used or auto amount produce a record.
            List<DynamicObject> recEntryList = recEntryColl.stream().filter(
                    o -> (o.getBigDecimal("usedamount").compareTo(BigDecimal.ZERO)!=0 || o.getBigDecimal("autouserebateamount").compareTo(BigDecimal.ZERO)!=0) &&
                            DynamicObjectUtils.getPkValue(o, "receiptoffsetid") == 1026781817216422912L).collect(Collectors.toList());
            for (DynamicObject recEntryDynObj : recEntryList) {
                BigDecimal usedAmount = recEntryDynObj.getBigDecimal("usedamount");
                // 预占金额需要确认
                BigDecimal autoUsedAmount = recEntryDynObj.getBigDecimal("autouserebateamount");
                AccountRecord accountRecord = createAccountRecord(orderDynObj, recEntryDynObj, false);
                // 确认使用
                accountRecord.setUpdateType(AccountUpdateTypeEnum.useAmount.getValue());
                accountRecord.setUpdateOccupy(false);
                // Confirms used plus auto together as use. Example: used 0 and auto 75 post 75.
                accountRecord.setAmount(usedAmount.add(autoUsedAmount));
                accountRecordList.add(accountRecord);
            }
        }
        if (!CommonUtils.isNull(accountRecordList)) {
            operationResult = saleOrderBatchUpdateRebateAccount(accountRecordList);
            // Only orders that getOperateSuccessDynObjList reports as successful in this result
            // get their allocations rebuilt.
            List<DynamicObject> successDynObjList = CommonUtils.getOperateSuccessDynObjList(new OperationResult(), operationResult, billDynObjList);
            for (DynamicObject orderDynObj : successDynObjList) {
                int amountPrecision = getAmtPrecision((DynamicObject)orderDynObj.get("settlecurrencyid"));
                DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
                // 处理分摊折扣
                List<DynamicObject> recPaymentEntryList = recEntryColl.stream().filter(o -> o.getBigDecimal("usedamount").compareTo(BigDecimal.ZERO)!=0 && DynamicObjectUtils.getPkValue(o, "receiptoffsetid") == 1026781817216422912L).collect(Collectors.toList());
                // First the confirmed fixed-offset usage is spread over offsettype "1" lines of
                // the matching account, with setRecDiscount true.
                setEntryRecDiscountByOrderLineType(orderDynObj, recPaymentEntryList, amountPrecision, true, false);


                List<DynamicObject> recEntryList = recEntryColl.stream().filter(o -> o.getBigDecimal("autouserebateamount").compareTo(BigDecimal.ZERO)!=0 && DynamicObjectUtils.getPkValue(o, "receiptoffsetid") == 1026781817216422912L).collect(Collectors.toList());
                // Then auto amounts are folded into usedamount and allocated as well.
                autoCalRecEntryUseAmount(orderDynObj, recEntryList, true);

            }
        }

        // 保存单据
        if(isAutoSave && !billDynObjList.isEmpty()){
            // Every selected order is saved when isAutoSave is true, including orders whose
            // account update failed.
            SaveServiceHelper.save(billDynObjList.toArray(new DynamicObject[billDynObjList.size()]));
        }

        return operationResult;
    }

    /**
     * 获取需要重新核销的单据
     */
    private static List<DynamicObject> getVerifyOrderDynObjList(DynamicObject[] dynObjs, Map<Long,String> moneyUseSetDataMap){
        // Selects orders that have a money-use setting for their bill type, have no usage yet on
        // the fixed offset, are not drafts, and update money on SUBMIT by either the setting or
        // their own updatemoneytime.
        List<DynamicObject> billDynObjList = new ArrayList<>(dynObjs.length);
        for (DynamicObject orderDynObj : dynObjs) {
            long billTypeId = DynamicObjectUtils.getPkValue(orderDynObj, "billtypeid");
            String valueStr = moneyUseSetDataMap.get(billTypeId);
            if(StringUtils.isNotEmpty(valueStr)){
                // The control time is the third "_"-separated part of the setting; a setting with
                // fewer than three parts throws ArrayIndexOutOfBoundsException.
                String value =valueStr.split("_")[2];
                String updateMoneyTime = DynamicObjectUtils.getString( orderDynObj,"updatemoneytime");
                DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");

                // 汇总该核销项目的已使用金额
                BigDecimal sumUsedAmount = recEntryColl.stream().filter(o -> DynamicObjectUtils.getPkValue(o, "receiptoffsetid") == 1026781817216422912L).map(o -> o.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                if(sumUsedAmount.compareTo(BigDecimal.ZERO)==0 && !SaleOrderStatus.DRAFT.getValue().equals(orderDynObj.getString("billstatus"))
                        && ( ControlTimeEnum.SUBMIT.getValue().equals(value) || ControlTimeEnum.SUBMIT.getValue().equals(updateMoneyTime))
                ){
                    billDynObjList.add(orderDynObj);
                }
            }
        }
        return  billDynObjList;
    }

    /**
     * 整单关闭
     * 释放额度返回待核销返利金额
     */
    public static OperationResult releaseRebateAccountBySaleOrderClose(DynamicObject[] billDynObjs){
        // Whole-order close works on every line not yet CLOSED; returns null for empty input.
        if(CommonUtils.isNull( billDynObjs)){
            return null;
        }
        List<Long> orderEntryIdList = getSaleOrderEntryIdList(billDynObjs, true);
        return releaseRebateAccountByBillClose(billDynObjs, orderEntryIdList, false);
    }
    /**
     * 订单行关闭
     * 释放额度返回待核销返利金额
     */
    public static OperationResult releaseRebateAccountByEntryClose(DynamicObject[] billDynObjs, List<Long> orderEntryIdList){
        // Returns null when no line ids are given; the order array is not checked here.
        if(CommonUtils.isNull(orderEntryIdList)){
            return null;
        }
        return releaseRebateAccountByBillClose(billDynObjs, orderEntryIdList, true);
    }

    /**
     * 订单行列关闭
     * 释放额度返回待核销返利金额
     */
    private static OperationResult releaseRebateAccountByBillClose(DynamicObject[] billDynObjs, List<Long> orderEntryIdList, boolean isEntryOp){
        // Releases on the given orders first, then repeats on source orders of those that
        // succeeded, and merges both results. The id list reaching the source step was already
        // narrowed inside releaseRebateAccountBySaleOrder.
        OperationResult  operationResult = releaseRebateAccountBySaleOrder(billDynObjs, orderEntryIdList, true, isEntryOp);
        List<DynamicObject> successDynObjList = CommonUtils.getOperateSuccessDynObjList(new OperationResult(), operationResult, DynamicObjectUtils.convertDynamicObjList(billDynObjs));
        OperationResult operationSrcBillResult = releaseRebateAccountBySourceSaleOrder(successDynObjList, orderEntryIdList, true, isEntryOp);
        operationResult.mergeOperateResult(operationSrcBillResult);

        return operationResult;
    }

    /**
     * 整单反关闭（恢复额度加回待核销返利金额）
     */
    public static OperationResult releaseRebateAccountBySaleOrderUnClose(DynamicObject[] billDynObjs){
        if(CommonUtils.isNull( billDynObjs)){
            return null;
        }
        // Whole-order unclose works on the lines currently CLOSED.
        List<Long> orderEntryIdList = getSaleOrderEntryIdList(billDynObjs, false);
        return releaseRebateAccountByBillUnClose(billDynObjs, orderEntryIdList, false);
    }

    /**
     * 订单行反关闭
     * 恢复额度加回待核销返利金额
     */
    public static OperationResult releaseRebateAccountByEntryUnClose(DynamicObject[] billDynObjs, List<Long> orderEntryIdList){
        // Returns null when no line ids are given.
        if(CommonUtils.isNull(orderEntryIdList)){
            return null;
        }
        return releaseRebateAccountByBillUnClose(billDynObjs, orderEntryIdList, true);
    }

    /**
     * 行反关闭
     * 恢复额度加回待核销返利金额
     */
    private static OperationResult releaseRebateAccountByBillUnClose(DynamicObject[] billDynObjs, List<Long> orderEntryIdList, boolean isEntryOp){
        // Restores on the given orders first, then on source orders of those that succeeded, and
        // merges both results.
        OperationResult operationResult =releaseRebateAccountBySaleOrder(billDynObjs, orderEntryIdList, false, isEntryOp);
        List<DynamicObject> successDynObjList = CommonUtils.getOperateSuccessDynObjList(new OperationResult(), operationResult, DynamicObjectUtils.convertDynamicObjList(billDynObjs));
        // 源头订单同步处理
        OperationResult operationSrcBillResult = releaseRebateAccountBySourceSaleOrder(successDynObjList, orderEntryIdList, false, isEntryOp);
        operationResult.mergeOperateResult(operationSrcBillResult);
        return operationResult;
    }

    /**
     * 整单关闭设置关闭金额
     */
    public static void setOrderCloseAmount(DynamicObject orderDynObj){
        // Sets close amounts on every not-yet-closed line of one order; it posts no account
        // records and writes no status.
        List<Long> orderEntryIdList = getSaleOrderEntryIdList(new DynamicObject[]{orderDynObj}, true);
        setOrderCloseAmountByEntryId(orderDynObj, orderEntryIdList);
    }
    /**
     * 设置关闭金额
     */
    private static void setOrderCloseAmountByEntryId(DynamicObject orderDynObj, List<Long> orderEntryIdList){
        // For each listed line, computes the tax amount of the unshipped part, sets the close
        // discounts, and recomputes the line from closetaxamount. Lines not in the list are left
        // alone.
        SaleOrderAlgorithmForBotp saleOrderAlgo = new SaleOrderAlgorithmForBotp(orderDynObj);
        DynamicObjectCollection itemEntryColl = orderDynObj.getDynamicObjectCollection("itementry");

        int amountPrecision = getAmtPrecision((DynamicObject)orderDynObj.get("settlecurrencyid"));
        for (DynamicObject entryDynObj : itemEntryColl) {
            if(!orderEntryIdList.contains(entryDynObj.getLong("id"))){
                continue;
            }
            // 关闭金额
            BigDecimal outBaseQty = entryDynObj.getBigDecimal("totaloutstockbaseqty");// 出库数
            BigDecimal baseQty = entryDynObj.getBigDecimal("approvebaseqty");// 基本单位数量
            BigDecimal diffBaseQty = baseQty.subtract(outBaseQty);
            //含税金额
            BigDecimal taxAmount = entryDynObj.getBigDecimal("taxamount");
            // closetaxamount = (approvebaseqty − totaloutstockbaseqty) × taxamount ÷
            // approvebaseqty. Example: base 10, shipped 4, tax 250 gives 150. A zero base quantity
            // gives 0.
            BigDecimal closeTaxAmount = baseQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                    : diffBaseQty.multiply(taxAmount).divide(baseQty, amountPrecision, RoundingMode.HALF_UP);
            // 设置关闭金额
            entryDynObj.set("closetaxamount", closeTaxAmount);

            // 设置关闭折扣
            setEntryCloseRecDiscount(orderDynObj, entryDynObj, amountPrecision);
            int rowIndex = entryDynObj.getInt("seq") - 1;
            // Row index comes from seq − 1, so seq must follow the collection order.
            saleOrderAlgo.calByEntryChange("closetaxamount", rowIndex);
        }
    }


    /**
     * 处理订单释放额度
     */
    private static OperationResult releaseRebateAccountBySaleOrder(DynamicObject[] billDynObjs,  List<Long> orderEntryIdList, boolean isClose, boolean isEntryOp){
        // Handles one batch of orders for close (isClose) or unclose. It posts close or unclose
        // account records, fixes close amounts, writes statuses for successful orders and, for
        // line operations, releases or restores reserves. An empty id list returns an empty result
        // and changes nothing.
        OperationResult operationResult =new OperationResult();
        if(CommonUtils.isNull(orderEntryIdList)){
            return operationResult;
        }

        if(isClose){
            // 关闭金额赋值
            for (DynamicObject orderDynObj : billDynObjs) {
                // On close, close amounts are set before the records are built, because the
                // records read the entrycloseusedamount values set here.
                setOrderCloseAmountByEntryId(orderDynObj, orderEntryIdList);
            }

            operationResult =releaseRebateAccountByClose(billDynObjs, orderEntryIdList, true);
        }else{
            // On unclose, records are built first while entrycloseusedamount still holds the
            // closed amounts; setEntryUnCloseRecDiscount zeroes them afterwards.
            operationResult =releaseRebateAccountByClose(billDynObjs, orderEntryIdList,  false);

            List<DynamicObject> successDynObjList = CommonUtils.getOperateSuccessDynObjList(new OperationResult(), operationResult, DynamicObjectUtils.convertDynamicObjList(billDynObjs));
            // 释放分摊折扣
            for (DynamicObject orderDynObj : successDynObjList) {
                SaleOrderAlgorithmForBotp saleOrderAlgo = new SaleOrderAlgorithmForBotp(orderDynObj);
                DynamicObjectCollection itemEntryColl = orderDynObj.getDynamicObjectCollection("itementry");
                for (DynamicObject entryDynObj : itemEntryColl) {
                    // Only listed lines of successful orders are restored; other lines keep their
                    // close amounts.
                    if(!orderEntryIdList.contains(DynamicObjectUtils.getPkValue(entryDynObj))){
                        continue;
                    }
                    //设置0
                    entryDynObj.set("closerecdiscount", BigDecimal.ZERO);
                    entryDynObj.set("closetaxamount", BigDecimal.ZERO);
                    // 重新计算明细行其他数据
                    int rowIndex = entryDynObj.getInt("seq") - 1;
                    saleOrderAlgo.calByEntryChange("closetaxamount", rowIndex);
                    // 恢复关闭折扣
                    setEntryUnCloseRecDiscount(orderDynObj, entryDynObj);
                }
            }
        }

        // Success is read again from the final result, so statuses and reserves follow only orders
        // whose account update passed.
        List<DynamicObject> successDynObjList = CommonUtils.getOperateSuccessDynObjList(new OperationResult(), operationResult, DynamicObjectUtils.convertDynamicObjList(billDynObjs));
        DynamicObject[] successDynObjs = successDynObjList.toArray(new DynamicObject[successDynObjList.size()]);

        // 处理分录列表
        List<Long> entryIdList = new ArrayList<>(orderEntryIdList.size());
        for (DynamicObject billDynObj : successDynObjs) {
            entryIdList.addAll(billDynObj.getDynamicObjectCollection("itementry").stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
        }
        // retainAll narrows orderEntryIdList in place to the line ids of all successful orders
        // together, so the caller's list changes too.
        orderEntryIdList.retainAll(entryIdList);

        // 修改订单状态
        updateSaleOrderColseStatus(successDynObjs, orderEntryIdList, isClose);

        // Reserves are handled only for line-level operations; whole-order close and unclose stop
        // after the status update.
        if(isEntryOp && !CommonUtils.isNull(orderEntryIdList)){

            // 释放或恢复计划行预留
            QFilter filter = new QFilter(OcbsocSaleorder.E_itementry_id, "in", orderEntryIdList);
            // Looks up the plan-row ids under the affected lines, which is the level the reserve
            // service works on.
            DynamicObjectCollection orderDynColl =  QueryServiceHelper.query("ocbsoc_saleorder",  String.join(",",OcbsocSaleorder.EF_subentryentity_id), filter.toArray());
            List<Long> detailIdList =orderDynColl.stream().map(o->o.getLong(OcbsocSaleorder.EF_subentryentity_id)).collect(Collectors.toList());
            releaseReserveByEntryIds(detailIdList, isClose);
        }

        return operationResult;
    }

    /**
     * Sends the plan-row ids as a JSON array string with operation "rowclose". Close releases
     * reserves and unclose restores them; an empty list sends nothing. The call runs inside
     * TX.requiresNew, apart from the caller's transaction.
     */
    private static void releaseReserveByEntryIds(List<Long> detailIdList, boolean isClose){
        try(TXHandle h = TX.requiresNew()){
            if(!CommonUtils.isNull(detailIdList)){
                String entryIdsStr = JSON.toJSONString(detailIdList.toArray(new Long[detailIdList.size()]));
                if(isClose){
                    DispatchServiceHelper.invokeBizService("scmc", "sbs", "ReserveService", "doReleaseReserveByEntryIds",
                            new Object[] { "ocbsoc_saleorder", "rowclose", entryIdsStr });

                }else{
                    DispatchServiceHelper.invokeBizService("scmc", "sbs", "ReserveService", "unDoReleaseReserveByEntryIds",
                            new Object[] { "ocbsoc_saleorder", "rowclose", entryIdsStr });
                }
            }
        }
    }

    /**
     * 修改订单行的关闭状态
     */
    private static void updateSaleOrderColseStatus(DynamicObject[] billDynObjs, List<Long> orderEntryIdList, boolean isClose) {
        // Writes close statuses straight to the tables through three statements on
        // DBRouteConst.DRP. The first sets the listed lines, the second derives combine-parent
        // line status, and the third derives each order's status with closer and close time.
        // Returns at once when ids or orders are empty.
        if(CommonUtils.isNull( orderEntryIdList) || CommonUtils.isNull( billDynObjs)){
            return;
        }

        String closeStatus = isClose? CloseStatus.CLOSED.toString(): CloseStatus.NORMAL.toString();
        String entryStatusTable = "T_OCBSOC_ORDERENTRY_R";
        StringBuilder updateSql = new StringBuilder();

        // ----------------更新订单行状态，明细行状态


        // 更新订单行关闭状态
        updateSql.append("UPDATE ").append(entryStatusTable).append(" SET FENTRYCLOSESTATUS='").append(closeStatus).append("' WHERE FENTRYID IN ")
                .append(CommonUtils.getSqlInStr(orderEntryIdList.size()));
        List<Object[]> paramsList = new ArrayList<>(3);
        paramsList.add(orderEntryIdList.toArray());
        DB.executeBatch(DBRouteConst.DRP, updateSql.toString(), paramsList);

        int idSize = billDynObjs.length;
        String orderIdInStr = CommonUtils.getSqlInStr(idSize);
        List<Long> idList = getSaleOrderIdList(billDynObjs);
        // Each later statement uses the order-id placeholder list three times, so the ids are
        // bound three times in array order.
        List<Long> paramIdList = new ArrayList<>(idSize * 3);
        paramIdList.addAll(idList);
        paramIdList.addAll(idList);
        paramIdList.addAll(idList);
        // 组合行状态同步
        paramsList.clear();
        paramsList.add(paramIdList.toArray());
        updateSql.setLength(0);
        // Groups by order: MIN over the combination rows of an order, with missing or 'B' child
        // statuses counted as 'B' and blank as 'A'. The result is 'B' only when no child has
        // another value, and it is written to the row named by MAX(FCOMBINEPARENTID).
        updateSql.append("UPDATE T_OCBSOC_ORDERENTRY_R T ").append("SET (FENTRYCLOSESTATUS)= ");
        updateSql.append("(").append("SELECT TT.FENTRYCLOSESTATUS ");
        updateSql.append("FROM (").append("SELECT MIN(ISNULL(T2.FENTRYCLOSESTATUS,'B')) FENTRYCLOSESTATUS,MAX(T1.FCOMBINEPARENTID) FCOMBINEPARENTID,T1.FID ");
        updateSql.append("FROM T_OCBSOC_ORDERENTRY T1 ").append("LEFT OUTER JOIN ");
        updateSql.append("(").append("SELECT CASE WHEN (T1.FENTRYCLOSESTATUS=' ') THEN 'A' ELSE ISNULL(T1.FENTRYCLOSESTATUS,'B') END FENTRYCLOSESTATUS, T1.FENTRYID ");
        updateSql.append("FROM ").append(entryStatusTable).append(" T1 INNER JOIN T_OCBSOC_ORDERENTRY T2 ON T1.FENTRYID=T2.FENTRYID ").append("WHERE T1.FID IN ")
                .append(orderIdInStr).append(" AND T1.FENTRYCLOSESTATUS <> 'B' AND T2.FCOMBINATIONID > 0 AND T2.FCOMBINEPARENTID > 0");
        updateSql.append(" ) T2 ON T1.FENTRYID = T2.FENTRYID ").append("WHERE T1.FCOMBINATIONID > 0 AND T1.FID IN ").append(orderIdInStr);
        updateSql.append(" GROUP BY T1.FID ) TT ").append("WHERE T.FID=TT.FID AND T.FENTRYID=TT.FCOMBINEPARENTID ) WHERE T.FENTRYID IN ");
        updateSql.append(" (SELECT FCOMBINEPARENTID FROM T_OCBSOC_ORDERENTRY WHERE FCOMBINATIONID > 0 AND FID IN ").append(orderIdInStr).append(" )");
        DB.executeBatch(DBRouteConst.DRP, updateSql.toString(), paramsList);

        // -----------------更新订单关闭状态
        paramsList.clear();
        paramsList.add(paramIdList.toArray());
        long userId = UserUtil.getCurrUserId();
        String nowDate = DateUtil.getDateTimeFormat(KDDateUtils.now());
        updateSql.setLength(0);
        // Order status is the MIN over all its lines with the same mapping, so one line that is
        // not 'B' keeps the order off 'B'.
        updateSql.append("UPDATE T_OCBSOC_ORDER T ").append("SET (FCLOSESTATUS,FCLOSERID,FCLOSETIME)= ");
        // When the result is 'B' the order gets the current user id and time; otherwise closer 0
        // and a NULL close time. Both values are written into the SQL text, not bound.
        updateSql.append("(").append("SELECT TT.FCLOSESTATUS,CASE WHEN TT.FCLOSESTATUS='B' THEN ").append(userId).append(" ELSE 0 END FCLOSERID, ");
        updateSql.append("CASE WHEN TT.FCLOSESTATUS='B' THEN CONVERT(DATETIME,'").append(nowDate).append("') ELSE NULL END FCLOSETIME ");
        updateSql.append("FROM (").append("SELECT MIN(ISNULL(T2.FENTRYCLOSESTATUS,'B')) FCLOSESTATUS,T1.FID ");
        updateSql.append("FROM ").append(entryStatusTable).append(" T1 LEFT OUTER JOIN ");
        updateSql.append("(").append("SELECT CASE WHEN (FENTRYCLOSESTATUS=' ') THEN 'A' ELSE ISNULL(FENTRYCLOSESTATUS,'B') END FENTRYCLOSESTATUS, FENTRYID ");
        updateSql.append("FROM ").append(entryStatusTable).append(" WHERE FID IN ").append(orderIdInStr).append(" AND FENTRYCLOSESTATUS <> 'B'");
        updateSql.append(" ) T2 ON T1.FENTRYID = T2.FENTRYID ").append("WHERE T1.FID IN ").append(orderIdInStr);
        updateSql.append(" GROUP BY T1.FID ) TT ").append("WHERE T.FID=TT.FID ) WHERE T.FID IN ").append(orderIdInStr);
        DB.executeBatch(DBRouteConst.DRP, updateSql.toString(), paramsList);
    }

    /**
     * For the line's allocation rows, grouped by rec entry, subtracts their entrycloseusedamount
     * from that rec entry's closeusedamount, recomputes actualusedamount, and clears the rows'
     * close time and amount. Example: closeusedamount 30 with rows adding to 12 leaves 18.
     */
    private static void setEntryUnCloseRecDiscount(DynamicObject orderDynObj, DynamicObject entryDynObj){
        DynamicObjectCollection recDiscountEntryColl = orderDynObj.getDynamicObjectCollection("recdiscountentry");
        Map<Long, List<DynamicObject>> itemDiscountMap = recDiscountEntryColl.stream().
        collect(Collectors.groupingBy(obj -> obj.getLong("itementryid")));
        // A line without allocation rows changes nothing.
        List<DynamicObject> itemDetailDiscountList = itemDiscountMap.get(entryDynObj.getLong("id"));
        if (CommonUtils.isNull(itemDetailDiscountList)) {
            return;
        }

        DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
        Map<Long, List<DynamicObject>> recDiscountMap =itemDetailDiscountList.stream().collect(Collectors.groupingBy(obj -> obj.getLong("recentryid")));
        for(DynamicObject recDynObj:recEntryColl){
            List<DynamicObject> list = recDiscountMap.get(recDynObj.getLong("id"));
            if(CommonUtils.isNull(list)){
                continue;
            }
            BigDecimal sumCloseUsedAmount = list.stream().map(o -> o.getBigDecimal("entrycloseusedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            recDynObj.set("closeusedamount", recDynObj.getBigDecimal("closeusedamount").subtract(sumCloseUsedAmount));
            recDynObj.set("actualusedamount", recDynObj.getBigDecimal("usedamount").subtract(recDynObj.getBigDecimal("closeusedamount")));

            for(DynamicObject discountDynObj: list){
                discountDynObj.set("entryclosetime", null);
                discountDynObj.set("entrycloseusedamount", BigDecimal.ZERO);
            }
        }
    }

    /**
     * 设置行关闭应退金额
     */
    private static void setEntryCloseRecDiscount(DynamicObject orderDynObj, DynamicObject entryDynObj, int amountPrecision){
        // Splits the line's allocation into its closed part. Share-offset rows feed the line's
        // closerecdiscount, all rows feed their rec entry's closeusedamount, and each row keeps
        // its own closed amount and close time.
        DynamicObjectCollection recDiscountEntryColl = orderDynObj.getDynamicObjectCollection("recdiscountentry");
        Map<Long, List<DynamicObject>> itemDiscountMap = recDiscountEntryColl.stream().
                collect(Collectors.groupingBy(obj -> obj.getLong("itementryid")));
        List<DynamicObject> itemDetailDiscountList = itemDiscountMap.get(entryDynObj.getLong("id"));
        if (CommonUtils.isNull(itemDetailDiscountList)) {
            return;
        }
        DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");

        // 关闭额度和折扣
        BigDecimal outBaseQty = entryDynObj.getBigDecimal("totaloutstockbaseqty");// 出库数
        BigDecimal baseQty = entryDynObj.getBigDecimal("approvebaseqty");// 基本单位数量
        BigDecimal diffBaseQty = baseQty.subtract(outBaseQty);
        // 关闭折扣
        BigDecimal closerecdiscount = itemDetailDiscountList.stream().filter(o->o.getBoolean("isshareoffset1")).map(obj -> outBaseQty.compareTo(BigDecimal.ZERO)== 0?obj.getBigDecimal("recdiscountamount"):obj.getBigDecimal("unitrecdiscount").multiply(diffBaseQty).setScale(amountPrecision,RoundingMode.HALF_UP)).reduce(BigDecimal.ZERO,BigDecimal::add);
        entryDynObj.set("closerecdiscount", closerecdiscount);
        // 关闭分摊-构造map，加快查询
        Map<Long, List<DynamicObject>> recDiscountMap =itemDetailDiscountList.stream().collect(Collectors.groupingBy(obj -> obj.getLong("recentryid")));
        for(DynamicObject recDynObj:recEntryColl){
            List<DynamicObject> list = recDiscountMap.get(recDynObj.getLong("id"));
            if(CommonUtils.isNull(list)){
                continue;
            }
            // 关闭使用金额
            BigDecimal closeUsdedAmount = list.stream().map(obj -> outBaseQty.compareTo(BigDecimal.ZERO)== 0?obj.getBigDecimal("recdiscountamount"):obj.getBigDecimal("unitrecdiscount").multiply(diffBaseQty).setScale(amountPrecision,RoundingMode.HALF_UP)).reduce(BigDecimal.ZERO,BigDecimal::add);
            // Close usage is added to what the rec entry already had closed from earlier lines.
            recDynObj.set("closeusedamount", closeUsdedAmount.add(recDynObj.getBigDecimal("closeusedamount")));
            // 重新计算实际使用金额
            recDynObj.set("actualusedamount", recDynObj.getBigDecimal("usedamount").subtract(recDynObj.getBigDecimal("closeusedamount")));

            Date nowDate =KDDateUtils.now();
            for(DynamicObject discountDynObj: list){
                discountDynObj.set("entryclosetime", nowDate);
                // Rows always store unit × unshipped quantity, even for unshipped lines; because
                // unitrecdiscount keeps 10 decimals, this can differ by rounding from the
                // recdiscountamount counted above.
                BigDecimal closeUsedamount = discountDynObj.getBigDecimal("unitrecdiscount").multiply(diffBaseQty).setScale(amountPrecision,RoundingMode.HALF_UP);
                discountDynObj.set("entrycloseusedamount", closeUsedamount);
            }
        }

    }

    /**
     * 释放源头订单明细
     */
    private static OperationResult releaseRebateAccountBySourceSaleOrder(List<DynamicObject> successDynObjList, List<Long> orderEntryIdList, boolean isClose, boolean isEntryOp) {
        // Applies the same close or unclose to the source sale orders of successful lines, then
        // saves the source orders that succeeded. Empty input, no source order, or no matching
        // source line returns an empty result.
        OperationResult operationResult = new OperationResult();
        if(CommonUtils.isNull(successDynObjList)){
            return operationResult;
        }
        Set<Long> orderSrcIdSet = new HashSet<>(successDynObjList.size());
        List<Long> sourceEntryIdList = new ArrayList<>(orderEntryIdList.size());
        for (DynamicObject orderDynObj : successDynObjList) {
            // 源头单据对象
            DynamicObjectCollection itemEntryColl = orderDynObj.getDynamicObjectCollection("itementry");
            // Source orders are taken from lines whose srcbillentity is ocbsoc_saleorder, ignoring
            // case, over all lines of each order.
            orderSrcIdSet.addAll(itemEntryColl.stream().filter(obj->"ocbsoc_saleorder".equalsIgnoreCase(DynamicObjectUtils.getStrPkValue(obj,"srcbillentity"))).map(obj->obj.getLong("srcbillid")).collect(Collectors.toSet()));
            for (DynamicObject entryDynObj : itemEntryColl) {
                if (orderEntryIdList.contains(entryDynObj.getLong("id"))) {
                    // Source line ids come only from the affected lines; ids from other source
                    // types drop out at the retainAll below.
                    sourceEntryIdList.add(entryDynObj.getLong("srcbillentryid"));
                }
            }
        }
        if(CommonUtils.isNull(orderSrcIdSet)){
            return operationResult;
        }

        DynamicObjectType dataType = MetadataServiceHelper.getDataEntityType("ocbsoc_saleorder");
        DynamicObject[] orderDynObjs = BusinessDataServiceHelper.load( orderSrcIdSet.toArray(), dataType);
        if(CommonUtils.isNull(orderDynObjs)){
            return operationResult;
        }
        // 重新获取关闭的订单行
        List<Long> entryIdList = getSaleOrderEntryIdList(orderDynObjs,isClose);
        // Keeps only source lines that are still open (close) or closed (unclose), so a source
        // line already in the target state is skipped.
        sourceEntryIdList.retainAll(entryIdList);
        if(CommonUtils.isNull(sourceEntryIdList)){
            return operationResult;
        }
        // Goes through the same routine as the current orders, so it also writes the source
        // orders' statuses and, for line operations, their reserves.
        operationResult = SaleOrderHelper.releaseRebateAccountBySaleOrder(orderDynObjs, sourceEntryIdList, isClose, isEntryOp);
        List<DynamicObject> dynObjList = CommonUtils.getOperateSuccessDynObjList(new OperationResult(), operationResult, DynamicObjectUtils.convertDynamicObjList(orderDynObjs));
        if (!CommonUtils.isNull(dynObjList)) {
            SaveServiceHelper.save(dynObjList.toArray(new DynamicObject[dynObjList.size()]));
        }

        return operationResult;
    }

    /**
     * 订单关闭释放额度返回返利或让利金额
     */
    private static OperationResult releaseRebateAccountByClose(DynamicObject[] billDynObjs, List<Long> orderEntryIdList, boolean isClose) {
        // Posts one record per pair of affected line and rec entry, for the sum of that pair's
        // entrycloseusedamount. Close posts billClose and unclose posts billUnClose, and a zero
        // sum still produces a record.
        List<AccountRecord> accountRecordList = new ArrayList<>(billDynObjs.length);
        for (DynamicObject orderDynObj : billDynObjs) {
            DynamicObjectCollection recDiscountEntryColl = orderDynObj.getDynamicObjectCollection("recdiscountentry");
            Map<Long, List<DynamicObject>> itemDiscountMap = recDiscountEntryColl.stream().collect(Collectors.groupingBy(obj -> obj.getLong("itementryid")));
            // Ids belonging to other orders find no rows here and are skipped.
            for (Long entryId : orderEntryIdList) {
                List<DynamicObject> itemDetailDiscountList = itemDiscountMap.get(entryId);
                if (CommonUtils.isNull(itemDetailDiscountList)) {
                    continue;
                }

                DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
                // 核销金额分摊
                Map<Long, List<DynamicObject>> recDiscountMap = itemDetailDiscountList.stream().collect(Collectors.groupingBy(obj -> obj.getLong("recentryid")));
                for (DynamicObject recEntryDynObj : recEntryColl) {
                    List<DynamicObject> list = recDiscountMap.get(recEntryDynObj.getLong("id"));
                    if (CommonUtils.isNull(list)) {
                        continue;
                    }

                    BigDecimal sumCloseUsedAmount = list.stream().map(o -> o.getBigDecimal("entrycloseusedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    // 释放或恢复关闭的返利金额
                    AccountRecord accountRecord = createAccountRecord(orderDynObj, recEntryDynObj, false);
                    accountRecord.setUpdateType(isClose ? AccountUpdateTypeEnum.billClose.getValue() : AccountUpdateTypeEnum.billUnClose.getValue());
                    accountRecord.setUpdateOccupy(false);
                    accountRecord.setAmount(sumCloseUsedAmount);
                    accountRecordList.add(accountRecord);
                }
            }
        }

        OperationResult operationResult = new OperationResult();
        if (!CommonUtils.isNull(accountRecordList)) {
            // Returns an empty result, not null, when no line had allocation rows.
            operationResult = saleOrderBatchUpdateRebateAccount(accountRecordList);
        }

        return operationResult;
    }

    /**
     * Builds the records and sets their update type for submit, unsubmit, audit or unaudit; an
     * unrecognised operator leaves amountOccupy. Type "2" records arrive last in the list and are
     * handled again by the second loop.
     */
    private static List<AccountRecord> getAccountRecordList(DynamicObject[] orderDynObjs, boolean isBillChange, ISetAccountRecord iAccountRecord, String operatorStr) {
        List<AccountRecord> paymentAccountRecordList = new ArrayList<>(orderDynObjs.length);
        boolean isSubmit = "submit".equals(operatorStr)|| "unsubmit".equals(operatorStr);
        // unaudit is passed as its own flag so the builder can clear occupation for change bills;
        // submit and unsubmit share the submit flag.
        List<AccountRecord> accountRecordList = getAccountRecordList(orderDynObjs, isBillChange, "unaudit".equals(operatorStr), isSubmit, paymentAccountRecordList, iAccountRecord);
        AccountUpdateTypeEnum updateType =AccountUpdateTypeEnum.amountOccupy;
        switch (operatorStr){
            case "submit":
                updateType =AccountUpdateTypeEnum.amountOccupy;
                break;
            case "unsubmit":
                updateType =AccountUpdateTypeEnum.amountRelease;
                break;
            case "audit":
                updateType =AccountUpdateTypeEnum.useAmount;
                break;
            case "unaudit":
                updateType =AccountUpdateTypeEnum.useAmountRelease;
                break;
            default:
                break;
        }
        for(AccountRecord accountRecord: accountRecordList){
            // For change bills a negative amount becomes its absolute value, and audit and unaudit
            // then swap direction. Example: −40 on audit is posted as a release of 40.
            if (isBillChange && accountRecord.getAmount().compareTo(BigDecimal.ZERO) < 0) {
                accountRecord.setAmount(accountRecord.getAmount().abs());
                // 变更单负数金额按反向操作处理
                if("audit".equals(operatorStr)){
                    accountRecord.setUpdateType(AccountUpdateTypeEnum.useAmountRelease.getValue());
                }else if("unaudit".equals(operatorStr)){
                    accountRecord.setUpdateType(AccountUpdateTypeEnum.useAmount.getValue());
                }

            } else{
                accountRecord.setUpdateType(updateType.getValue());
            }
        }
        // This loop runs after the first and overwrites the type of every type "2" record. Submit
        // and unsubmit use useAmount and useAmountRelease; audit and unaudit keep the switch
        // value.
        for(AccountRecord accountRecord: paymentAccountRecordList){
            if("submit".equals(operatorStr)){  //提交操作使用金额
                updateType =AccountUpdateTypeEnum.useAmount;
            } else if("unsubmit".equals(operatorStr)){
                updateType = AccountUpdateTypeEnum.useAmountRelease;
            }
            accountRecord.setUpdateType(updateType.getValue());

        }

        return accountRecordList;
    }

    /**
     * Creates a record for each rec entry that passes isCanCreateRecord and lets the hook adjust
     * it. Type "2" records are kept only when their timing matches and are appended after the
     * others.
     */
    private static List<AccountRecord> getAccountRecordList(DynamicObject[] orderDynObjs, boolean isBillChange, boolean isUnAudit, boolean isSubmit, List<AccountRecord> paymentAccountRecordList, ISetAccountRecord iAccountRecord) {
        List<AccountRecord> accountRecordList = new ArrayList<>(orderDynObjs.length);
        for (DynamicObject orderDynObj : orderDynObjs) {
            DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
            for (DynamicObject recEntryDynObj : recEntryColl) {
                if (isCanCreateRecord(recEntryDynObj, isBillChange, isSubmit)){
                    AccountRecord accountRecord = createAccountRecord(orderDynObj, recEntryDynObj, isBillChange);
                    if(isUnAudit && isBillChange){
                        accountRecord.setUpdateOccupy(false);
                    }

                    if (iAccountRecord != null) {
                        // The hook runs before the type "2" check, so it also sees records that
                        // are dropped afterwards.
                        iAccountRecord.setAccountRecord(accountRecord, orderDynObj);
                    }
                    if("2".equals(DynamicObjectUtils.getString(recEntryDynObj.getDynamicObject("receiptoffsetid"), "type"))){
                        String value = DynamicObjectUtils.getString( orderDynObj,"updatemoneytime");
                        // 如果是提交时就占用，则只要提交了，就更新占用
                        // 如果是审核时才占用，只要是审核状态，就才需要占用
                        if(!isSubmit || !ControlTimeEnum.SUBMIT.getValue().equals(value)){
                            if(isSubmit || !ControlTimeEnum.AUDIT.getValue().equals(value)){
                                continue;
                            }
                        }
                        // Kept type "2" records never touch occupation.
                        accountRecord.setUpdateOccupy(false);
                        // 付款记录放到最后
                        paymentAccountRecordList.add(accountRecord);
                    }else{
                        accountRecordList.add(accountRecord);
                    }

                }
            }
        }
        // Ordinary records come first and type "2" records last, the order the service receives
        // them in.
        accountRecordList.addAll(paymentAccountRecordList);
        return accountRecordList;
    }


    /**
     * 是否可以创建账户操作记录
     */
    private static boolean isCanCreateRecord(DynamicObject recEntryDynObj, boolean isBillChange, boolean isSubmit){
        // A record is made for a nonzero usedamount with an account id above zero, except on
        // change bills whose entry has a source id. On submit and unsubmit the amount must also be
        // positive. Example: used −20 qualifies on audit but not on submit.
        BigDecimal usedamount = recEntryDynObj.getBigDecimal("usedamount");
        if(usedamount.compareTo(BigDecimal.ZERO)==0){
            return false;
        }
        // 单据变更情况下，分录行存在源id，不处理占用和使用
        boolean isCreateRecord = true;
        if(isBillChange && recEntryDynObj.getLong("recentrysrcid")>0){
            isCreateRecord = false;
        }
        // 返利核销操作记录调整
        if(isCreateRecord && DynamicObjectUtils.getPkValue(recEntryDynObj,"accounttypeid")>0) {
            // 提交状态扣减时需要大于0
            return !isSubmit || BigDecimal.ZERO.compareTo(usedamount) < 0;
        }
        return false;
    }
    /**
     * Fills a record from order and rec entry: change bills use type "D", entity ocbsoc_xsaleorder
     * and changebillno; others use "B", ocbsoc_saleorder and billno. The amount starts as
     * usedamount and callers may replace it.
     */
    private static AccountRecord createAccountRecord(DynamicObject orderDynObj, DynamicObject recEntryDynObj, boolean isBillChange){
        AccountRecord accountRecord = new AccountRecord();
        if (isBillChange) {
            accountRecord.setBillType("D");
            accountRecord.setBillEntity("ocbsoc_xsaleorder");
            accountRecord.setSourceBillNo(orderDynObj.getString("changebillno"));
        } else {
            accountRecord.setBillType("B");
            accountRecord.setBillEntity("ocbsoc_saleorder");
            accountRecord.setSourceBillNo(orderDynObj.getString("billno"));
        }
        accountRecord.setChannelId(DynamicObjectUtils.getPkValue(orderDynObj,"balancechannelid"));
        accountRecord.setSourceBillId(DynamicObjectUtils.getPkValue(orderDynObj));
        accountRecord.setSourceEntryId(DynamicObjectUtils.getPkValue(recEntryDynObj));
        accountRecord.setAccountType(DynamicObjectUtils.getPkValue(recEntryDynObj, "accounttypeid"));
        BigDecimal usedamount = recEntryDynObj.getBigDecimal("usedamount");
        accountRecord.setAmount(usedamount);

        accountRecord.setCurrencyId(DynamicObjectUtils.getPkValue(orderDynObj, "settlecurrencyid"));
        // 行项目
        accountRecord.setSupList(getItemSupList(orderDynObj.getDynamicObjectCollection("itementry"), accountRecord.getAccountType()));

        // 渠道池类型
        long saleChannelId = DynamicObjectUtils.getPkValue(orderDynObj,"salechannelid");
        // A sale channel above zero makes it a channel-pool record; otherwise a brand-pool record
        // keyed by customer and settlement org.
        if(saleChannelId > 0){
            accountRecord.setPoolType(AccountPoolTypeEnum.CHANNEL.getValue());
            accountRecord.setReceiveChannelId(saleChannelId);
        }else{
            accountRecord.setPoolType(AccountPoolTypeEnum.BRANDS.getValue());
            accountRecord.setCustomerId(DynamicObjectUtils.getPkValue(orderDynObj.getDynamicObject("balancechannelid"), "customer"));
            accountRecord.setOrgId(DynamicObjectUtils.getPkValue(orderDynObj, "settleorgid"));
        }
        return accountRecord;
    }

    private static List<ItemSup> getItemSupList(DynamicObjectCollection itemEntryColl, long moneyAccountId){
        // One ItemSup per matching line, with item, material, aux property, unit and approveqty;
        // an account that no line uses gives an empty list.
        return itemEntryColl.stream().filter(dynObj ->   moneyAccountId == DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("orderlinetypeid"),"moneyaccountid") && Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue()) != DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("itemid"),"itemtypeid")).map(dynObj -> {
            ItemSup itemSup = new ItemSup();
            itemSup.setItemId(DynamicObjectUtils.getPkValue(dynObj,"itemid"));
            itemSup.setMaterialId(DynamicObjectUtils.getPkValue(dynObj, "materialid"));
            itemSup.setAuxptyId(DynamicObjectUtils.getPkValue(dynObj,"auxptyid"));
            itemSup.setUnitId(DynamicObjectUtils.getPkValue(dynObj,"unit"));
            itemSup.setUpdateQty(dynObj.getBigDecimal("approveqty"));
            return itemSup;
        }).collect(Collectors.toList());
    }


    /**
     * 创建默认的应收款分摊记录
     */
    private static void createDefaultPaymentRecEntry(DynamicObject billDynObj, OrderRecCheckResult orderRecCheckResult){
        // Makes sure a rec entry with the fixed offset id exists and sets its used and auto
        // amounts and tip from the check result. It then refreshes totals and, for submitted or
        // changed orders, rebuilds the matching allocation rows.
        DynamicObjectCollection recEntryColl = billDynObj.getDynamicObjectCollection("recentryentity");
        // 默认应收款赋值
        List<DynamicObject> recList =recEntryColl.stream().filter(o -> DynamicObjectUtils.getPkValue(o, "receiptoffsetid") == 1026781817216422912L).collect(Collectors.toList());
        if(CommonUtils.isNull(recList)){
            // A missing entry is created from the check result's used amount before the loop reads
            // it.
            createDefaultPaymentRec(recEntryColl, orderRecCheckResult);
        }

        int amountPrecision = 2;
        DynamicObject currency = (DynamicObject) billDynObj.get("settlecurrencyid");
        if (currency != null) {
            amountPrecision = currency.getInt("amtprecision");
        }
        // 默认应收款赋值
        for(DynamicObject recEntryDynObj: recEntryColl){
            if (DynamicObjectUtils.getPkValue(recEntryDynObj, "receiptoffsetid") != 1026781817216422912L) {
                continue;
            }
            // Received orders get usedamount equal to billamount plus an auto amount; unpaid
            // orders get both amounts zero.
            boolean isEnough = SaleOrderReceStatus.ALREADY_RECE.getFlagStr().equals(billDynObj.getString("paystatus"));
            if(isEnough) {
                BigDecimal billAmount = recEntryDynObj.getBigDecimal("billamount");
                BigDecimal usedAmount = billAmount.compareTo(BigDecimal.ZERO) != 0 ? billAmount : BigDecimal.ZERO;
                // 变更单计算方式
                if ("ocbsoc_xsaleorder".equals(billDynObj.getDynamicObjectType().getName())) {
                    // 预占金额
                    BigDecimal sumRebateUsedAmount = getRebateSumUsedAmount(billDynObj);
                    // Change bill: auto = receivable − rebate usage. When the check's unreceived
                    // amount is not negative, auto = unreceived + type "2" oldusedamount instead,
                    // and both forms then subtract usedamount. Example: unreceived 50, old 30 and
                    // used 20 give 60.
                    BigDecimal autoUsedAmount = billDynObj.getBigDecimal("sumreceivableamount").subtract(sumRebateUsedAmount);
                    // 如果应收金额大于0，则以应收金额为准
                    if (orderRecCheckResult.getUnRecAmount().compareTo(BigDecimal.ZERO) >= 0) {
                        BigDecimal oldUsedAmount = recEntryColl.stream().filter(obj -> "2".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type"))).map(obj -> obj.getBigDecimal("oldusedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        autoUsedAmount = orderRecCheckResult.getUnRecAmount().add(oldUsedAmount);
                    }
                    autoUsedAmount = autoUsedAmount.subtract(usedAmount);
                    recEntryDynObj.set("autouserebateamount", autoUsedAmount);
                } else {
                    // 订单计算方式
                    BigDecimal sumUnRecAmount = orderRecCheckResult.getUnRecAmount().subtract(usedAmount);
                    // Ordinary order: auto = unreceived − used, floored at zero. Example: 50 − 20
                    // = 30, while 10 − 20 gives 0.
                    sumUnRecAmount = sumUnRecAmount.compareTo(BigDecimal.ZERO) >= 0 ? sumUnRecAmount : BigDecimal.ZERO;
                    recEntryDynObj.set("autouserebateamount", sumUnRecAmount);
                }

                recEntryDynObj.set("usedamount", usedAmount);
            }else{
                recEntryDynObj.set("autouserebateamount", BigDecimal.ZERO);
                recEntryDynObj.set("usedamount", BigDecimal.ZERO);
            }

            // 渠道可用余额
            BigDecimal availableBalanceAmount = orderRecCheckResult.getAvailableBalanceAmount();
            BigDecimal billAmount = recEntryDynObj.getBigDecimal("billamount");
            if(isEnough){
                // 当订单全额让利则不显示余额充足
                if(billAmount.compareTo(BigDecimal.ZERO)>0){
                    recEntryDynObj.set("tipmsg", recEntryDynObj.getBigDecimal("usedamount").compareTo(BigDecimal.ZERO) > 0 ? "余额充足" : "");
                }else{
                    recEntryDynObj.set("tipmsg", "");
                }
                recEntryDynObj.set("isenough",Boolean.TRUE);
            }else{
                if(billAmount.compareTo(BigDecimal.ZERO)>0){
                    // Shortfall is billamount minus the channel's available balance, rounded to
                    // the currency precision. Example: 120.456 against 100 at precision 2 shows
                    // 20.46.
                    BigDecimal diffAmount = billAmount.subtract(availableBalanceAmount).setScale(amountPrecision, RoundingMode.HALF_UP);
                    String tipMsg = MessageFormat.format("订单超额，至少还需打款{0}元", diffAmount);
                    recEntryDynObj.set("tipmsg", tipMsg);
                }else{
                    recEntryDynObj.set("tipmsg", "");
                }
                recEntryDynObj.set("isenough",Boolean.FALSE);
            }

            BigDecimal usedAmount = recEntryDynObj.getBigDecimal("usedamount");
            BigDecimal closeUsedAmount = recEntryDynObj.getBigDecimal("closeusedamount");
            recEntryDynObj.set("actualusedamount", usedAmount.subtract(closeUsedAmount));

            // Only the first entry with the fixed offset id is updated; any later one is left as
            // it is.
            break;
        }
        // Totals here come from B2BOrderAlgorithmForBotp, after the entry amounts are final.
        calcualteSumUnRecAmount(billDynObj);
        // 提交，审核时，返利的去向金额和收款折扣分摊需要重新计算
        String billStatus = DynamicObjectUtils.getString(billDynObj, "billstatus");
        // Rebuilds allocations for submitted orders that update money on AUDIT, and for change
        // bills that are submitted or audited.
        boolean isNormalBill = StatusEnum.SUBMIT.getValue().equals(billStatus) && ControlTimeEnum.AUDIT.equals(orderRecCheckResult.getUpdateMoneyTime());
        boolean isChangeBill = (StatusEnum.SUBMIT.getValue().equals(billStatus) || StatusEnum.AUDIT.getValue().equals(billStatus)) && "ocbsoc_xsaleorder".equals(billDynObj.getDynamicObjectType().getName());
        if(isNormalBill || isChangeBill){
            DynamicObjectCollection recDiscountEntryColl = billDynObj.getDynamicObjectCollection("recdiscountentry");
            List<DynamicObject> paymentList = recDiscountEntryColl.stream().filter(o -> 1176015964144286720L == o.getLong("recaccounttypeid_id")).collect(Collectors.toList());
            if (!CommonUtils.isNull(recDiscountEntryColl) && !CommonUtils.isNull(paymentList) ) {
                // Old discount rows of account 1176015964144286720 are removed before any rebuild,
                // so a repeat call does not duplicate them.
                recDiscountEntryColl.removeAll(paymentList);
            }

            if(RecCheckStatusEnum.PAYMENT.equals(orderRecCheckResult.getRecCheckStatus())){

                List<DynamicObject> recPaymentEntryList = recEntryColl.stream().filter(o -> o.getBigDecimal("usedamount").compareTo(BigDecimal.ZERO)!=0 && DynamicObjectUtils.getPkValue(o, "receiptoffsetid") == 1026781817216422912L).collect(Collectors.toList());
                // The rebuild runs only on PAYMENT: usage is allocated first, then the auto amount
                // is folded in and allocated, the same order used in
                // releaseRebateAccountByRecCheck.
                setEntryRecDiscountByOrderLineType(billDynObj, recPaymentEntryList, amountPrecision, true, false);


                List<DynamicObject> recEntryList = recEntryColl.stream().filter(o -> o.getBigDecimal("autouserebateamount").compareTo(BigDecimal.ZERO)!=0 && DynamicObjectUtils.getPkValue(o, "receiptoffsetid") == 1026781817216422912L).collect(Collectors.toList());
                autoCalRecEntryUseAmount(billDynObj, recEntryList, true);
            }
        }
    }

    /**
     * Appends a rec entry using the first offset definition and its money account. If the list
     * holds id 1026781817216422912, that id and account 1176015964144286720 are used instead. An
     * empty list or a non-positive id adds nothing.
     */
    private static void createDefaultPaymentRec(DynamicObjectCollection recEntryColl, OrderRecCheckResult orderRecCheckResult){
        DynamicObjectCollection offsetDynObjColl = SaleOrderBusinessHelper.getPaymentReceiptOffsetDynObjColl();
        if(CommonUtils.isNull(offsetDynObjColl)){
            return;
        }
        long receiptOffsetId = DynamicObjectUtils.getPkValue(offsetDynObjColl.get(0));
        // 关联应收款账户
        long accountTypeId = DynamicObjectUtils.getPkValue(offsetDynObjColl.get(0),"moneyaccountid");
        for(DynamicObject offsetDynObj: offsetDynObjColl){
            if(1026781817216422912L == offsetDynObj.getLong("id")){
                receiptOffsetId = offsetDynObj.getLong("id");
                accountTypeId =1176015964144286720L;
                break;
            }
        }
        if(receiptOffsetId <=0 || accountTypeId <=0){
            return;
        }

        DynamicObject recEntryDynObj = new DynamicObject(recEntryColl.getDynamicObjectType());
        // The new row gets its id from DB.genLongId on the entity alias, and seq continues after
        // the existing rows.
        recEntryDynObj.set("id", DB.genLongId(recEntryDynObj.getDataEntityType().getAlias()));
        recEntryDynObj.set("seq", recEntryColl.size()+1);
        recEntryDynObj.set("receiptoffsetid", BusinessDataServiceHelper.loadSingle(receiptOffsetId, "ocdbd_receiptoffset"));
        recEntryDynObj.set("accounttypeid", BusinessDataServiceHelper.loadSingle(accountTypeId, "ocdbd_incentiveaccount"));
        recEntryDynObj.set("usedamount", orderRecCheckResult.getUsedAmount());
        // usedamount and autouserebateamount both start from the check result's used amount.
        recEntryDynObj.set("autouserebateamount", orderRecCheckResult.getUsedAmount());
        recEntryColl.add(recEntryDynObj);
    }

    /**
     * Takes the amount to allocate from the rec entry's usedamount and passes it on; an empty line
     * list returns an empty list.
     */
    private static List<DynamicObject> setEntryRecDiscount(Entry<Long, DynamicObject> mapEntry, DynamicObjectCollection recDiscountEntryColl, List<DynamicObject> entryColl, BigDecimal sumreceivableamount, int amountPrecision, boolean setRecDiscount) {
        if(entryColl.isEmpty()){
            return new ArrayList<>(0);
        }
        DynamicObject recEntryDynObj = mapEntry.getValue();
        // 收款折扣=去向金额 *( 自己的含税金额/ 总含税金额 )
        BigDecimal sumUsedAmount = recEntryDynObj.getBigDecimal("usedamount");
        boolean isAdjust = "3".equals(recEntryDynObj.getDynamicObject("receiptoffsetid").getString("type"));
        if (isAdjust) {
            // Type "3" usage is negated, so 40 is allocated as −40 and lowers the lines'
            // recdiscount when the entry shares offsets.
            sumUsedAmount = sumUsedAmount.negate();
        }

        return setEntryRecDiscountByAccountId(recEntryDynObj,recDiscountEntryColl,entryColl,sumreceivableamount,sumUsedAmount,amountPrecision,setRecDiscount);
    }

    /**
     * 根据费用id设置分录返利费用金额(订单行型为金额行核销时只推一条明细)
     */
    private static List<DynamicObject> setEntryRecDiscountByAccountId(DynamicObject recEntryDynObj,
                                                                      DynamicObjectCollection recDiscountEntryColl, List<DynamicObject> entryColl,
                                                                      BigDecimal sumreceivableamount, BigDecimal sumUsedAmount, int amountPrecision,
                                                                      boolean setRecDiscount) {
        // 收款折扣=去向金额 *( 自己的含税金额/ 总含税金额 )
        if(entryColl.isEmpty()){
            return new ArrayList<>(0);
        }
        // Spreads sumUsedAmount over the lines in proportion to each line's base ÷
        // sumreceivableamount, and returns new rows that the caller appends. The base is taxamount
        // with setRecDiscount, else taxamount + recdiscount. At least one non-combine line must
        // remain after filtering, because the first one's parent decides whether this is a change
        // bill.
        long moneyAccountId = DynamicObjectUtils.getPkValue(recEntryDynObj,"accounttypeid");
        List<DynamicObject> recDiscountEntryList = new ArrayList<>(entryColl.size());
        BigDecimal sumRecdiscount = BigDecimal.ZERO;
        // 不需要计算组合父行收款折扣分摊，按含税金额从小到大排序
        entryColl = entryColl.stream().filter(obj -> !GoodsTypeEnum.COMBINEGOODS.getValue().equals(DynamicObjectUtils.getStrPkValue(obj.getDynamicObject("itemid"), "itemtypeid"))).sorted(
                Comparator.comparing(obj -> (obj.getBigDecimal("taxamount"))))
                .collect(Collectors.toList());
        boolean isChangeBill = "ocbsoc_xsaleorder".equals(((DynamicObject)entryColl.get(0).getParent()).getDynamicObjectType().getName());
        // Lines are sorted by taxamount ascending, so the largest line takes the rounding
        // remainder.
        int size = entryColl.size();
        for(int i=0; i<size; i++) {
            DynamicObject entryDynObj = entryColl.get(i);
            // 折扣金额
            BigDecimal recdiscount;
            // 最后一行取差额
            if(i == size-1){
                // Example: 100 over receivable 300 with taxes 50, 100, 150 gives 16.67 and 33.33,
                // and the last line gets 50.00. When the caller's receivable differs from these
                // lines' total, the remainder absorbs that gap too.
                recdiscount = sumUsedAmount.subtract(sumRecdiscount);
            }else{
                BigDecimal taxAmount = setRecDiscount?entryDynObj.getBigDecimal("taxamount"): entryDynObj.getBigDecimal("recdiscount").add(entryDynObj.getBigDecimal("taxamount"));
                recdiscount = sumreceivableamount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                        : taxAmount.multiply(sumUsedAmount).divide(sumreceivableamount, amountPrecision, RoundingMode.HALF_UP);
            }
            DynamicObject recDiscountEntry = new DynamicObject(recDiscountEntryColl.getDynamicObjectType());
            recDiscountEntryList.add(recDiscountEntry);
            // 变更单赋值源id
            boolean setSrcId = isChangeBill && entryDynObj.getLong("billentrysrcid")>0;
            // Change-bill rows point at the source line id when there is one, so they match the
            // original order's lines.
            recDiscountEntry.set("itementryid", setSrcId ?entryDynObj.getLong("billentrysrcid") : entryDynObj.getPkValue());
            recDiscountEntry.set("recaccounttypeid_id", moneyAccountId);
            recDiscountEntry.set("recdiscountamount", recdiscount);
            // 是否共用折扣
            boolean isShareOffset = recEntryDynObj.getBoolean("isshareoffset");
            recDiscountEntry.set("isshareoffset1", isShareOffset);
            // 单位去向金额
            BigDecimal baseQty = entryDynObj.getBigDecimal("approvebaseqty");
            // Per-base-unit discount kept to 10 decimals for later close calculations; a zero base
            // quantity gives 0.
            BigDecimal unitRecDiscount = baseQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : recdiscount.divide(baseQty, 10,RoundingMode.HALF_UP);
            recDiscountEntry.set("unitrecdiscount", unitRecDiscount);
            sumRecdiscount = sumRecdiscount.add(recdiscount);
            // 设置收款折扣
            if(setRecDiscount && isShareOffset){
                // Line recdiscount grows only when setRecDiscount is true and the rec entry shares
                // offsets; rows are created either way.
                entryDynObj.set("recdiscount", entryDynObj.getBigDecimal("recdiscount").add(recdiscount));
            }
        }

        return recDiscountEntryList;
    }

    /**
     * Allocates every rec entry with zero billamount and nonzero usage over lines whose order-line
     * type offsettype is not "1". Type "3" entries go after the others, whatever their billamount.
     * Both use the order's sumreceivableamount as the denominator.
     */
    private static void setEntryRecDiscountByStandard(DynamicObject orderDynObj, DynamicObjectCollection recEntryColl, BigDecimal sumreceivableamount, int amountPrecision, boolean setRecDiscount, boolean containRecDiscount) {

        // Lines qualify with a positive base: taxamount alone, or taxamount + recdiscount when
        // containRecDiscount is true.
        DynamicObjectCollection entryColl  = orderDynObj.getDynamicObjectCollection("itementry");

        // 有待核销金额的订单行进行分摊
        List<DynamicObject> orderEntryList = entryColl.stream().filter(
                dynObj -> (containRecDiscount?dynObj.getBigDecimal("recdiscount").add(dynObj.getBigDecimal("taxamount")).compareTo(BigDecimal.ZERO) > 0 :dynObj.getBigDecimal("taxamount").compareTo(BigDecimal.ZERO) > 0)
                && !"1".equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"), "offsettype"))
        ).collect(Collectors.toList());

        // 费用类型只推一条
        Map<Long, DynamicObject> recEntryCollMap = recEntryColl.stream().filter(
                obj ->obj.getBigDecimal("billamount").compareTo(BigDecimal.ZERO) == 0
                        && obj.getBigDecimal("usedamount").compareTo(BigDecimal.ZERO)!=0
                        // 调整项目剔除
                        && !"3".equals( DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type"))
        ).collect(Collectors.toMap(obj ->DynamicObjectUtils.getPkValue(obj), obj -> obj, (r1, r2) -> r1));

        DynamicObjectCollection recDiscountEntryColl  = orderDynObj.getDynamicObjectCollection("recdiscountentry");
        boolean isChangeBill = "ocbsoc_xsaleorder".equals(orderDynObj.getDynamicObjectType().getName());
        // 循环创建
        for(Entry<Long, DynamicObject> mapEntry : recEntryCollMap.entrySet()){
            // 收款折扣=标准核销金额 *( 自己的含税金额/ 总含税金额 )
            List<DynamicObject> recDiscountEntryList = setEntryRecDiscount(mapEntry, recDiscountEntryColl, orderEntryList, sumreceivableamount, amountPrecision, setRecDiscount);
            setRecDiscountRecEntryId(recDiscountEntryList, mapEntry.getValue(),isChangeBill);
            recDiscountEntryColl.addAll(recDiscountEntryList);
        }


        // 调整项
        Map<Long, DynamicObject> adjustRecEntryCollMap = recEntryColl.stream().filter(
                obj ->obj.getBigDecimal("usedamount").compareTo(BigDecimal.ZERO)!=0
                        // 调整项目单独处理
                        && "3".equals(obj.getDynamicObject("receiptoffsetid").getString("type"))
        ).collect(Collectors.toMap(obj ->DynamicObjectUtils.getPkValue(obj), obj -> obj, (r1, r2) -> r1));
        for(Entry<Long, DynamicObject> mapEntry : adjustRecEntryCollMap.entrySet()){
            // 收款折扣=标准核销金额 *( 自己的含税金额/ 总含税金额 )
            List<DynamicObject> recDiscountEntryList = setEntryRecDiscount(mapEntry, recDiscountEntryColl, orderEntryList, sumreceivableamount, amountPrecision, setRecDiscount);
            setRecDiscountRecEntryId(recDiscountEntryList, mapEntry.getValue(),isChangeBill);
            recDiscountEntryColl.addAll(recDiscountEntryList);
        }

    }

    /**
     * 根据费用科目分配核销法则
     */
    private static void setEntryRecDiscountByOrderLineType(DynamicObject orderDynObj, List<DynamicObject> recEntryColl, int amountPrecision, boolean setRecDiscount, boolean containRecDiscount){
        // 分配其他
        DynamicObjectCollection entryColl = orderDynObj.getDynamicObjectCollection("itementry");
        // Groups offsettype "1" lines that are not combine goods and have a positive base by their
        // money account. Each group is split among the given rec entries of that account that have
        // positive billamount and nonzero usage.
        Map<Long, List<DynamicObject>> orderLineTypeMap = entryColl.stream()
                .filter(dynObj -> (containRecDiscount?dynObj.getBigDecimal("recdiscount").add(dynObj.getBigDecimal("taxamount")).compareTo(BigDecimal.ZERO) > 0 :dynObj.getBigDecimal("taxamount").compareTo(BigDecimal.ZERO) > 0) && "1".equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"), "offsettype"))
                        && Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue()) != DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("itemid"), "itemtypeid")).collect(Collectors.groupingBy(dynObj -> DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("orderlinetypeid"), "moneyaccountid")));

        DynamicObjectCollection recDiscountEntryColl = orderDynObj.getDynamicObjectCollection("recdiscountentry");
        boolean isChangeBill = "ocbsoc_xsaleorder".equals(orderDynObj.getDynamicObjectType().getName());
        // 参照其他订单行进行分摊
        for(Entry<Long, List<DynamicObject>> entry : orderLineTypeMap.entrySet()){

            // 根据费用分类进行分摊，采用标准核销金额
            long moneyAccountId = entry.getKey();
            // 核销费用的只推一条
            Map<Long, DynamicObject> recEntryCollMap = recEntryColl.stream().filter(
                    obj -> obj.getBigDecimal("billamount").compareTo(BigDecimal.ZERO) > 0
                            && obj.getBigDecimal("usedamount").compareTo(BigDecimal.ZERO) != 0
                            && moneyAccountId == DynamicObjectUtils.getPkValue(obj, "accounttypeid")
            ).collect(Collectors.toMap(obj ->DynamicObjectUtils.getPkValue(obj), obj -> obj, (r1, r2) -> r1));

            for(Entry<Long, DynamicObject> mapEntry : recEntryCollMap.entrySet()){
                // 收款折扣=标准核销金额 *( 自己的含税金额/ 总含税金额 )
                BigDecimal sumreceivableamount = entry.getValue().stream().map(obj -> obj.getBigDecimal("taxamount").add(containRecDiscount ? obj.getBigDecimal("recdiscount") : BigDecimal.ZERO)).reduce(BigDecimal.ZERO, BigDecimal::add);
                List<DynamicObject> recDiscountEntryList = setEntryRecDiscount(mapEntry,recDiscountEntryColl,entry.getValue(),sumreceivableamount,amountPrecision,setRecDiscount);
                setRecDiscountRecEntryId(recDiscountEntryList, mapEntry.getValue(),isChangeBill);
                recDiscountEntryColl.addAll(recDiscountEntryList);
            }
        }

    }
    /**
     * 设置返利使用推送明细id
     */
    private static void setRecDiscountRecEntryId(List<DynamicObject> recDiscountEntryList, DynamicObject recEntryDynObj,boolean isChangeBill){
        // Change-bill rows point at the rec entry's source id when it has one, otherwise at the
        // rec entry itself.
        for(DynamicObject recDiscountEntry:recDiscountEntryList){
            if(isChangeBill && recEntryDynObj.getLong("recentrysrcid")>0){
                recDiscountEntry.set("recentryid", recEntryDynObj.getLong("recentrysrcid"));
            } else{
                recDiscountEntry.set("recentryid", recEntryDynObj.getPkValue());
            }
        }
    }

    /**
     * Splits a line's knead and standard amounts across its plan rows by sub_qty ÷ approveqty, and
     * the last row takes the remainder. Example: 100 and 90 over approveqty 3 with rows of 1 and 2
     * give 33.33/30.00 and 66.67/60.00. A line without plan rows changes nothing.
     */
    private static void setKneadtaxamount(DynamicObject entryDynObj,BigDecimal sumKneadTaxAmount,BigDecimal sumStandardAmount,int amountPrecision){
        BigDecimal useKneadTaxAmount = BigDecimal.ZERO;
        BigDecimal useStandardAmount = BigDecimal.ZERO;
        DynamicObjectCollection subPlanEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
        BigDecimal kneadTaxAmount;
        BigDecimal standardAmount;
        int size = subPlanEntryColl.size();
        for(int i=0; i<size;i++){
            DynamicObject subPlanEntryDynObj = subPlanEntryColl.get(i);
            if( i == size - 1){
                kneadTaxAmount = sumKneadTaxAmount.subtract(useKneadTaxAmount);
                standardAmount = sumStandardAmount.subtract(useStandardAmount);
            }else{
                BigDecimal subqty = subPlanEntryDynObj.getBigDecimal("sub_qty");
                BigDecimal approveqty = entryDynObj.getBigDecimal("approveqty");
                // With two or more plan rows, approveqty must be nonzero or the divide throws
                // ArithmeticException.
                kneadTaxAmount =sumKneadTaxAmount.multiply(subqty).divide(approveqty, amountPrecision, RoundingMode.HALF_UP);
                standardAmount =sumStandardAmount.multiply(subqty).divide(approveqty, amountPrecision, RoundingMode.HALF_UP);
            }
            subPlanEntryDynObj.set("kneadtaxamount",kneadTaxAmount);
            subPlanEntryDynObj.set("substandardamount",standardAmount);
            useKneadTaxAmount = useKneadTaxAmount.add(kneadTaxAmount);
            useStandardAmount = useStandardAmount.add(standardAmount);
        }
    }

    /**
     * Decimal places for amounts: the currency's amtprecision, or 2 when there is no currency.
     */
    private static int getAmtPrecision(DynamicObject settleCurrencyDynObj) {
        int amountPrecision = 2;
        if(settleCurrencyDynObj != null) {
            amountPrecision = settleCurrencyDynObj.getInt("amtprecision");
        }
        return amountPrecision;
    }
    /**
     * isClose true collects lines not CLOSED, the ones to close; false collects CLOSED lines, the
     * ones to reopen. The list runs order by order in line order.
     */
    private static List<Long> getSaleOrderEntryIdList(DynamicObject[] billDynObjs, boolean isClose){
        List<Long> orderEntryIdList = new ArrayList<>(billDynObjs.length*30);
        for (DynamicObject billDynObj : billDynObjs) {
            List<Long> entryIdList =  billDynObj.getDynamicObjectCollection("itementry").stream()
                    .filter(o-> isClose?!CloseStatus.CLOSED.toString().equals(o.getString("entryclosestatus")):CloseStatus.CLOSED.toString().equals(o.getString("entryclosestatus")))
                    .map(o -> o.getLong("id")).collect(Collectors.toList());
            orderEntryIdList.addAll(entryIdList);
        }
        return orderEntryIdList;
    }

    /**
     * Ids in array order, the same order in which updateSaleOrderColseStatus binds them to its
     * placeholders.
     */
    private static List<Long> getSaleOrderIdList( DynamicObject[] billDynObjs){
        List<Long> orderIdList = new ArrayList<>(billDynObjs.length);
        for(DynamicObject billDynObj: billDynObjs){
            orderIdList.add(billDynObj.getLong("id") );
        }
        return orderIdList;
    }

}
