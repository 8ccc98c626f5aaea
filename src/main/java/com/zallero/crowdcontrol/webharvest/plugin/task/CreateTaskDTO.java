/*
 * Collects the settings of one task start for Jackson, which reads the private fields directly
 * through @JsonAutoDetect. The setters only let callers fill the object, and only campaignUuid can
 * be read back from Java. Every field is a boxed or reference type that starts as null. NON_NULL
 * then drops each null field from the JSON, so only the values a caller set are sent. A caller
 * sets what it needs and passes the whole object on.
 */
package com.zallero.crowdcontrol.webharvest.plugin.task;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The task start request, sent as JSON by its fields; a field left null is not sent. Main and gold
 * data are Base64 text.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreateTaskDTO {

    /**
     * The only field with a getter; the others are write-only from Java, because Jackson needs no
     * getters here.
     */
    private String campaignUuid;
    private String mainData;
    /**
     * Booleans are boxed so that null and false stay apart: null leaves the key out of the JSON,
     * while false is sent as false.
     */
    private Boolean qualificationRun;
    private Boolean qualificationTraining;
    private String fileSeparator;
    /**
     * Integer rather than int, because a primitive zero would always be written: NON_NULL drops
     * only nulls.
     */
    private Integer blockSize;
    private Boolean skipBadLines;
    private String dueDateString;
    private String taskDisplayPriority;
    private Boolean useGoldBucket;
    private Boolean goldRun;
    private String goldData;
    /**
     * Sent as a JSON number when set; nothing in this class checks its range.
     */
    private Double goldPercentage;
    private Boolean goldBucketRepeated;
    private Integer goldBucketBlockSize;
    private Boolean goldRepeated;
    private String encoding;
    private String tags;
    private String expirationData;
    private String customAttributes;
    private String streamType;
    private String streamValue;
    /**
     * Kept as text, unlike blockSize, so it goes out as a JSON string.
     */
    private String streamThreshold;
    private Boolean automationTraining;
    /**
     * author and tenantId are plain strings from the caller; no setter here checks or trims its
     * value.
     */
    private String author;
    private String tenantId;

    public String getCampaignUuid() {
        return campaignUuid;
    }

    public void setCampaignUuid(String campaignUuid) {
        this.campaignUuid = campaignUuid;
    }

    public void setMainData(String mainData) {
        this.mainData = mainData;
    }

    public void setQualificationRun(Boolean qualificationRun) {
        this.qualificationRun = qualificationRun;
    }

    public void setQualificationTraining(Boolean qualificationTraining) {
        this.qualificationTraining = qualificationTraining;
    }

    public void setFileSeparator(String fileSeparator) {
        this.fileSeparator = fileSeparator;
    }

    public void setBlockSize(Integer blockSize) {
        this.blockSize = blockSize;
    }

    public void setSkipBadLines(Boolean skipBadLines) {
        this.skipBadLines = skipBadLines;
    }

    public void setDueDateString(String dueDateString) {
        this.dueDateString = dueDateString;
    }

    public void setTaskDisplayPriority(String taskDisplayPriority) {
        this.taskDisplayPriority = taskDisplayPriority;
    }

    public void setUseGoldBucket(Boolean useGoldBucket) {
        this.useGoldBucket = useGoldBucket;
    }

    public void setGoldRun(Boolean goldRun) {
        this.goldRun = goldRun;
    }

    public void setGoldData(String goldData) {
        this.goldData = goldData;
    }

    public void setGoldPercentage(Double goldPercentage) {
        this.goldPercentage = goldPercentage;
    }

    public void setGoldBucketRepeated(Boolean goldBucketRepeated) {
        this.goldBucketRepeated = goldBucketRepeated;
    }

    public void setGoldBucketBlockSize(Integer goldBucketBlockSize) {
        this.goldBucketBlockSize = goldBucketBlockSize;
    }

    public void setGoldRepeated(Boolean goldRepeated) {
        this.goldRepeated = goldRepeated;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setExpirationData(String expirationData) {
        this.expirationData = expirationData;
    }

    public void setCustomAttributes(String customAttributes) {
        this.customAttributes = customAttributes;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    public void setStreamValue(String streamValue) {
        this.streamValue = streamValue;
    }

    public void setStreamThreshold(String streamThreshold) {
        this.streamThreshold = streamThreshold;
    }

    public void setAutomationTraining(Boolean automationTraining) {
        this.automationTraining = automationTraining;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
