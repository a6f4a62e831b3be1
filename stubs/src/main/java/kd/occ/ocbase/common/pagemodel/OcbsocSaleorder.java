// Replaces the shared base library: field paths of the sale order.
package kd.occ.ocbase.common.pagemodel;

public class OcbsocSaleorder {

    public static final String E_itementry_id = "itementry.id";
    public static final String EF_subentryentity_id = "itementry.subentryentity.id";
    public static final String EF_entryclosestatus_query = "itementry.entryclosestatus";
    public static final String EF_sub_joinpickingqty_query = "itementry.subentryentity.sub_joinpickingqty";

    private OcbsocSaleorder() {
    }
}
