/*
 * Registers the library's FTP plugin under the tag cc-ftp and allows CrowdControlFtpListPlugin to
 * be nested inside it.
 */
package com.zallero.crowdcontrol.webharvest.plugin.ftp;

import org.webharvest.runtime.processors.plugins.FtpPlugin;

/**
 * Web-harvest plugin for loading file from FTP server
 *
 */
public class CrowdControlFtpPlugin extends FtpPlugin {
    
    @Override
    public String getName() {
        return "cc-ftp";
    }

    @Override
    public Class[] getDependantProcessors() {
        return new Class[] {CrowdControlFtpListPlugin.class};
    }
}
