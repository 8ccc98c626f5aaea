/*
 * Starts a fake FTP server holding two files and a subdirectory, then checks that cc-ftp with a
 * nested cc-ftp-list logs in and returns the file names of the remote directory. It also checks
 * that a wrong password, a missing directory, or cc-ftp-list used alone throw PluginException.
 */
package com.zallero.crowdcontrol.webharvest.plugin.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.webharvest.exception.PluginException;
import standin.Bots;

class CrowdControlFtpPluginTest {

    @Test
    void ccFtpListsTheFileNamesOfTheRemoteDirectoryAndRefusesAWrongPasswordOrDirectory() {
        FakeFtpServer ftp = new FakeFtpServer() {{
            // The anonymous subclass swaps the server socket factory so the server listens on
            // loopback only, with a backlog of 50.
            serverSocketFactory = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        }};
        // Port 0 lets the system pick a free port, which is read back after start for the bot
        // config.
        ftp.setServerControlPort(0);
        ftp.addUserAccount(new UserAccount("bot", "pw", "/"));
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        files.add(new FileEntry("/in/b.csv", "2"));
        files.add(new FileEntry("/in/a.txt", "1"));
        files.add(new DirectoryEntry("/in/sub"));
        ftp.setFileSystem(files);
        ftp.start();
        try {
            String element = "<cc-ftp url='127.0.0.1' port='" + ftp.getServerControlPort()
                    + "' username='bot' password='%s' remotedir='%s'><cc-ftp-list/></cc-ftp>";
            // Only files are listed, so sub is left out, and they come back as a.txt then b.csv
            // even though b.csv was added first.
            assertEquals("[a.txt, b.csv]", Bots.var(Bots.run("<var-def name='files'>" + String.format(element, "pw", "/in") + "</var-def>"), "files"));
            assertThrows(PluginException.class, () -> Bots.run(String.format(element, "wrong", "/in")));
            assertThrows(PluginException.class, () -> Bots.run(String.format(element, "pw", "/out")));
            assertThrows(PluginException.class, () -> Bots.run("<cc-ftp-list/>"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            ftp.stop();
        }
    }
}
