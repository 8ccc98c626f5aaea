// Stand-in for the Web-Harvest engine's FTP plug-in (not served by Maven Central): written from this project's callers.
package org.webharvest.runtime.processors.plugins;

import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.Variable;

/**
 * Connects to an FTP server, logs in, changes to the remote directory, runs its body and
 * disconnects. Nested plug-ins work through {@link #getFtpClient()}.
 */
public class FtpPlugin extends WebHarvestPlugin {

    private FTPClient ftpClient;

    @Override
    public String getName() {
        return "ftp";
    }

    @Override
    public String[] getValidAttributes() {
        return new String[] {"url", "port", "username", "password", "remotedir"};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[] {"url", "username", "password"};
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        String url = evaluateAttribute("url", scraper);
        String remoteDir = evaluateAttribute("remotedir", scraper);
        ftpClient = new FTPClient();
        try {
            ftpClient.connect(url, evaluateAttributeAsInteger("port", FTP.DEFAULT_PORT, scraper));
            if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                throw new PluginException("FTP server " + url + " refused the connection: " + ftpClient.getReplyString());
            }
            if (!ftpClient.login(evaluateAttribute("username", scraper), evaluateAttribute("password", scraper))) {
                throw new PluginException("FTP login to " + url + " failed: " + ftpClient.getReplyString());
            }
            ftpClient.enterLocalPassiveMode();
            if (remoteDir != null && !ftpClient.changeWorkingDirectory(remoteDir)) {
                throw new PluginException("No remote directory " + remoteDir + " on " + url);
            }
            return executeBody(scraper, context);
        } catch (IOException e) {
            throw new PluginException("FTP error with " + url, e);
        } finally {
            try {
                ftpClient.disconnect();
            } catch (IOException e) {
                // the session is over either way
            }
        }
    }

    public FTPClient getFtpClient() {
        return ftpClient;
    }
}
