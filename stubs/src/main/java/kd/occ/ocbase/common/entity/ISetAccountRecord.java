// Replaces the shared base library: a caller's hook that adjusts each account record of an order.
package kd.occ.ocbase.common.entity;

import kd.bos.dataentity.entity.DynamicObject;

public interface ISetAccountRecord {

    void setAccountRecord(AccountRecord accountRecord, DynamicObject orderDynObj);
}
