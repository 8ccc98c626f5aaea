package com.dorsadex.utils.text;

import de.l3s.boilerpipe.extractors.ExtractorBase;

import java.io.ByteArrayInputStream;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.html.BoilerpipeContentHandler;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.ContentHandler;

/**
 * Plain text of a document of any format Tika reads.
 */
public final class TikaUtils {

	private TikaUtils() {
	}

	/**
	 * Parses the content with the given parser (Tika's AutoDetectParser when null) into the given
	 * handler (a BodyContentHandler without a length limit when null), through a boilerpipe
	 * extractor (its shared INSTANCE) when one is given, and gives the handler's text, trimmed.
	 */
	public static String extractText(byte[] content, Class<? extends Parser> parserClass,
			Class<? extends ContentHandler> handlerClass, Class<? extends ExtractorBase> extractorClass) throws Exception {
		// A parser or handler class needs an accessible no-argument constructor, or reflection
		// throws.
		Parser parser = parserClass == null ? new AutoDetectParser() : parserClass.getDeclaredConstructor().newInstance();
		// -1 lifts BodyContentHandler's default write limit, so long documents are not cut short.
		ContentHandler handler = handlerClass == null ? new BodyContentHandler(-1) : handlerClass.getDeclaredConstructor().newInstance();
		ContentHandler parseHandler = extractorClass == null ? handler
				: new BoilerpipeContentHandler(handler, (ExtractorBase) extractorClass.getField("INSTANCE").get(null));
		ParseContext parseContext = new ParseContext();
		// With the parser in the context, embedded documents are parsed with it too.
		parseContext.set(Parser.class, parser);
		parser.parse(new ByteArrayInputStream(content), parseHandler, new Metadata(), parseContext);
		// Read from the inner handler, which the boilerpipe handler fills.
		return handler.toString().trim();
	}
}
