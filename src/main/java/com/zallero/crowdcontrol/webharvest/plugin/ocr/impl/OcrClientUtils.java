package com.zallero.crowdcontrol.webharvest.plugin.ocr.impl;

import com.google.common.collect.ImmutableList;

import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.xml.namespace.QName;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.util.LinkedMultiValueMap;

/**
 * Helpers of the OCR client: multipart bodies, URL encoding and XML rendering.
 */
public final class OcrClientUtils {

    private OcrClientUtils() {
    }

    public static <T, R> List<R> mapToImmutableList(Collection<T> items, Function<? super T, ? extends R> mapper) {
        // The result is immutable. A null produced by the mapper throws NullPointerException.
        return items.stream().map(mapper).collect(ImmutableList.toImmutableList());
    }

    /**
     * Renders a JAXB-mapped object as an XML element of the given name, without an XML declaration.
     */
    @SuppressWarnings("unchecked")
    public static String toXmlFragment(Object object, String elementName) {
        try {
            // The context is built on each call from the runtime class, so a subclass renders with
            // its own fields.
            Marshaller marshaller = JAXBContext.newInstance(object.getClass()).createMarshaller();
            // Fragment mode leaves out the XML declaration, so the result can be embedded in other
            // XML.
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
            StringWriter writer = new StringWriter();
            // Wrapping the object in a JAXBElement names the root elementName, so the class needs
            // no @XmlRootElement.
            marshaller.marshal(new JAXBElement<>(new QName(elementName), (Class<Object>) object.getClass(), object), writer);
            return writer.toString();
        } catch (JAXBException e) {
            throw new IllegalStateException("cannot render " + object.getClass().getName() + " as XML", e);
        }
    }

    /**
     * A multipart file part: the file name makes it go as a file rather than a form field.
     */
    public static ByteArrayResource makeByteArrayResource(byte[] content, String filename) {
        return new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return filename;
            }
        };
    }

    public static ByteArrayResource makeByteArrayResource(String content, String filename) {
        // Text is sent as its UTF-8 bytes.
        return makeByteArrayResource(content.getBytes(StandardCharsets.UTF_8), filename);
    }

    public static LinkedMultiValueMap<String, String> toMultiValueMap(Map<String, String> params) {
        LinkedMultiValueMap<String, String> result = new LinkedMultiValueMap<>();
        // One value per key. The linked map keeps the input map's iteration order.
        params.forEach(result::add);
        return result;
    }

    /**
     * Adds each upload as a file part named by its key, with the file name key.bin.
     */
    public static void putAll(Map<String, byte[]> binaryUploads, LinkedMultiValueMap<String, Object> map) {
        // Key "image" gives a part named image with the file name image.bin.
        binaryUploads.forEach((name, content) -> map.add(name, makeByteArrayResource(content, name + ".bin")));
    }

    public static void putMapped(LinkedMultiValueMap<String, Object> map, Map<String, String> params,
            BiFunction<String, String, Object> mapper) {
        params.forEach((name, value) -> map.add(name, mapper.apply(name, value)));
    }

    /**
     * Form encoding, so a space becomes '+', not %20.
     */
    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
