package com.zallero.crowdcontrol.webharvest.plugin.s3;

import com.dorsadex.task.execution.configuration.S3Properties;
import com.dorsadex.utils.S3Client;
import com.zallero.crowdcontrol.webharvest.WebHarvestConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionException;

import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.Variable;

/**
 * The bucket and the S3 client of the s3-put, s3-get, s3-list, s3-delete and s3-copy elements in
 * its body. The client is made from the host's S3Properties, with the keys of the named context
 * when the context key map holds them. The uploads of the body are awaited before it ends.
 */
public class S3Plugin extends WebHarvestPlugin {

    private static final String BUCKET_ATTRIBUTE = "bucket";
    private static final String CONTEXT_ATTRIBUTE = "context";

    private final List<S3ResultItem> resultList = new ArrayList<>();
    private String bucket;
    private S3Client s3Client;

    public String[] getValidAttributes() {
        return new String[]{BUCKET_ATTRIBUTE, CONTEXT_ATTRIBUTE};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{BUCKET_ATTRIBUTE};
    }

    @Override
    public String getName() {
        return "s3";
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        // Set before the body runs, because the nested elements read it through getBucket.
        bucket = evaluateAttribute(BUCKET_ATTRIBUTE, scraper);
        try {
            Variable body = executeBody(scraper, context);
            // Uploads started in the body run asynchronously. Joining each one here means the
            // element ends only after all of them finish.
            for (S3ResultItem item : resultList) {
                item.getAsyncUpload().join();
            }
            return body;
        } catch (CompletionException e) {
            // join wraps an upload's failure, so its cause is rethrown. The first failure stops
            // the waiting for the remaining uploads.
            throw new PluginException(String.format("Cannot upload to S3 bucket '%s'", bucket), e.getCause());
        } finally {
            // Shut down whether the body and uploads succeed or fail, but only if a nested element
            // created the client.
            if (s3Client != null) {
                s3Client.shutdown();
            }
        }
    }

    public S3Client getS3Client(Scraper scraper) {
        // Created on the first nested call and reused for the rest of the body.
        if (s3Client == null) {
            S3Properties properties = (S3Properties) scraper.getContext().get(WebHarvestConstants.S3_PROPERTIES);
            s3Client = new S3Client(properties, evaluateAttribute(CONTEXT_ATTRIBUTE, scraper));
        }
        return s3Client;
    }

    public String getBucket() {
        return bucket;
    }

    /**
     * The items of every s3-put in the body.
     */
    public List<S3ResultItem> getResultList() {
        return resultList;
    }
}
