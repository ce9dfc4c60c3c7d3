/*
 * Sends html2pdf requests through CliRunner.call, which writes the request map as JSON to standard
 * input and parses the JSON answer, and then inspects the resulting PDF with PDFBox. The HTML
 * comes either inline as dataHtml, in which case the answer carries the PDF base64-encoded in
 * dataPdf, or from a file named by pathHtml, in which case the PDF is written to pathPdf. Because
 * call asserts exit code 0, failures are checked through the errCode field of an otherwise normal
 * answer.
 */
package de.dranora.commander.module.fileio;

import static de.dranora.commander.cli.CliRunner.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Html2PdfTest {

    @TempDir
    Path dir;

    @Test
    void html2pdfRendersTextInTheBundledFonts() throws Exception {
        // Each paragraph asks for a different CSS font family; the check further down only
        // requires that all four bundled fonts end up embedded, not which family maps to which.
        String html = "<p style=\"font-family: Arial\">Arial text</p>"
                + "<p style=\"font-family: 'Courier New'\">Courier text</p>"
                + "<p style=\"font-family: Georgia\">Georgia text</p>"
                + "<p style=\"font-family: 'Times New Roman'\">Times text</p>";

        JSONObject answer = call("html2pdf", Map.of("id", "1", "dataHtml", html));

        assertEquals(true, answer.get("success"));
        // No pathPdf was given, so the PDF comes back inline and must be base64-decoded before
        // PDFBox can load it.
        try (PDDocument pdf = PDDocument.load(Base64.getDecoder().decode((String) answer.get("dataPdf")))) {
            String text = new PDFTextStripper().getText(pdf);
            for (String written : List.of("Arial text", "Courier text", "Georgia text", "Times text")) {
                assertTrue(text.contains(written), text);
            }
            // Only the first page's resources are read, since the four short paragraphs all fit on
            // page one.
            PDResources resources = pdf.getPage(0).getResources();
            List<String> fonts = new ArrayList<>();
            for (COSName name : resources.getFontNames()) {
                // Embedded fonts may carry a subset prefix before the base name, which is why the
                // match below uses contains instead of equals.
                fonts.add(resources.getFont(name).getName());
            }
            for (String font : List.of("LiberationSans", "LiberationMono", "Poly", "DoulosSIL")) {
                assertTrue(fonts.stream().anyMatch(embedded -> embedded.contains(font)), fonts.toString());
            }
        }
    }

    @Test
    void htmlFileIsWrittenToAPdfFileWithOnlyThePageRange() throws Exception {
        StringBuilder html = new StringBuilder();
        // page-break-after on every div yields five pages, each holding only its "Page n" label.
        for (int page = 1; page <= 5; page++) {
            html.append("<div style=\"page-break-after: always\">Page ").append(page).append("</div>");
        }
        Path htmlFile = Files.writeString(dir.resolve("in.html"), html);
        Path pdfFile = dir.resolve("out.pdf");

        // The bounds are inclusive: lowerBound 2 and upperBound 3 keep pages 2 and 3, so the saved
        // file has exactly 2 pages.
        JSONObject answer = call("html2pdf", Map.of("id", "1", "pathHtml", htmlFile.toString(),
                "pathPdf", pdfFile.toString(), "pageRange", Map.of("lowerBound", 2, "upperBound", 3)));

        assertEquals(pdfFile.toString(), answer.get("pathPdf"));
        try (PDDocument pdf = PDDocument.load(pdfFile.toFile())) {
            assertEquals(2, pdf.getNumberOfPages());
            String text = new PDFTextStripper().getText(pdf);
            // The absence of "Page 4" shows that the upper bound really cuts the output.
            assertTrue(text.contains("Page 2") && text.contains("Page 3") && !text.contains("Page 4"), text);
        }

        // With upperBound 0 the expected text includes pages 1 and 5, so the whole document is
        // written even though lowerBound is 2; the same output file is rewritten.
        call("html2pdf", Map.of("id", "1", "pathHtml", htmlFile.toString(), "pathPdf", pdfFile.toString(),
                "pageRange", Map.of("lowerBound", 2, "upperBound", 0)));
        try (PDDocument pdf = PDDocument.load(pdfFile.toFile())) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains("Page 1") && text.contains("Page 5"), text);
        }
    }

    @Test
    void pdfAConformanceAddsAnOutputIntent() throws Exception {
        // Both PDF/A levels must be accepted, and each is checked separately, with the level
        // passed as the failure message.
        for (String level : List.of("1b", "2b")) {
            JSONObject answer = call("html2pdf", Map.of("id", "1",
                    "dataHtml", "<p style=\"font-family: Arial\">Archiv</p>", "pdfAConformance", level));
            try (PDDocument pdf = PDDocument.load(Base64.getDecoder().decode((String) answer.get("dataPdf")))) {
                assertFalse(pdf.getDocumentCatalog().getOutputIntents().isEmpty(), level);
            }
        }
        // An unknown conformance level is reported as E063 in the answer rather than by a nonzero
        // exit code.
        assertEquals("E063", call("html2pdf", Map.of("id", "1", "dataHtml", "<p>x</p>", "pdfAConformance", "xx"))
                .get("errCode"));
    }

    @Test
    void diagnosticsReturnTheWarnings() {
        // The image source cannot be loaded, which is expected to produce a warning; diagnostics
        // true asks for those messages in the answer.
        JSONObject answer = call("html2pdf",
                Map.of("id", "1", "dataHtml", "<p><img src=\"missing.png\"/></p>", "diagnostics", true));

        List<?> diagnostics = (List<?>) answer.get("diagnostics");
        assertFalse(diagnostics.isEmpty());
        assertEquals("WARNING", ((JSONObject) diagnostics.get(0)).get("level"));
        // The warning does not stop rendering, so the PDF is still returned.
        assertNotNull(answer.get("dataPdf"));
    }

    @Test
    void errorPaths() {
        // E021 is returned when id is missing, E024 when neither dataHtml nor pathHtml is given,
        // and E074 when pathHtml names a file that does not exist.
        assertEquals("E021", call("html2pdf", Map.of("dataHtml", "<p>x</p>")).get("errCode"));
        assertEquals("E024", call("html2pdf", Map.of("id", "1")).get("errCode"));
        assertEquals("E074", call("html2pdf", Map.of("id", "1", "pathHtml", dir.resolve("none.html").toString()))
                .get("errCode"));
    }
}
