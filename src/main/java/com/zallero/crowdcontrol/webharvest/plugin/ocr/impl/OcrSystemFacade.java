/*
 * Single shared instance that provides thread sleeping and the current wall-clock time in
 * milliseconds through instance methods rather than static calls.
 */
package com.zallero.crowdcontrol.webharvest.plugin.ocr.impl;

@SuppressWarnings("MethodMayBeStatic")
public class OcrSystemFacade {
    public static final OcrSystemFacade INSTANCE = new OcrSystemFacade();
    
    private OcrSystemFacade() {
    }
    
    public void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }
    
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
