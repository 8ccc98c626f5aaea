// Stand-in for the host, the task execution platform that runs bot configs: it binds the
// properties classes with Spring, registers the plug-ins, fills the scraper context, runs the
// config, fires the finish listeners and prints what the run defined.
package standin;

import com.dorsadex.machine.properties.LocalWebHarvestTaskExecutorProperty;
import com.dorsadex.task.execution.configuration.ControlTowerProperties;
import com.dorsadex.task.execution.configuration.OcrProperties;
import com.dorsadex.task.execution.configuration.S3Properties;
import com.dorsadex.utils.gson.GsonUtils;
import com.dorsadex.utils.security.Credentials;
import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.dorsadex.utils.security.DatabaseProperties;
import com.zallero.crowdcontrol.webharvest.AwsHitAssignmentDto;
import com.zallero.crowdcontrol.webharvest.AwsHitDto;
import com.zallero.crowdcontrol.webharvest.HitSubmissionDataItemDto;
import com.zallero.crowdcontrol.webharvest.HitSubmissionDataItemValueDto;
import com.zallero.crowdcontrol.webharvest.HitSubmissionDto;
import com.zallero.crowdcontrol.webharvest.RunDto;
import com.zallero.crowdcontrol.webharvest.WebHarvestConstants;
import com.zallero.crowdcontrol.webharvest.WebHarvestTaskItem;
import com.zallero.crowdcontrol.webharvest.context.ContextStaticMap;
import com.zallero.crowdcontrol.webharvest.plugin.pool.ObjectPoolProcessor;
import com.zallero.crowdcontrol.webharvest.processors.VarDefProcessorValidated;
import com.zallero.crowdcontrol.webharvest.util.LineNumberUtil;
import com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.webharvest.definition.DefinitionResolver;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.ListVariable;
import org.webharvest.runtime.variables.Variable;

public final class BotRunner {

    private static final Logger logger = LoggerFactory.getLogger(BotRunner.class);
    private static final String PLUGIN_PACKAGE = "com.zallero.crowdcontrol.webharvest.plugin";
    /** The names the host put in the context, kept to tell them from what the run defined. */
    private static final String HOST_VARIABLES = "__hostVariables__";

