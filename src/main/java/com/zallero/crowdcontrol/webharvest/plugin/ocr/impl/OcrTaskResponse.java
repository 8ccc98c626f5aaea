/*
 * JAXB root element named response that holds one task element. The no-argument constructor lets
 * JAXB build it, and toString renders it back to XML through OcrClientUtils.
 */
package com.zallero.crowdcontrol.webharvest.plugin.ocr.impl;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "response")
public class OcrTaskResponse {
    private OcrTask task;
    
    public OcrTaskResponse() {
    }
    
    public OcrTaskResponse(OcrTask task) {
        this.task = task;
    }
    
    @XmlElement(name = "task")
    public OcrTask getTask() {
        return task;
    }
    
    public void setTask(OcrTask task) {
        this.task = task;
    }
    
    @Override
    public String toString() {
        return OcrClientUtils.toXmlFragment(this, "response");
    }
}
