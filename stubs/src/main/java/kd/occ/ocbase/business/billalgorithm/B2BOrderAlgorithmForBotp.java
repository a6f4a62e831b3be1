// Replaces the shared base library: the B2B order algorithm on a bill package.
package kd.occ.ocbase.business.billalgorithm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForBotp;

public class B2BOrderAlgorithmForBotp extends SaleOrderAlgorithmForBotp {

    public B2BOrderAlgorithmForBotp(DynamicObject bill) {
        super(bill);
    }
}
