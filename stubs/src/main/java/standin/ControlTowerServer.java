// Stand-in for the Control Tower, the platform's server that bots call through its integration
// API (ct.integration.api.url): a JDK HTTP server on 127.0.0.1 that registers one handler class per
// API. Each handler takes its settings from the run properties file.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class ControlTowerServer {

    private ControlTowerServer() {
    }

    /**
     * Starts the server on 127.0.0.1 (port 0: a free one) with the APIs the properties set up; the
     * data store API only when they name its database, the task start API always.
     */
    public static HttpServer start(int port, Properties properties) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        if (BotRunner.dataStoreProperties(properties) != null) {
            server.createContext(DataStoreApi.PATH, new DataStoreApi(properties));
        }
        server.createContext(TaskApi.PATH, new TaskApi(properties));
        server.start();
        return server;
    }

    /**
     * {@code ControlTowerServer <run.properties>}: listens on the port of ct.integration.api.url.
     */
    public static void main(String[] args) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            properties.load(reader);
        }
        HttpServer server = start(URI.create(properties.getProperty("ct.integration.api.url")).getPort(), properties);
        System.out.println("Control Tower stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
