// Stand-in for the Control Tower's task start API: POST with a task (JSON) under the basic
// authorization of the run's user (user.username, user.password of the run properties). It checks
// the task, keeps it and answers with it; a refused request gets a 4xx with detailedMessage.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaskApi implements HttpHandler {

    public static final String PATH = "/internal-api/v2/dorsadex/internal/task/file";

    private final String authorization;
    private final List<JsonObject> tasks = new CopyOnWriteArrayList<>();

    public TaskApi(Properties properties) {
        authorization = "Basic " + Base64.getEncoder().encodeToString((properties.getProperty("user.username") + ":"
                + properties.getProperty("user.password")).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, error("Bad credentials"));
                return;
            }
            JsonObject task;
            try {
                task = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                answer(exchange, 400, error("The task is not a JSON object"));
                return;
            }
            String refusal = check(task);
            if (refusal != null) {
                answer(exchange, 400, error(refusal));
                return;
            }
            tasks.add(task);
            answer(exchange, 200, task);
        }
    }

    private static String check(JsonObject task) {
        try {
            UUID.fromString(task.get("campaignUuid").getAsString());
        } catch (RuntimeException e) {
            return "campaignUuid is not a UUID";
        }
        try {
            Base64.getDecoder().decode(task.get("mainData").getAsString());
            if (task.has("goldData")) {
                Base64.getDecoder().decode(task.get("goldData").getAsString());
            }
        } catch (RuntimeException e) {
            return "mainData (required) and goldData must be Base64 text";
        }
        return null;
    }

    private static JsonObject error(String detailedMessage) {
        JsonObject error = new JsonObject();
        error.addProperty("detailedMessage", detailedMessage);
        return error;
    }

    private static void answer(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
