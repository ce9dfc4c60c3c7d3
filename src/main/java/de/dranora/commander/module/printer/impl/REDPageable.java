/*
 * Supplies a Java print job with PDF pages. Page count and printables come from the wrapped PDFBox
 * document, while each page's format is built from that page's media box, an optional named paper
 * size, a scale factor and an orientation mode. The job asks getPageFormat for each index to lay
 * out paper and imageable area, then gets a PDFPrintable from getPrintable that renders the page.
 * Subsampling and rendering hints must be set before getPrintable is called, because they are
 * copied into each printable when it is created.
 */
package de.dranora.commander.module.printer.impl;

import java.awt.RenderingHints;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.printing.Orientation;
import org.apache.pdfbox.printing.PDFPrintable;
import org.apache.pdfbox.printing.Scaling;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to get pages to the printer.
 *
 */
public class REDPageable extends Book {
    
    private static final Logger log = LoggerFactory.getLogger(REDPageable.class);
    
    private PDDocument document;
    /**
     * Multiplies the paper's width and height to give the imageable area's size; 1 keeps the full
     * paper, e.g. 0.5 on A4 gives about 297.6 by 420.9 points.
     */
    private final float scale;
    /**
     * Named paper size such as A4 or LETTER; an empty value or an unlisted name leaves the paper
     * at the media box size.
     */
    private final String mediaSize;
    /**
     * AUTO lets each page's media box decide; LANDSCAPE or PORTRAIT forces that orientation on
     * every page.
     */
    private final Orientation orientation;
    private boolean subsamplingAllowed = false;
    private RenderingHints renderingHints = null;
    private final float POINTS_PER_INCH = 72;
    /**
     * 72 points per inch divided by 25.4 mm per inch, so 210 mm gives about 595.3 points.
     */
    private final float POINTS_PER_MM = 2.8346457F;
    
    public REDPageable(PDDocument document, String mediaSize, float scale, Orientation orientation) {
        this.document = document;
        this.scale = scale;
        this.mediaSize = mediaSize;
        this.orientation = orientation;
    }
    
    public RenderingHints getRenderingHints() {
        return renderingHints;
    }
    
    public void setRenderingHints(RenderingHints renderingHints) {
        this.renderingHints = renderingHints;
    }
    
    public boolean isSubsamplingAllowed() {
        return subsamplingAllowed;
    }
    
    public void setSubsamplingAllowed(boolean subsamplingAllowed) {
        this.subsamplingAllowed = subsamplingAllowed;
    }
    
    @Override
    public int getNumberOfPages() {
        return document.getNumberOfPages();
    }
    
    @Override
    public PageFormat getPageFormat(int pageIndex) {
        // The paper is always set in portrait form, width not above height; a wider media box has
        // its sides swapped and is marked landscape instead, e.g. an 842 by 595 box becomes 595 by
        // 842 paper with isLandscape true.
        PDPage page = document.getPage(pageIndex);
        PDRectangle mediaBox = page.getMediaBox();
        Paper paper = new Paper();
        boolean isLandscape = false;
        
        if (mediaBox.getWidth() > mediaBox.getHeight()) {
            paper.setSize(mediaBox.getHeight(), mediaBox.getWidth());
            setPaperSizeByMediaSize(paper);
            isLandscape = true;
        } else {
            paper.setSize(mediaBox.getWidth(), mediaBox.getHeight());
            setPaperSizeByMediaSize(paper);
        }
        
        log.debug(":::" + mediaBox.getLowerLeftX() + ":::" + mediaBox.getLowerLeftY() + ":::");
        // The imageable area starts at the media box's lower-left corner and spans the paper size
        // times scale, so the scale changes the printable region, not the paper.
        paper.setImageableArea(mediaBox.getLowerLeftX(), mediaBox.getLowerLeftY(), paper.getWidth() * this.scale, paper.getHeight() * this.scale);
        
        PageFormat format = new PageFormat();
        format.setPaper(paper);
        
        if (this.orientation.equals(Orientation.AUTO)) {
            format.setOrientation(isLandscape ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
        } else if (this.orientation.equals(Orientation.LANDSCAPE)){
            format.setOrientation(PageFormat.LANDSCAPE);
        } else {
            format.setOrientation(PageFormat.PORTRAIT);
        }
        
        return format;
    }
    
    // Paper sizes in points; unknown media sizes keep the size taken from the page.
    private void setPaperSizeByMediaSize(Paper paper) {
        // Runs after the media box size is set, so it overrides that size only for the five listed
        // names, which must already be upper-case as REDPrinterImpl passes them.
        if (!this.mediaSize.isEmpty()) {
            switch (this.mediaSize) {
                case "A5":
                    paper.setSize(148 * POINTS_PER_MM, 210 * POINTS_PER_MM);
                    break;
                case "A6":
                    paper.setSize(105 * POINTS_PER_MM, 148 * POINTS_PER_MM);
                    break;
                case "C5":
                    paper.setSize(162 * POINTS_PER_MM, 229 * POINTS_PER_MM);
                    break;
                case "LETTER":
                    paper.setSize(8.5f * POINTS_PER_INCH, 11 * POINTS_PER_INCH);
                    break;
                case "A4":
                    paper.setSize(210 * POINTS_PER_MM, 297 * POINTS_PER_MM);
                    break;
                default:
                    break;
            }
        }
    }
    
    @Override
    public Printable getPrintable(int pageIndex) {
        
        // Only the index is checked here; the returned printable covers the whole document, and
        // PDFPrintable renders whichever page index the print job passes to it.
        if (pageIndex >= document.getNumberOfPages()) {
            throw new IndexOutOfBoundsException(pageIndex + " >= " + document.getNumberOfPages());
        }
        
        // Renders at 300 dpi with no page border, fitting each page into the imageable area from
        // getPageFormat.
        PDFPrintable printable = new PDFPrintable(document, Scaling.SCALE_TO_FIT, false, 300);
        printable.setSubsamplingAllowed(subsamplingAllowed);
        printable.setRenderingHints(renderingHints);
        
        return printable;
    }
}
