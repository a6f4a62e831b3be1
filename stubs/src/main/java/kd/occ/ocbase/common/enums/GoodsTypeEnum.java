// Replaces the shared base library: goods types, by the pk of the goods type.
package kd.occ.ocbase.common.enums;

public enum GoodsTypeEnum {
    COMBINEGOODS("4");

    private final String value;

    GoodsTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
