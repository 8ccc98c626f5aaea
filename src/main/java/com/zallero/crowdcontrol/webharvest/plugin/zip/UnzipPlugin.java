/*
 * Unpacks a zip archive held in memory into a tree of FileEntity nodes and returns that tree to
 * the script. executePlugin takes the archive bytes either directly from the body or from the
 * first item of a list body, and returns an EmptyVariable when neither holds a byte array. unzip
 * streams the entries and builds a directory or file node for each. It reads file contents fully
 * into memory, with a MIME type guessed from the name. It attaches each node under the first node,
 * searched depth-first from the root, whose name equals the entry's parent path, or under the root
 * when none matches.
 */
package com.zallero.crowdcontrol.webharvest.plugin.zip;

import com.zallero.crowdcontrol.webharvest.plugin.zip.dto.FileEntity;
import com.zallero.crowdcontrol.webharvest.plugin.zip.dto.FileType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.EmptyVariable;
import org.webharvest.runtime.variables.ListVariable;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;

public class UnzipPlugin extends WebHarvestPlugin {

    private static final Logger logger = LoggerFactory.getLogger(UnzipPlugin.class);

    private static final String PLUGIN_NAME = "unzip";

    /**
     * The JDK's extension-based type map; getContentTypeFor can return null for unknown
     * extensions, which is then stored as the MIME type.
     */
    private static final FileNameMap FILE_NAME_MAP = URLConnection.getFileNameMap();

    @Override
    public String[] getValidAttributes() {
        // The plugin takes no attributes; its only input is the body.
        return new String[0];
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[0];
    }

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext scraperContext) {
        Variable body = executeBody(scraper, scraperContext);
        byte[] zipFile = null;
        Object wrappedObject = body.getWrappedObject();
        // The direct byte-array case is checked first; a list body is examined only when its own
        // wrapped object is not a byte array.
        if (wrappedObject instanceof byte[]) {
            zipFile = (byte[]) wrappedObject;
        } else if (body instanceof ListVariable) {
            ListVariable list = (ListVariable) body;
            // Only the first list element is considered; any further archives in the list are
            // ignored.
            if (!list.toList().isEmpty() && list.get(0).getWrappedObject() instanceof byte[]) {
                zipFile = (byte[]) list.get(0).getWrappedObject();
            }
        }
        if (zipFile == null) {
            logger.info("Nothing to unzip");
            return new EmptyVariable();
        }
        FileEntity result = null;
        try {
            result = unzip(zipFile, "unzipped-content");
        } catch (IOException e) {
            logger.error("Can't unzip file", e);
            throw new PluginException("Can't unzip file", e);
        }
        return new NodeVariable(result);
    }

    public static FileEntity unzip(byte[] zipFile, String name) throws IOException {
        FileEntity rootFileEntity = new FileEntity(FileType.DIRECTORY, name);
        ByteArrayInputStream bais = new ByteArrayInputStream(zipFile);
        ZipInputStream zin = new ZipInputStream(bais);
        ZipEntry ze = null;
        // getNextEntry positions the stream at the start of that entry's data, so the copy below
        // reads just the current entry.
        while ((ze = zin.getNextEntry()) != null) {
            FileEntity childFile = null;
            String fileName = ze.getName();
            if (ze.isDirectory()) {
                childFile = new FileEntity(FileType.DIRECTORY, fileName);
            } else {
                childFile = new FileEntity(FileType.FILE, fileName);
                String mimeType = FILE_NAME_MAP.getContentTypeFor(fileName);
                childFile.setMimeType(mimeType);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                IOUtils.copy(zin, baos);
                byte[] resultBytes = baos.toByteArray();
                baos.close();
                childFile.setContent(resultBytes);
            }
            // Entries whose parent directory was not added earlier in the archive order find no
            // match and land directly under the root.
            FileEntity parent = findParentDirectory(rootFileEntity, fileName);
            if (parent == null) {
                rootFileEntity.addChild(childFile);
            } else {
                parent.addChild(childFile);
            }
        }
        zin.close();
        return rootFileEntity;
    }

    private static FileEntity findParentDirectory(FileEntity entity, String fileName) {
        String parentFolder = null;
        // Directory entries end with "/", so that segment is stripped before taking the parent.
        // For example, "docs/img/" gives "docs/", and "docs/" gives "", as lastIndexOf returns -1.
        if (fileName.endsWith("/")) {
            String current = fileName.substring(0, fileName.lastIndexOf("/"));
            parentFolder = current.substring(0, current.lastIndexOf("/") + 1);
        } else {
            // A file's parent keeps its trailing slash, to match directory entry names:
            // "docs/img/a.png" gives "docs/img/", and a top-level "a.txt" gives "".
            parentFolder = fileName.substring(0, fileName.lastIndexOf("/") + 1);
        }
        FileEntity result = entity;
        if (entity.getName().equals(parentFolder)) {
            return result;
        } else {
            // Only directories are descended; files are leaves and yield null unless their own
            // name matched above.
            if (entity.isDirectory()) {
                for (FileEntity child : entity.getChildren()) {
                    result = findParentDirectory(child, fileName);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

}
