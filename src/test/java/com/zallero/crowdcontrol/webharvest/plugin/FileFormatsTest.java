/*
 * Runs small bot configurations through Bots.run and checks the text of their variables for the
 * file-format elements. These cover date formatting, Excel to CSV and to a list, list to CSV,
 * unzip, text extraction and similarity scores. workbook writes one spreadsheet into a temporary
 * folder, and two tests read it in different ways.
 */
package com.zallero.crowdcontrol.webharvest.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.webharvest.runtime.Scraper;
import standin.Bots;

class FileFormatsTest {

    @TempDir
    Path dir;

    /** Name, When (a date cell), Qty; "ann" with both, row 2 left out, "bob" with no more cells. */
    private Path workbook() throws Exception {
        Path file = dir.resolve("t.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Row head = wb.createSheet().createRow(0);
            head.createCell(0).setCellValue("Name");
            head.createCell(1).setCellValue("When");
            head.createCell(2).setCellValue("Qty");
            Row ann = wb.getSheetAt(0).createRow(1);
            ann.createCell(0).setCellValue("ann");
            Cell when = ann.createCell(1);
            when.setCellValue(new GregorianCalendar(2020, 0, 5).getTime());
            // The cell needs its own style whose data format marks it as a date; without it the
            // cell would read as a bare number.
            when.setCellStyle(wb.createCellStyle());
            when.getCellStyle().setDataFormat((short) 14);
            ann.createCell(2).setCellValue(2.5);
            // Row 2 is never created, so it is missing from the sheet rather than blank.
            wb.getSheetAt(0).createRow(3).createCell(0).setCellValue("bob");
            wb.write(out);
        }
        return file;
    }

    @Test
    void dateFormatTriesTheInputFormatsInTurn() {
        // The first input format fails on 2021-03-04 and the second matches, giving "Mar 4, 2021";
        // in "bad" no format matches, so the on-error text becomes the value.
        Scraper scraper = Bots.run("<var-def name='ok'><date-format input-formats=\"['dd.MM.yyyy','yyyy-MM-dd']\" output-format='MMM d, yyyy'>2021-03-04</date-format></var-def>"
                + "<var-def name='bad'><date-format input-formats=\"['dd.MM.yyyy']\" output-format='MM/dd/yyyy' on-error='none'>2021-03-04</date-format></var-def>");
        assertEquals("Mar 4, 2021", Bots.var(scraper, "ok"));
        assertEquals("none", Bots.var(scraper, "bad"));
    }

    @Test
    void toCsvFromAFileAndAUrl() throws Exception {
        Path file = workbook();
        Scraper scraper = Bots.run("<var-def name='file'><to-csv file='" + file + "' separator=','/></var-def>"
                + "<var-def name='url'><to-csv url='" + file.toUri() + "'/></var-def>");
        // Each cell is followed by the separator, and the date cell gives its stored number. 2.5
        // comes out as 3, the missing row 2 adds no line, and bob's row ends after its one cell.
        assertEquals("Name,When,Qty,\nann,43835,3,\nbob,\n", Bots.var(scraper, "file"));
        // Without a separator attribute, the URL form uses ';'.
        assertEquals("Name;When;Qty;\nann;43835;3;\nbob;\n", Bots.var(scraper, "url"));
    }

    @Test
    void listToCsvJoinsTheColumnsOfAllRecords() {
        Scraper scraper = Bots.run("<var-def name='csv'><list-to-csv separator=';'>[{\"a\":\"1\",\"b\":\"x,y\"},{\"a\":\"2\",\"c\":\"p;q\"}]</list-to-csv></var-def>"
                + "<var-def name='text'><template>${csv.toString()}</template></var-def>"
                + "<var-def name='quotedCsv'><list-to-csv quote-symbol='\"'>[{\"a\":\"x,y\"}]</list-to-csv></var-def>"
                + "<var-def name='quoted'><template>${quotedCsv.toString()}</template></var-def>");
        // Columns are the union of all records' keys in first-seen order, and missing values are
        // empty. Both "x,y" and "p;q" are quoted, although only the second holds the separator.
        assertEquals("a;b;c\n1;\"x,y\";\n2;;\"p;q\"\n", Bots.var(scraper, "text"));
        // With quote-symbol set, the header and every value are quoted.
        assertEquals("\"a\"\n\"x,y\"\n", Bots.var(scraper, "quoted"));
    }

