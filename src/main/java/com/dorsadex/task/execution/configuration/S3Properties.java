/*
 * Spring component holding S3 connection and storage settings bound from properties, with defaults
 * for signer type, recorder image bucket and read limit. After injection, init parses the optional
 * s3.context.key.map JSON into a map of S3ContextKeyDTO by key, which getS3KeyMap then returns.
 * Before init runs, that map is null.
 */
package com.dorsadex.task.execution.configuration;

import com.google.gson.reflect.TypeToken;
import com.dorsadex.utils.client.S3ContextKeyDTO;
import com.dorsadex.utils.gson.GsonUtils;

import jakarta.annotation.PostConstruct;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class S3Properties
{
	public static final String S3_ACCESS_KEY = "s3.access-key";
	public static final String S3_SECRET_KEY = "s3.secret-key";

	private static final Logger logger = LoggerFactory.getLogger(S3Properties.class);

	@Value("${s3.endpoint.url:#{null}}")
	private String s3EndpointUrl;

	@Value("${s3.access-key:#{null}}")
	private String s3AccessKey;

	@Value("${s3.secret-key:#{null}}")
	private String s3SecretKey;

	@Value("${s3.signer.type:S3SignerType}")
	private String s3SignerType;

	@Value("${s3.context.key.map:#{null}}")
	private String s3ContextKeyMap;

	@Value("${s3.recorder.images.bucket:recorder-images}")
	private String recorderImagesBucket;

	/**
	 * The default of 52428800 bytes is 50 × 1024 × 1024, or 50 MiB; as an int, the limit cannot
	 * exceed about 2 GiB.
	 */
	@Value("${s3.read.limit.bytes:52428800}")
	private int streamReadLimitBytes;

	/**
	 * This map is set only by initS3KeyMap and returned as the same instance, so a change made by
	 * one caller is seen by all callers.
	 */
	private Map<String, S3ContextKeyDTO> s3KeyMap;

	public S3Properties() {
	}

	@PostConstruct
	public void init()
	{
		initS3KeyMap();
	}

	public String getS3EndpointUrl()
	{
		return s3EndpointUrl;
	}

	public String getS3AccessKey()
	{
		return s3AccessKey;
	}

	public String getS3SecretKey()
	{
		return s3SecretKey;
	}

	public String getS3SignerType()
	{
		return s3SignerType;
	}

	public String getRecorderImagesBucket()
	{
		return recorderImagesBucket;
	}

	public int getStreamReadLimitBytes()
	{
		return streamReadLimitBytes;
	}

	public Map<String, S3ContextKeyDTO> getS3KeyMap()
	{
		return s3KeyMap;
	}

	private void initS3KeyMap()
	{
		// isEmpty catches null and "" but not whitespace, which goes on to Gson.
		if (StringUtils.isEmpty(s3ContextKeyMap))
		{
			logger.debug("s3 key map empty.");
			s3KeyMap = new HashMap<>();
		}
		else
		{
			// The anonymous TypeToken subclass keeps the full generic type, so Gson builds
			// S3ContextKeyDTO values rather than generic maps.
			Type type = new TypeToken<Map<String, S3ContextKeyDTO>>()
			{
			}.getType();
			// Malformed JSON makes Gson throw here, which fails init and so the creation of the
			// bean; for example, {"a":{...}} yields one entry under key "a".
			this.s3KeyMap = GsonUtils.GSON.fromJson(s3ContextKeyMap, type);
		}
	}
}
