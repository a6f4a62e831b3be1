// Replaces the shared base library: database routes.
package kd.occ.ocbase.common.constants;

import kd.bos.db.DBRoute;

public class DBRouteConst {

    public static final DBRoute DRP = new DBRoute("drp");

    private DBRouteConst() {
    }
}
