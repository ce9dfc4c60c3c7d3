/*
 * Checks printer listing and PDF printing through CliRunner; for printing it watches the printer's
 * output folder for a new PDF and counts its pages. The helper printedPages takes a snapshot of
 * the folder before the call and polls it afterwards, so files left over from earlier jobs are not
 * counted. The error paths are checked by their errCode values only.
 */
package de.dranora.commander.module.printer.impl;

import static de.dranora.commander.cli.CliRunner.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs the stand-in printer of stubs/printer: CUPS with the virtual PDF printer "PDF",
 * which writes each job as a PDF file under ~/PDF.
 */
class REDPrinterImplTest {

    /**
     * Resolves to the PDF folder under the current user's home directory.
     */
    private static final Path PRINTED = Path.of(System.getProperty("user.home"), "PDF");

    @TempDir
    Path dir;

    @Test
    void listPrintersShowsThePdfPrinterAsDefault() {
        JSONObject answer = call("printerListPrinters", Map.of("id", "1"));

        // "default" holds the name of the default printer, which must be the PDF printer.
        assertEquals("PDF", answer.get("default"));
        // The printer must be listed and also accepting jobs; the whole answer serves as the
        // failure message.
        assertTrue(((List<?>) answer.get("printers")).stream().map(JSONObject.class::cast)
                .anyMatch(printer -> "PDF".equals(printer.get("name"))
                        && Boolean.TRUE.equals(printer.get("isAcceptingJobs"))),
                answer.toJSONString());
        // A request without an id is refused with E021.
        assertEquals("E021", call("printerListPrinters", Map.of()).get("errCode"));
    }

    @Test
    void printPdfPrintsTheSelectedPagesOfDataAndOfAFile() throws Exception {
        Path pdf = dir.resolve("three.pdf");
        try (PDDocument document = new PDDocument()) {
            // The font is loaded from the classpath as a Type 0 font so it can draw text; each
            // page gets "Page n" at 72 and 700 points, one inch from the left edge.
            PDFont font = PDType0Font.load(document,
                    getClass().getResourceAsStream("/pdf/fonts/liberation-sans/LiberationSans-Regular.ttf"));
            for (int page = 1; page <= 3; page++) {
                PDPage pdPage = new PDPage();
                document.addPage(pdPage);
                try (PDPageContentStream contents = new PDPageContentStream(document, pdPage)) {
                    contents.beginText();
                    contents.setFont(font, 24);
                    contents.newLineAtOffset(72, 700);
                    contents.showText("Page " + page);
                    contents.endText();
                }
            }
            // The saved file is used as is for the pathPdf case and, base64-encoded, for the
            // dataPdf case.
            document.save(pdf.toFile());
        }
        String dataPdf = Base64.getEncoder().encodeToString(Files.readAllBytes(pdf));

        // pageRanges "2-3" prints two of the three pages; without pageRanges, all three pages
        // print.
        assertEquals(2, printedPages(Map.of("id", "1", "printerName", "PDF", "dataPdf", dataPdf,
                "pageRanges", "2-3")));
        assertEquals(3, printedPages(Map.of("id", "1", "printerName", "PDF", "pathPdf", pdf.toString())));
    }

    /** Prints and returns the page count of the PDF file that the printer writes for the job. */
    private int printedPages(Map<String, ?> request) throws Exception {
        // The folder is created first so the listing does not fail before the printer has written
        // its first job.
        Files.createDirectories(PRINTED);
        // Only a PDF that is not in this snapshot counts as the output of this job.
        Set<Path> before = printedFiles();

        assertEquals(true, call("printerPrintPdf", request).get("success"));

        // Polls 60 times with 500 ms between checks, about 30 seconds in all, before giving up.
        for (int wait = 0; wait < 60; wait++) {
            Thread.sleep(500);
            for (Path printed : printedFiles()) {
                if (!before.contains(printed)) {
                    // A load failure is taken to mean the file is only partly written, and polling
                    // carries on.
                    try (PDDocument document = PDDocument.load(printed.toFile())) {
                        return document.getNumberOfPages();
                    } catch (IOException stillBeingWritten) {
                        // read it again on the next round
                    }
                }
            }
        }
        // Reached only when no new file could be loaded within the polling time.
        throw new AssertionError("no printed PDF appeared in " + PRINTED);
    }

    private static Set<Path> printedFiles() throws IOException {
        // Only files ending in .pdf count; the try closes the stream, which keeps the directory
        // open while it is read.
        try (Stream<Path> files = Files.list(PRINTED)) {
            return files.filter(file -> file.toString().endsWith(".pdf")).collect(Collectors.toSet());
        }
    }

    @Test
    void printPdfErrorPaths() {
        // E021 is returned for a missing id, E022-1 when no PDF source is given, E080 for an
        // unknown printer, E054 for bad base64 data, and E075 for a pathPdf that does not exist.
        assertEquals("E021", call("printerPrintPdf", Map.of("printerName", "PDF")).get("errCode"));
        assertEquals("E022-1", call("printerPrintPdf", Map.of("id", "1")).get("errCode"));
        assertEquals("E080", call("printerPrintPdf", Map.of("id", "1", "printerName", "NoSuchPrinter",
                "pathPdf", "x.pdf")).get("errCode"));
        assertEquals("E054", call("printerPrintPdf", Map.of("id", "1", "printerName", "PDF",
                "dataPdf", "no base64!")).get("errCode"));
        assertEquals("E075", call("printerPrintPdf", Map.of("id", "1", "printerName", "PDF",
                "pathPdf", dir.resolve("none.pdf").toString())).get("errCode"));
        JSONObject noPdf = call("printerPrintPdf", Map.of("id", "1", "printerName", "PDF"));
        assertEquals("E022-1", noPdf.get("errCode"));
        // The error text names the missing PDF input, which sets it apart from other E022-1
        // causes.
        assertTrue(noPdf.get("error").toString().contains("pdf"));
    }
}
