/*
 * Maps each OCR task status to the exact string used for it, with lookups in both directions. It
 * also defines two fixed groups: cancelled, deleted or failed tasks, and tasks not yet finished.
 * COMPLETED belongs to neither group.
 */
package com.zallero.crowdcontrol.webharvest.plugin.ocr.impl;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum OcrStatus {
    SUBMITTED("Submitted"),
    QUEUED("Queued"),
    SCHEDULED("Scheduled"),
    IN_PROGRESS("InProgress"),
    COMPLETED("Completed"),
    PROCESSING_FAILED("ProcessingFailed"),
    DELETED("Deleted"),
    CANCELLED("Cancelled");
    
    public static final List<OcrStatus> FAILED_STATUSES = ImmutableList.of(
            CANCELLED,
            DELETED,
            PROCESSING_FAILED
    );
    
    public static final List<OcrStatus> INCOMPLETE_STATUSES = ImmutableList.of(
            SUBMITTED,
            QUEUED,
            SCHEDULED,
            IN_PROGRESS
    );
    
    /**
     * Enum statics are set up after all constants exist, so values() is complete here; a duplicate
     * status string would make toMap throw when the class loads.
     */
    private static Map<String, OcrStatus> byStatus = Arrays.stream(values())
            .collect(Collectors.toMap(OcrStatus::getStatus, Function.identity()));
    
    private OcrStatus(String status) {
        this.status = status;
    }
    
    String status;
    
    public String getStatus() {
        return status;
    }
    
    /**
     * Returns null for a string that matches no status exactly, including one that differs only in
     * letter case.
     */
    public static OcrStatus getByStatus(String status) {
        return byStatus.get(status);
    }
    
    public boolean is(String status) {
        return this.status.equals(status);
    }
    
    @Override
    public String toString() {
        return status;
    }
}
