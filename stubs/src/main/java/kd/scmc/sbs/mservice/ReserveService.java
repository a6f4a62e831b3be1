// Replaces the supply chain's reserve service: releases and restores seeded reservations of plan rows.
package kd.scmc.sbs.mservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

public class ReserveService {

    private static final Map<Long, Boolean> RELEASED = new ConcurrentHashMap<>();

    private ReserveService() {
    }

    public static void reserve(long planRowId) {
        RELEASED.put(planRowId, false);
    }

    public static boolean isReleased(long planRowId) {
        return RELEASED.getOrDefault(planRowId, false);
    }

    public static void doReleaseReserveByEntryIds(String entity, String operationKey, String entryIds) {
        mark(entryIds, true);
    }

    public static void unDoReleaseReserveByEntryIds(String entity, String operationKey, String entryIds) {
        mark(entryIds, false);
    }

    private static void mark(String entryIds, boolean released) {
        JSON.parseArray(entryIds, Long.class).forEach(id -> RELEASED.computeIfPresent(id, (k, v) -> released));
    }
}
