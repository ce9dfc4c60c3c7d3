package de.dranora.commander.module.fileio;

import com.openhtmltopdf.extend.impl.FSDefaultCacheStore;
import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder;
import com.openhtmltopdf.pdfboxout.PdfBoxRenderer;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.openhtmltopdf.slf4j.Slf4jLogger;
import com.openhtmltopdf.svgsupport.BatikSVGDrawer;
import com.openhtmltopdf.util.Diagnostic;
import com.openhtmltopdf.util.XRLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import lombok.Data;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.simple.JSONObject;
import org.jsoup.helper.DataUtil;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Document;
import org.jsoup.parser.ParseSettings;
import org.jsoup.parser.Parser;

/**
 * The PdfRenderer renders a HTML string or HTML file into a PDF document,
 * optionally PDF/A conformant. Commonly used fonts such as Times New Roman,
 * Arial and Courier New are supported.
 */
public class PdfRenderer {

    private static PdfRenderer INSTANCE;

    private final W3CDom w3cDom = new W3CDom();

    private final FSDefaultCacheStore fontMetricsCache = new FSDefaultCacheStore();

    private final Parser htmlParser;
    private byte[] pdfAColorspace;

    /**
     * Each entry is registered in this order, once under fontFamily and, when fallbackOf is set,
     * once more under that name. Regular Times New Roman comes from Doulos SIL, while Charis SIL
     * supplies the bold and italic faces.
     */
    private static final FontDefinition[] fontDefinitions;

    static {
        // This is set once in the static initializer, so it is in place before any builder is
        // created.
        XRLog.setLoggerImpl(new Slf4jLogger());

        /*
         * bundled fonts; each one is registered under its own family name and,
         * if a fallback is given, also under the family name it substitutes
         */
        fontDefinitions = new FontDefinition[]{
                // Courier New
                new FontDefinition(new ResourceSupplier("/pdf/fonts/courier-new/cour.ttf"), "Courier New", null, 400,
                        BaseRendererBuilder.FontStyle.NORMAL),
                new FontDefinition(new ResourceSupplier("/pdf/fonts/courier-new/courbd.ttf"), "Courier New", null, 700,
                        BaseRendererBuilder.FontStyle.NORMAL),

                // Liberation Sans, also used for Arial
                new FontDefinition(new ResourceSupplier("/pdf/fonts/liberation-sans/LiberationSans-Regular.ttf"),
                        "Liberation Sans", "Arial", 400, BaseRendererBuilder.FontStyle.NORMAL),
                new FontDefinition(new ResourceSupplier("/pdf/fonts/liberation-sans/LiberationSans-Bold.ttf"),
                        "Liberation Sans", "Arial", 700, BaseRendererBuilder.FontStyle.NORMAL),
                new FontDefinition(new ResourceSupplier("/pdf/fonts/liberation-sans/LiberationSans-Italic.ttf"),
                        "Liberation Sans", "Arial", 400, BaseRendererBuilder.FontStyle.ITALIC),
                new FontDefinition(new ResourceSupplier("/pdf/fonts/liberation-sans/LiberationSans-BoldItalic.ttf"),
                        "Liberation Sans", "Arial", 700, BaseRendererBuilder.FontStyle.ITALIC),

                // symbols; Freedings is also used for Webdings
                new FontDefinition(new ResourceSupplier("/pdf/fonts/noto-sans/symbols/NotoSansSymbols2-Regular.ttf"),
                        "NotoSansSymbols", null, 400, BaseRendererBuilder.FontStyle.NORMAL),
        new FontDefinition(new ResourceSupplier("/pdf/fonts/freedings/freedings.ttf"), "Freedings", "Webdings", 400,
                BaseRendererBuilder.FontStyle.NORMAL),

        // Poly, also used for Georgia
                new FontDefinition(new ResourceSupplier("/pdf/fonts/poly/Poly-Regular.ttf"), "Poly", "Georgia", 400,
                        BaseRendererBuilder.FontStyle.NORMAL),
                new FontDefinition(new ResourceSupplier("/pdf/fonts/poly/Poly-Italic.ttf"), "Poly", "Georgia", 400,
                        BaseRendererBuilder.FontStyle.ITALIC),

                // Noto Sans, also used for Calibri
                new FontDefinition(new ResourceSupplier("/pdf/fonts/noto-sans/NotoSans-Regular.ttf"), "Noto Sans",
                        "Calibri", 400, BaseRendererBuilder.FontStyle.NORMAL),
                new FontDefinition(new ResourceSupplier("/pdf/fonts/noto-sans/NotoSans-Bold.ttf"), "Noto Sans",
                        "Calibri", 700, BaseRendererBuilder.FontStyle.NORMAL),
                new FontDefinition(new ResourceSupplier("/pdf/fonts/noto-sans/NotoSans-Italic.ttf"), "Noto Sans",
                        "Calibri", 400, BaseRendererBuilder.FontStyle.ITALIC),
                new FontDefinition(new ResourceSupplier("/pdf/fonts/noto-sans/NotoSans-BoldItalic.ttf"), "Noto Sans",
                        "Calibri", 700, BaseRendererBuilder.FontStyle.ITALIC),

                // SIL fonts, mostly also used for Times New Roman
                new FontDefinition(new ResourceSupplier("/pdf/fonts/doulos/DoulosSIL-Regular.ttf"), "Doulos SIL",
                        "Times New Roman", 400, BaseRendererBuilder.FontStyle.NORMAL),

                new FontDefinition(new ResourceSupplier("/pdf/fonts/charis/CharisSIL-Regular.ttf"), "Charis SIL", null,
                        400, BaseRendererBuilder.FontStyle.NORMAL),
                new FontDefinition(new ResourceSupplier("/pdf/fonts/charis/CharisSIL-Bold.ttf"), "Charis SIL",
                        "Times New Roman", 700, BaseRendererBuilder.FontStyle.NORMAL),
                new FontDefinition(new ResourceSupplier("/pdf/fonts/charis/CharisSIL-Italic.ttf"), "Charis SIL",
                        "Times New Roman", 400, BaseRendererBuilder.FontStyle.ITALIC),
                new FontDefinition(new ResourceSupplier("/pdf/fonts/charis/CharisSIL-BoldItalic.ttf"), "Charis SIL",
                        "Times New Roman", 700, BaseRendererBuilder.FontStyle.ITALIC),};
    }

