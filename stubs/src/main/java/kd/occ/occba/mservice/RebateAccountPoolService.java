// Replaces the rebate application's account pool service: balances per account key, moved by account records.
package kd.occ.occba.mservice;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ServiceResult;
import kd.occ.ocbase.common.enums.AccountPoolTypeEnum;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;

public class RebateAccountPoolService {

    private static final Map<String, Balance> BALANCES = new ConcurrentHashMap<>();

    private RebateAccountPoolService() {
    }

    /** A channel pool balance: account type, currency, channel, receiving channel. */
    public static Balance channelBalance(long accountType, long currencyId, long channelId, long receiveChannelId) {
        return BALANCES.computeIfAbsent(key(AccountPoolTypeEnum.CHANNEL, accountType, currencyId, channelId,
                receiveChannelId), k -> new Balance());
    }

    /** A brands pool balance: account type, currency, org, customer. */
    public static Balance brandsBalance(long accountType, long currencyId, long orgId, long customerId) {
        return BALANCES.computeIfAbsent(key(AccountPoolTypeEnum.BRANDS, accountType, currencyId, orgId, customerId),
                k -> new Balance());
    }

    public static BigDecimal getAvailableBalanceAmount(long settleOrgId, long customerId, long channelId,
                                                       long saleChannelId, long settleCurrencyId, long accountId) {
        return saleChannelId > 0 ? channelBalance(accountId, settleCurrencyId, channelId, saleChannelId).getAvailable()
                : brandsBalance(accountId, settleCurrencyId, settleOrgId, customerId).getAvailable();
    }

    /** Applies each record in turn; one result per record, and a failed one changes nothing. */
    public static synchronized List<ServiceResult> batchUpdateRebateAccountList(List<AccountRecord> records) {
        List<ServiceResult> results = new ArrayList<>(records.size());
        for (AccountRecord record : records) {
            String error = apply(record);
            results.add(new ServiceResult(error == null, record.getSourceBillId(), error));
        }
        return results;
    }

    private static String apply(AccountRecord record) {
        Balance balance = AccountPoolTypeEnum.CHANNEL.getValue().equals(record.getPoolType())
                ? channelBalance(record.getAccountType(), record.getCurrencyId(), record.getChannelId(),
                record.getReceiveChannelId())
                : brandsBalance(record.getAccountType(), record.getCurrencyId(), record.getOrgId(),
                record.getCustomerId());
        BigDecimal amount = record.getAmount();
        boolean takesAvailable = AccountUpdateTypeEnum.amountOccupy.getValue().equals(record.getUpdateType())
                || (AccountUpdateTypeEnum.useAmount.getValue().equals(record.getUpdateType()) && !record.isUpdateOccupy());
        if (takesAvailable && balance.getAvailable().compareTo(amount) < 0) {
            return MessageFormat.format("rebate account {0}: available {1} is short of {2}",
                    String.valueOf(record.getAccountType()), balance.getAvailable(), amount);
        }
        switch (AccountUpdateTypeEnum.valueOf(record.getUpdateType())) {
            case amountOccupy:
                balance.occupied = balance.occupied.add(amount);
                break;
            case amountRelease:
                balance.occupied = balance.occupied.subtract(amount);
                break;
            case useAmount:
                balance.occupied = record.isUpdateOccupy() ? balance.occupied.subtract(amount) : balance.occupied;
                balance.used = balance.used.add(amount);
                break;
            case useAmountRelease:
                balance.occupied = record.isUpdateOccupy() ? balance.occupied.add(amount) : balance.occupied;
                balance.used = balance.used.subtract(amount);
                break;
            case billClose:
                balance.used = balance.used.subtract(amount);
                break;
            default:
                balance.used = balance.used.add(amount);
        }
        return null;
    }

    private static String key(AccountPoolTypeEnum poolType, long... ids) {
        StringBuilder key = new StringBuilder(poolType.getValue());
        for (long id : ids) {
            key.append('#').append(id);
        }
        return key.toString();
    }

    /** Deposited, occupied and used amounts of one account; available = deposited − occupied − used. */
    public static class Balance {

        private BigDecimal deposited = BigDecimal.ZERO;
        private BigDecimal occupied = BigDecimal.ZERO;
        private BigDecimal used = BigDecimal.ZERO;

        public void deposit(BigDecimal amount) {
            deposited = deposited.add(amount);
        }

        public BigDecimal getOccupied() {
            return occupied;
        }

        public BigDecimal getUsed() {
            return used;
        }

        public BigDecimal getAvailable() {
            return deposited.subtract(occupied).subtract(used);
        }
    }
}
