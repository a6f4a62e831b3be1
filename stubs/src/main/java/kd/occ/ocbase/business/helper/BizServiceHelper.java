// Replaces the shared base library: posts account records to the rebate account pool service.
package kd.occ.ocbase.business.helper;

import java.util.List;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ServiceResult;

public class BizServiceHelper {

    private BizServiceHelper() {
    }

    @SuppressWarnings("unchecked")
    public static List<ServiceResult> batchUpdateRebateAccount(List<AccountRecord> accountRecordList) {
        return (List<ServiceResult>) DispatchServiceHelper.invokeBizService("occ", "occba",
                "Occba_RebateAccountPoolService", "batchUpdateRebateAccountList", accountRecordList);
    }
}
