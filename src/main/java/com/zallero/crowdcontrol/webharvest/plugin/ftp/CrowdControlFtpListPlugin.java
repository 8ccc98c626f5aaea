/*
 * Finds the enclosing cc-ftp plugin among the running processors and lists the current remote
 * directory through its FTP client. It keeps regular files only and returns their names as a list
 * of nodes.
 */
package com.zallero.crowdcontrol.webharvest.plugin.ftp;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPFile;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.processors.plugins.FtpPlugin;
import org.webharvest.runtime.variables.ListVariable;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;

/**
 * Lists the names of the files in the remote directory of the enclosing cc-ftp plugin.
 */
public class CrowdControlFtpListPlugin extends WebHarvestPlugin {

    @Override
    public String getName() {
        return "cc-ftp-list";
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        FtpPlugin ftpPlugin = scraper.getRunningProcessorOfType(CrowdControlFtpPlugin.class);
        // Without an enclosing cc-ftp there is no client to list with, so the element is refused.
        if (ftpPlugin == null) {
            throw new PluginException("Usage of " + getName() + " plugin is not allowed outside of cc-ftp plugin!");
        }
        ListVariable result = new ListVariable();
        try {
            for (FTPFile file : ftpPlugin.getFtpClient().listFiles()) {
                // Directories and other entries that are not files are skipped.
                if (file.isFile()) {
                    result.addVariable(new NodeVariable(file.getName()));
                }
            }
        } catch (IOException e) {
            // An I/O error discards the names gathered so far and fails the element, keeping the
            // cause.
            throw new PluginException("Can not list the remote directory", e);
        }
        return result;
    }
}
