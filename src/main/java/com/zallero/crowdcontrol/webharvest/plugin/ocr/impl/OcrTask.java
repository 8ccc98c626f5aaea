/*
 * JAXB binding of the task element, read field by field from its attributes. RESULT_URL_GETTERS
 * lets callers walk the result URLs by index, and copy fills this object, or a subclass such as
 * OcrResult, from a parsed task.
 */
package com.zallero.crowdcontrol.webharvest.plugin.ocr.impl;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.Function;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * The {@code <task>} element of an OCR API answer; a completed task has one result URL per
 * requested export format, at most three.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OcrTask {
    /**
     * Index i gives the URL of the i-th requested format: 0 reads resultUrl and 2 reads
     * resultUrl3. A fourth format has no getter.
     */
    public static final List<Function<OcrTask, String>> RESULT_URL_GETTERS =
            ImmutableList.of(OcrTask::getResultUrl, OcrTask::getResultUrl2, OcrTask::getResultUrl3);

    @XmlAttribute
    private String id;
    @XmlAttribute
    private String status;
    @XmlAttribute
    private String message;
    @XmlAttribute
    private String resultUrl;
    @XmlAttribute
    private String resultUrl2;
    @XmlAttribute
    private String resultUrl3;

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getResultUrl() {
        return resultUrl;
    }

    public String getResultUrl2() {
        return resultUrl2;
    }

    public String getResultUrl3() {
        return resultUrl3;
    }

    /**
     * Copies every attribute field, so a subclass instance takes on the whole parsed task while
     * its own fields stay untouched.
     */
    public void copy(OcrTask task) {
        this.id = task.id;
        this.status = task.status;
        this.message = task.message;
        this.resultUrl = task.resultUrl;
        this.resultUrl2 = task.resultUrl2;
        this.resultUrl3 = task.resultUrl3;
    }
}
