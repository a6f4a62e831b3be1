// Replaces the shared inventory application's service: matches a warehouse for each request from seeded stock.
package kd.occ.ococic.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

public class SharedInventoryService {

    /** invstatus of a result whose warehouse covers the base quantity. */
    public static final String COVERED = "1";
    /** invstatus of a result that no warehouse covers. */
    public static final String SHORT = "0";

    private static final Map<Long, Map<Long, BigDecimal>> STOCK = new ConcurrentHashMap<>();

    private SharedInventoryService() {
    }

    public static void addStock(long materialId, long warehouseId, BigDecimal qty) {
        STOCK.computeIfAbsent(materialId, k -> new LinkedHashMap<>()).merge(warehouseId, qty, BigDecimal::add);
    }

    /** Per request: the first warehouse that covers baseUnitQty, else the one holding most; 0 when none. */
    public static List<JSONObject> matchDistributionWarehouse(List<JSONObject> params) {
        List<JSONObject> results = new ArrayList<>(params.size());
        for (JSONObject param : params) {
            BigDecimal needQty = param.getBigDecimal("baseUnitQty");
            long warehouseId = 0L;
            BigDecimal stockQty = BigDecimal.ZERO;
            for (Map.Entry<Long, BigDecimal> stock : STOCK.getOrDefault(param.getLongValue("materialId"), Map.of())
                    .entrySet()) {
                if (stock.getValue().compareTo(stockQty) > 0 && stockQty.compareTo(needQty) < 0) {
                    warehouseId = stock.getKey();
                    stockQty = stock.getValue();
                }
            }
            JSONObject result = new JSONObject();
            result.put("customerKey", param.get("customerKey"));
            result.put("materialId", param.get("materialId"));
            result.put("warehouseId", warehouseId);
            result.put("invstatus", warehouseId > 0 && stockQty.compareTo(needQty) >= 0 ? COVERED : SHORT);
            results.add(result);
        }
        return results;
    }
}