    /**
     * Lombok generates the getters and the constructor for the final fields used in the table
     * above.
     */
    @Data
    private static final class FontDefinition {

        private final ResourceSupplier resource;

        private final String fontFamily;

        /**
         * A null value registers the font under fontFamily only.
         */
        private final String fallbackOf;

        /**
         * This is the CSS numeric weight, with 400 for normal and 700 for bold.
         */
        private final int fontWeight;

        private final BaseRendererBuilder.FontStyle fontStyle;
    }

    /**
     * The instance is created lazily on first use and then shared. Its font metrics cache and
     * colour profile therefore carry over between renderings.
     */
    public static PdfRenderer getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PdfRenderer();
        }
        return INSTANCE;
    }

    private PdfRenderer() {
        this.htmlParser = Parser.htmlParser();
        // Tag and attribute name case is preserved instead of being lowercased.
        this.htmlParser.settings(new ParseSettings(true, true));
    }

    public PdfRendererBuilder.PdfAConformance getPdfAConformanceFromParameter(String conformance) {
        // Only these exact lowercase strings are accepted, so "1A" is rejected. A null argument
        // throws a NullPointerException from the switch.
        switch (conformance) {
            case "1a":
                return PdfRendererBuilder.PdfAConformance.PDFA_1_A;
            case "1b":
                return PdfRendererBuilder.PdfAConformance.PDFA_1_B;
            case "2a":
                return PdfRendererBuilder.PdfAConformance.PDFA_2_A;
            case "2b":
                return PdfRendererBuilder.PdfAConformance.PDFA_2_B;
            case "2u":
                return PdfRendererBuilder.PdfAConformance.PDFA_2_U;
            case "3a":
                return PdfRendererBuilder.PdfAConformance.PDFA_3_A;
            case "3b":
                return PdfRendererBuilder.PdfAConformance.PDFA_3_B;
            case "3u":
                return PdfRendererBuilder.PdfAConformance.PDFA_3_U;
            case "none":
                return PdfRendererBuilder.PdfAConformance.NONE;
            default:
                throw new IllegalArgumentException(String.format("%s is not a valid PDFAConformance parameter value", conformance));
        }
    }

    /**
     * Parses the given HTML document and writes a PDF version of that
     * document.
     *
     * @param file               The document which shall be converted
     * @param outputStream       An output stream where the converted document is
     *                           written to
     * @param conformance        The conformance level which the PDF shall have
     * @param diagnosticConsumer A diagnostic consumer which gets called for
     *                           rendering diagnostic events. Can be used e.g. to filter for and rethrow any errors.
     *                           Can be null to ignore rendering errors during conversion.
     * @param pageRange          Object with "lowerBound" and "upperBound" page numbers; 0 in either selects all pages
     * @throws IOException If the file could not be read or the output could not
     *                     be written
     */
    public void renderPdf(File file, OutputStream outputStream, PdfRendererBuilder.PdfAConformance conformance,
                          Consumer<Diagnostic> diagnosticConsumer, JSONObject pageRange)
            throws IOException {
        // The file is parsed here, so read errors surface before any rendering setup.
        renderPdf(html5ParseFile(file), outputStream, conformance, diagnosticConsumer, pageRange);
    }

    /**
     * Parses the given HTML string and writes a PDF version of the
     * string.
     *
     * @param htmlContent        The content of the document which shall be converted
     * @param outputStream       An output stream where the converted document is
     *                           written to
     * @param conformance        The conformance level which the PDF shall have
     * @param diagnosticConsumer A diagnostic consumer which gets called for
     *                           rendering diagnostic events. Can be used e.g. to filter for and rethrow any errors.
     *                           Can be null to ignore rendering errors during conversion.
     * @param pageRange          Object with "lowerBound" and "upperBound" page numbers; 0 in either selects all pages
     * @throws IOException If the output could not be written
     */
    public void renderPdf(String htmlContent, OutputStream outputStream, PdfRendererBuilder.PdfAConformance conformance,
                          Consumer<Diagnostic> diagnosticConsumer, JSONObject pageRange)
            throws IOException {
        renderPdf(html5ParseString(htmlContent), outputStream, conformance, diagnosticConsumer, pageRange);
    }

    /**
     * Renders the given parsed HTML document and writes a PDF version of that
     * document.
     *
     * @param jsoupDoc           The document which shall be converted
     * @param outputStream       An output stream where the converted document is
     *                           written to
     * @param conformance        The conformance level which the PDF shall have
     * @param diagnosticConsumer A diagnostic consumer which gets called for
     *                           rendering diagnostic events. Can be used e.g. to filter for and rethrow any errors.
     *                           Can be null to ignore rendering errors during conversion.
     * @param pageRange          Object with "lowerBound" and "upperBound" page numbers; 0 in either selects all pages
     * @throws IOException If the output could not be written
     */
    private void renderPdf(Document jsoupDoc, OutputStream outputStream, PdfRendererBuilder.PdfAConformance conformance,
                           Consumer<Diagnostic> diagnosticConsumer, JSONObject pageRange) throws IOException {

        PdfRendererBuilder builder = setupPdfRenderer(diagnosticConsumer, conformance, jsoupDoc, outputStream);

        // pageRange and both keys must be present, or this throws a NullPointerException. Values
        // go through toString, so numbers and numeric strings both parse, and anything else throws
        // NumberFormatException.
        int lastPageNumber = Integer.parseInt(pageRange.get("upperBound").toString());
        int firstPageNumber = Integer.parseInt(pageRange.get("lowerBound").toString());
        // This is checked only when the upper bound is non-zero, so a zero upper bound with any
        // lower bound passes.
        if (lastPageNumber != 0 && lastPageNumber < firstPageNumber) {
            throw new IllegalArgumentException("The last page's number is higher than the first page's number.");
        }

        //default case: select all pages
        if (lastPageNumber == 0 || firstPageNumber == 0) {
            // This writes the full document to the stream that setupPdfRenderer attached to the
            // builder.
            builder.run();
        } else {
            // Both bounds are non-zero here, and the upper bound is at least the lower one.
            setPageRange(builder, outputStream, firstPageNumber, lastPageNumber);
        }
    }

    /**
     * Renders the document and writes only the selected range of pages to the output.
     * @param builder builder of the document to be rendered
     * @param outputStream stream the selected pages are written to
     * @param pageRangeLowIndex number of the first page to keep (1-based)
     * @param pageRangeHighIndex number of the last page to keep (1-based)
     * @throws IOException could not be read or written
     */
    private void setPageRange(PdfRendererBuilder builder, OutputStream outputStream, int pageRangeLowIndex,
            int pageRangeHighIndex) throws IOException {
        //generate PDDocument (pdf representation)
        PdfBoxRenderer pdfBoxRenderer = builder.buildPdfRenderer();
        // The PDF is laid out into an open PDDocument, so pages can be dropped before anything
        // reaches the output stream.
        pdfBoxRenderer.createPDFWithoutClosing();
        PDDocument pdDocument = pdfBoxRenderer.getPdfDocument();
        pdfBoxRenderer.close();

        // When the document has fewer pages than the lower bound, nothing is removed and the whole
        // document is saved. An upper bound beyond the last page simply keeps everything from the
        // lower bound onward.
        if (pdDocument.getNumberOfPages() >= pageRangeLowIndex) {

            // The range end is exclusive, so this yields the 1-based pages before the lower bound.
            // For a 10-page document with range 3..5 this gives 1, 2, and the next line gives
            // 6..10.
            int[] firstPages = IntStream.range(1, pageRangeLowIndex).toArray();
            int[] lastPages = IntStream.range(pageRangeHighIndex + 1, pdDocument.getNumberOfPages() + 1).toArray();

            // Combine the arrays using IntStream.concat() and Arrays.stream()
            int[] pagesToRemove = IntStream.concat(Arrays.stream(firstPages), Arrays.stream(lastPages)).toArray();

            // remove from the back so earlier page indices stay valid
            for (int i = pagesToRemove.length - 1; i >= 0; i--) {
                // removePage takes a 0-based index while the collected numbers are 1-based. The
                // pages are removed from the back, so in the example index 9 goes first and index
                // 0 last.
                pdDocument.removePage(pagesToRemove[i] - 1);
            }

        }
        pdDocument.save(outputStream);
        pdDocument.close();
    }

    /**
     * sets up parameters for all printing requests
     * @param diagnosticConsumer consumer which gives hints about possible errors to the pdfrenderbuilder
     * @param conformance the PDF/A conformance level of the output
     * @param doc the parsed HTML document to render
     * @param outputStream stream the PDF is written to
     * @return the configured builder
     * @throws IOException could not be read or written
     */
    private PdfRendererBuilder setupPdfRenderer(Consumer<Diagnostic> diagnosticConsumer, PdfRendererBuilder.PdfAConformance conformance, Document doc, OutputStream outputStream) throws IOException {

        PdfRendererBuilder builder = new PdfRendererBuilder();
        builder.useFastMode();
        // The cache lives on the shared instance, so font metrics computed for one document are
        // reused by later ones.
        builder.useCacheStore(PdfRendererBuilder.CacheStore.PDF_FONT_METRICS, fontMetricsCache);
        // SVG is drawn in Batik's secure script mode, with "data" as the only allowed scheme.
        builder.useSVGDrawer(new BatikSVGDrawer(BatikSVGDrawer.SvgScriptMode.SECURE, Set.of("data")));

        for (FontDefinition fontDefinition : fontDefinitions) {
            // The final true requests that the font be subset when embedded.
            builder.useFont(fontDefinition.getResource(),
                    fontDefinition.getFontFamily(),
                    fontDefinition.getFontWeight(),
                    fontDefinition.getFontStyle(),
                    true);

            if (fontDefinition.getFallbackOf() != null) {
                // The same font file is registered a second time under the substituted family, so
                // CSS asking for e.g. Arial is rendered with Liberation Sans.
                builder.useFont(fontDefinition.getResource(),
                        fontDefinition.getFallbackOf(),
                        fontDefinition.getFontWeight(),
                        fontDefinition.getFontStyle(),
                        true);
            }
        }

        // Without a consumer the builder keeps its default diagnostic handling.
        if (diagnosticConsumer != null) {
            builder.withDiagnosticConsumer(diagnosticConsumer);
        }

        // PDF/A output embeds an sRGB color profile; PDF/A-1 uses PDF 1.4, later parts PDF 1.5
        if (!PdfRendererBuilder.PdfAConformance.NONE.equals(conformance)) {
            builder.useColorProfile(getPdfAColorspace());
            // A part 1 conformance level gives PDF 1.4, and parts 2 and 3 give PDF 1.5.
            builder.usePdfVersion(conformance.getPart() == 1 ? 1.4f : 1.5f);
        }
        // This is also passed for NONE, so the builder always receives an explicit level.
        builder.usePdfAConformance(conformance);

        // No base URI is given for the converted document.
        builder.withW3cDocument(w3cDom.fromJsoup(doc), "");
        builder.toStream(outputStream);

        return builder;
    }

    /**
     * The profile is read from the classpath once and then kept in the field. If the resource is
     * absent, getResourceAsStream yields null and readAllBytes throws a NullPointerException.
     */
    private byte[] getPdfAColorspace() throws IOException {
        if (pdfAColorspace == null) {
            try (var colorProfile = PdfRenderer.class.getResourceAsStream("/pdf/colorspaces/sRGB.icc")) {
                this.pdfAColorspace = colorProfile.readAllBytes();
            }
        }

        return pdfAColorspace;
    }

    private Document html5ParseFile(final File file) throws IOException {
        try (var in = new FileInputStream(file)) {
            // The file is always decoded as UTF-8, and its absolute path serves as the document's
            // base URI.
            return DataUtil.load(in, StandardCharsets.UTF_8.name(), file.getAbsolutePath(), this.htmlParser);
        }
    }

    private Document html5ParseString(final String htmlContent) {
        // The string is parsed with an empty base URI.
        return this.htmlParser.parseInput(htmlContent, "");
    }
}
