// Replaces the shared base library: one movement of a rebate account, as the pool applies it.
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;
import java.util.List;

public class AccountRecord {

    private String billEntity;
    private String billType;
    private String sourceBillNo;
    private long sourceBillId;
    private long sourceEntryId;
    private long channelId;
    private long receiveChannelId;
    private long customerId;
    private long orgId;
    private long accountType;
    private long currencyId;
    private String poolType;
    private String updateType;
    private boolean updateOccupy = true;
    private BigDecimal amount = BigDecimal.ZERO;
    private List<ItemSup> supList;

    public String getBillEntity() {
        return billEntity;
    }

    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    public long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public void setSourceEntryId(long sourceEntryId) {
        this.sourceEntryId = sourceEntryId;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public long getReceiveChannelId() {
        return receiveChannelId;
    }

    public void setReceiveChannelId(long receiveChannelId) {
        this.receiveChannelId = receiveChannelId;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getAccountType() {
        return accountType;
    }

    public void setAccountType(long accountType) {
        this.accountType = accountType;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public String getPoolType() {
        return poolType;
    }

    public void setPoolType(String poolType) {
        this.poolType = poolType;
    }

    public String getUpdateType() {
        return updateType;
    }

    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }

    public boolean isUpdateOccupy() {
        return updateOccupy;
    }

    public void setUpdateOccupy(boolean updateOccupy) {
        this.updateOccupy = updateOccupy;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setSupList(List<ItemSup> supList) {
        this.supList = supList;
    }
}