    @Test
    void excelToListRowsFeedAnotherElement() throws Exception {
        Scraper scraper = Bots.run("<var-def name='rows'><excel-to-list><file path='" + workbook() + "' type='binary'/></excel-to-list></var-def>"
                + "<var-def name='when'><convert-date output-format='yyyy-MM-dd'><template>${rows.get(0).getWrappedObject().get(\"When\")}</template></convert-date></var-def>");
        // Rows become maps keyed by the header row, cells come back as formatted text, and bob's
        // missing cells come back as empty strings.
        assertEquals("[{\"Name\":\"ann\",\"When\":\"Jan 5, 2020\",\"Qty\":\"3\"}, {\"Name\":\"bob\",\"When\":\"\",\"Qty\":\"\"}]", Bots.var(scraper, "rows"));
        // convert-date reads the formatted "Jan 5, 2020" back into a date.
        assertEquals("2020-01-05", Bots.var(scraper, "when"));
    }

    @Test
    void unzipBuildsTheFolderTree() throws Exception {
        Path zip = dir.resolve("t.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (String name : new String[] {"a/", "a/b/", "a/b/c.txt", "top.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                // Directory entries end in "/" and have no bytes; each file holds "hi".
                out.write(name.endsWith("/") ? new byte[0] : "hi".getBytes(StandardCharsets.UTF_8));
            }
        }
        Scraper scraper = Bots.run("<var-def name='tree'><unzip><file path='" + zip + "' type='binary'/></unzip></var-def>"
                + "<var-def name='none'><unzip>not bytes</unzip></var-def>");
        // Entries nest under a root named "unzipped-content" by path prefix and keep their full
        // paths as names. Files carry text/plain and the bytes 104,105 of "hi".
        assertEquals("{\"type\":\"DIRECTORY\",\"name\":\"unzipped-content\",\"children\":[{\"type\":\"DIRECTORY\",\"name\":\"a/\",\"children\":"
                + "[{\"type\":\"DIRECTORY\",\"name\":\"a/b/\",\"children\":[{\"type\":\"FILE\",\"name\":\"a/b/c.txt\",\"mimeType\":\"text/plain\","
                + "\"content\":[104,105],\"children\":[]}]}]},{\"type\":\"FILE\",\"name\":\"top.txt\",\"mimeType\":\"text/plain\",\"content\":[104,105],"
                + "\"children\":[]}]}", Bots.var(scraper, "tree"));
        // Input that is not a zip gives an empty value.
        assertEquals("", Bots.var(scraper, "none"));
    }

    @Test
    void toTextFromHtmlWithAndWithoutAnExtractorAndFromDocx() throws Exception {
        String article = "A long sentence of the article that a reader came to read, with many plain words in it. ";
        String html = "<![CDATA[<html><body><div><a href='/'>Home</a> <a href='/x'>Menu</a></div><div><p>" + article.repeat(3)
                + "</p><p>" + article.repeat(2) + "</p></div><div><a href='/z'>Copyright notice</a></div></body></html>]]>";
        Path docx = dir.resolve("t.docx");
        try (XWPFDocument doc = new XWPFDocument(); OutputStream out = Files.newOutputStream(docx)) {
            doc.createParagraph().createRun().setText("Words of a docx");
            doc.write(out);
        }
        Scraper scraper = Bots.run("<var-def name='all'><to-text><template>" + html + "</template></to-text></var-def>"
                + "<var-def name='main'><to-text extractor='de.l3s.boilerpipe.extractors.ArticleExtractor'><template>" + html + "</template></to-text></var-def>"
                + "<var-def name='docx'><to-text><file path='" + docx + "' type='binary'/></to-text></var-def>");
        // Without an extractor all text is kept, menu and footer links included.
        assertTrue(Bots.var(scraper, "all").startsWith("Home Menu\n" + article));
        assertTrue(Bots.var(scraper, "all").endsWith("\nCopyright notice"));
        // ArticleExtractor keeps the long paragraphs and drops the footer link.
        assertTrue(Bots.var(scraper, "main").contains(article.trim()));
        assertFalse(Bots.var(scraper, "main").contains("Copyright"));
        // A .docx file read as binary gives its paragraph text.
        assertEquals("Words of a docx", Bots.var(scraper, "docx"));
    }

    @Test
    void similarityScoreWithTheDefaultAndANamedDistance() {
        Scraper scraper = Bots.run("<var-def name='default'><similarity-score content1='H\u00e9llo, World' content2='hallo world'/></var-def>"
                + "<var-def name='jaro'><similarity-score distance='com.wcohen.ss.Jaro' content1='martha' content2='marhta'/></var-def>");
        // Scores come back as the text of a double.
        assertEquals("0.9", Bots.var(scraper, "default"));
        // Naming a class in the distance attribute uses it in place of the default.
        assertEquals("0.9444444444444445", Bots.var(scraper, "jaro"));
    }
}
