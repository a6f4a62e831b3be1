// Replaces the shared base library: an item line sent with an account record.
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;

public class ItemSup {

    private long itemId;
    private long materialId;
    private long auxptyId;
    private long unitId;
    private BigDecimal updateQty;

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public void setAuxptyId(long auxptyId) {
        this.auxptyId = auxptyId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public void setUpdateQty(BigDecimal updateQty) {
        this.updateQty = updateQty;
    }
}
