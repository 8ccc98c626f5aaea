package com.dorsadex.utils;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.HttpMethod;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.CopyObjectResult;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.dorsadex.task.execution.configuration.S3Properties;
import com.dorsadex.utils.client.S3ContextKeyDTO;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * S3 access over the AWS SDK, for the endpoint, keys, signer and read limit of S3Properties, with
 * path-style access. A named context uses its own keys when the context key map holds them.
 */
public class S3Client {

	private static final Logger logger = LoggerFactory.getLogger(S3Client.class);

	private final AmazonS3 amazonS3;
	private final int readLimitBytes;

	public S3Client(S3Properties properties, String context) {
		// A null context, or one missing from the key map, falls back to the default access and
		// secret keys.
		S3ContextKeyDTO contextKeys = context == null ? null : properties.getS3KeyMap().get(context);
		BasicAWSCredentials credentials = contextKeys == null
				? new BasicAWSCredentials(properties.getS3AccessKey(), properties.getS3SecretKey())
				: new BasicAWSCredentials(contextKeys.getAccessKey(), contextKeys.getSecretKey());
		AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
				.withCredentials(new AWSStaticCredentialsProvider(credentials))
				.withClientConfiguration(new ClientConfiguration().withSignerOverride(properties.getS3SignerType()))
				.withPathStyleAccessEnabled(true);
		// Without an endpoint URL the SDK's default endpoint applies; with one, the signing region
		// is passed as null.
		if (properties.getS3EndpointUrl() != null) {
			builder.withEndpointConfiguration(new EndpointConfiguration(properties.getS3EndpointUrl(), null));
		}
		this.amazonS3 = builder.build();
		// Used for uploads: it caps how much of a request stream the SDK buffers so it can resend
		// it on a retry.
		this.readLimitBytes = properties.getStreamReadLimitBytes();
	}

	/**
	 * Every object whose key starts with the prefix; not recursive, only those with no further "/"
	 * after the prefix.
	 */
	public List<S3ObjectSummary> listFilesByPrefix(String bucket, String prefix, boolean recursive) {
		ListObjectsRequest request = new ListObjectsRequest().withBucketName(bucket).withPrefix(prefix);
		if (!recursive) {
			// With the "/" delimiter, keys under deeper paths are grouped as common prefixes and
			// left out of the summaries.
			request.setDelimiter("/");
		}
		ObjectListing listing = amazonS3.listObjects(request);
		List<S3ObjectSummary> result = new ArrayList<>(listing.getObjectSummaries());
		// listObjects answers one page at a time; following each truncated listing gathers every
		// page.
		while (listing.isTruncated()) {
			listing = amazonS3.listNextBatchOfObjects(listing);
			result.addAll(listing.getObjectSummaries());
		}
		return result;
	}

	public S3Object getObject(GetObjectRequest request) {
		return amazonS3.getObject(request);
	}

	public void deleteObject(String bucket, String key) {
		amazonS3.deleteObject(bucket, key);
	}

	public CopyObjectResult copyObject(CopyObjectRequest request) {
		return amazonS3.copyObject(request);
	}

	/**
	 * Starts the upload; the future completes with true when it is stored, exceptionally when it
	 * fails.
	 */
	public CompletableFuture<Boolean> asyncStoreObject(PutObjectRequest request) {
		// Set before the task starts, so the upload uses it.
		request.getRequestClientOptions().setReadLimit(readLimitBytes);
		// With no executor given this runs on the common ForkJoinPool; an exception from putObject
		// completes the future exceptionally.
		return CompletableFuture.supplyAsync(() -> {
			amazonS3.putObject(request);
			return true;
		});
	}

	/**
	 * A URL that grants the method (GET when null) on the object for the given minutes and seconds;
	 * empty when it can not be signed.
	 */
	public Optional<URL> generatePreSignedURL(String bucket, String key, HttpMethod method, int expiresInMinutes, int expiresInSeconds) {
		// Long arithmetic: 5 minutes and 30 seconds give now plus 330,000 ms.
		Date expiration = new Date(System.currentTimeMillis() + (expiresInMinutes * 60L + expiresInSeconds) * 1000L);
		try {
			return Optional.of(amazonS3.generatePresignedUrl(new GeneratePresignedUrlRequest(bucket, key)
					.withMethod(method == null ? HttpMethod.GET : method).withExpiration(expiration)));
		} catch (SdkClientException e) {
			// Only SdkClientException is turned into an empty result; other exceptions reach the
			// caller.
			logger.warn("Can not sign a URL for {}/{}", bucket, key, e);
			return Optional.empty();
		}
	}

	public URL getObjectUrl(String bucket, String key) {
		return amazonS3.getUrl(bucket, key);
	}

	/**
	 * Releases the client's resources; this S3Client is not to be used afterwards.
	 */
	public void shutdown() {
		amazonS3.shutdown();
	}
}