    private BotRunner() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: BotRunner <config.xml> <run.properties>");
            System.exit(2);
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[1]))) {
            properties.load(reader);
        }
        try {
            Scraper scraper = run(Files.readString(Path.of(args[0])), properties);
            for (Map.Entry<String, String> variable : definedVariables(scraper).entrySet()) {
                System.out.println(variable.getKey() + " = " + variable.getValue());
            }
        } finally {
            HazelcastClient.shutdownAll();
        }
    }

    /**
     * Runs a bot config as the host does, with the host's variables made from the properties.
     */
    public static Scraper run(String configXml, Properties properties) throws IOException {
        registerPlugins();
        try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext()) {
            spring.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("run", properties));
            spring.scan("com.dorsadex.task.execution.configuration", "com.dorsadex.machine.properties");
            spring.refresh();

            Scraper scraper = createScraper(configXml);
            ScraperContext context = scraper.getContext();
            RunDto run = fillContext(context, properties, spring);
            context.put(HOST_VARIABLES, new HashSet<>(context.keySet()));
            try {
                scraper.execute();
            } finally {
                fireExecutionFinishListeners(context);
                ContextStaticMap.releaseContext(run.getRunId());
            }
            return scraper;
        }
    }

    /**
     * The variables the run defined, by name, as text.
     */
    public static Map<String, String> definedVariables(Scraper scraper) {
        Set<?> hostVariables = (Set<?>) scraper.getContext().get(HOST_VARIABLES);
        Map<String, String> result = new TreeMap<>();
        for (Map.Entry<String, Object> variable : scraper.getContext().entrySet()) {
            if (!hostVariables.contains(variable.getKey()) && !HOST_VARIABLES.equals(variable.getKey())) {
                result.put(variable.getKey(), describe(variable.getValue()));
            }
        }
        return result;
    }

    private static synchronized void registerPlugins() {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(WebHarvestPlugin.class));
        for (BeanDefinition candidate : scanner.findCandidateComponents(PLUGIN_PACKAGE)) {
            try {
                DefinitionResolver.registerPlugin(Class.forName(candidate.getBeanClassName()).asSubclass(WebHarvestPlugin.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        DefinitionResolver.registerVarDefProcessor(VarDefProcessorValidated.class);
    }

    private static Scraper createScraper(String configXml) {
        try {
            return WebHarvestUtil.createScraper(WebHarvestUtil.createScraperConfigurationFromContent(configXml));
        } catch (RuntimeException e) {
            logger.error("Bot config can not be read:\n{}", LineNumberUtil.putLineNumbers(configXml));
            throw e;
        }
    }

    private static RunDto fillContext(ScraperContext context, Properties properties,
                                      AnnotationConfigApplicationContext spring) throws IOException {
        RunDto run = new RunDto();
        run.setUuid(properties.getProperty("run.uuid", UUID.randomUUID().toString()));
        run.setRunId(Long.valueOf(properties.getProperty("run.id", "1")));
        run.setConfigurationParams(prefixed(properties, "run.param."));
        HitSubmissionDto submission = new HitSubmissionDto();
        submission.setAwsHitId(Long.valueOf(properties.getProperty("run.aws_hit_id", "1")));
        WebHarvestTaskItem item = new WebHarvestTaskItem();
        item.setRun(run);
        item.setSubmission(submission);

        HitSubmissionDataItemDto dataItem = new HitSubmissionDataItemDto();
        dataItem.setId(Long.valueOf(properties.getProperty("item.id", "1")));
        for (Map.Entry<String, String> value : prefixed(properties, "item.value.").entrySet()) {
            dataItem.getItemValueList().add(new HitSubmissionDataItemValueDto(value.getKey(), value.getValue()));
        }
        AwsHitDto hit = new AwsHitDto();
        hit.setProcessingAttempts(Integer.parseInt(properties.getProperty("run.processing_attempts", "0")));
        AwsHitAssignmentDto assignment = new AwsHitAssignmentDto();
        assignment.setAwsHit(hit);

        Map<String, String> includedConfigs = new HashMap<>();
        for (Map.Entry<String, String> include : prefixed(properties, "include.").entrySet()) {
            includedConfigs.put(include.getKey(), Files.readString(Path.of(include.getValue())));
        }
        OcrProperties ocr = spring.getBean(OcrProperties.class);
        ControlTowerProperties controlTower = spring.getBean(ControlTowerProperties.class);

        context.put(WebHarvestConstants.ITEM, item);
        context.put(WebHarvestConstants.HIT_SUBMISSION_DATA_ITEM, dataItem);
        context.put(WebHarvestConstants.ASSIGNMENT, assignment);
        context.put(WebHarvestConstants.PLUGINS_EXECUTION_RECORDS, new HashMap<>());
        context.put(WebHarvestConstants.LOG, LoggerFactory.getLogger("bot"));
        LocalWebHarvestTaskExecutorProperty executionConfig = spring.getBean(LocalWebHarvestTaskExecutorProperty.class);
        if (executionConfig.isPoolPluginDistributed() && properties.getProperty("webharvest.pool.hazelcast.address") != null) {
            startPoolClient(properties);
        }
        context.put(WebHarvestConstants.BOT_EXECUTION_CONFIG, executionConfig);
        context.put(WebHarvestConstants.SCHEMA_BASED, Boolean.valueOf(properties.getProperty("run.schema_based", "false")));
        context.put(WebHarvestConstants.INCLUDED_CONFIGS, includedConfigs);
        context.put(WebHarvestConstants.JWT_SERVICE, new StandInJwtService());
        context.put(WebHarvestConstants.SECURE_STORE_SERVICE, new InMemorySecureStoreService());
        context.put(WebHarvestConstants.JWT_TOKEN_REUSE_PERIOD, ocr.getTokenReusePeriodMinutes());
        context.put(WebHarvestConstants.OCR_API_URL, ocr.getApiBaseUrl());
        context.put(WebHarvestConstants.OCR_POOLING_INTERVAL, ocr.getCompletionPollingIntervalSeconds());
        context.put(WebHarvestConstants.OCR_TIMEOUT_INTERVAL, ocr.getCompletionPollingTimeoutSeconds());
        context.put(WebHarvestConstants.CREDENTIALS, new Credentials(properties.getProperty("user.username"),
                properties.getProperty("user.password"), properties.getProperty("user.tenant_id")));
        context.put(WebHarvestConstants.CT_INTEGRATION_API_URL, controlTower.getIntegrationApiUrl());
        context.put(WebHarvestConstants.CT_BOT_PLUGIN_API_URL, controlTower.getIntegrationBotPluginApiUrl());
        context.put(WebHarvestConstants.S3_PROPERTIES, spring.getBean(S3Properties.class));
        if (dataStoreProperties(properties) != null) {
            context.put(WebHarvestConstants.DATA_STORE_PROPERTIES, dataStoreProperties(properties));
        }
        return run;
    }

    /**
     * The Hazelcast client that distributed pools share, one a JVM, connected to the member that
     * webharvest.pool.hazelcast.address names.
     */
    private static synchronized void startPoolClient(Properties properties) {
        if (HazelcastClient.getHazelcastClientByName(ObjectPoolProcessor.HAZELCAST_BOT_PLUGINS_INSTANCE_NAME) == null) {
            ClientConfig config = new ClientConfig();
            config.setInstanceName(ObjectPoolProcessor.HAZELCAST_BOT_PLUGINS_INSTANCE_NAME);
            config.setClusterName(properties.getProperty("webharvest.pool.hazelcast.cluster_name", "dev"));
            config.getNetworkConfig().addAddress(properties.getProperty("webharvest.pool.hazelcast.address"));
            HazelcastClient.newHazelcastClient(config);
        }
    }

    /**
     * The data store database of the properties (datastore.url, .username, .password), null without a URL.
     */
    public static DatabaseProperties dataStoreProperties(Properties properties) {
        String url = properties.getProperty("datastore.url");
        return url == null ? null : new DatabaseProperties(properties.getProperty("datastore.username"),
                properties.getProperty("datastore.password"), url);
    }

    private static Map<String, String> prefixed(Properties properties, String prefix) {
        Map<String, String> result = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                result.put(name.substring(prefix.length()), properties.getProperty(name));
            }
        }
        return result;
    }

    private static void fireExecutionFinishListeners(ScraperContext context) {
        List<Runnable> listeners = WebHarvestUtil.getTypedPropertyValue(context, WebHarvestConstants.EXECUTION_FINISH_LISTENERS);
        for (Runnable listener : listeners == null ? List.<Runnable>of() : listeners) {
            try {
                listener.run();
            } catch (RuntimeException e) {
                logger.error("Execution finish listener failed", e);
            }
        }
    }

    private static String describe(Object value) {
        if (value instanceof ListVariable) {
            List<String> items = new ArrayList<>();
            for (Object item : ((ListVariable) value).toList()) {
                items.add(describe(item));
            }
            return items.toString();
        }
        Object object = value instanceof Variable ? ((Variable) value).getWrappedObject() : value;
        if (object instanceof byte[]) {
            return "<" + ((byte[]) object).length + " bytes>";
        }
        if (object == null || object instanceof CharSequence || object instanceof Number || object instanceof Boolean) {
            return String.valueOf(object);
        }
        try {
            return GsonUtils.GSON.toJson(object);
        } catch (RuntimeException e) {
            return object.toString();
        }
    }
}
