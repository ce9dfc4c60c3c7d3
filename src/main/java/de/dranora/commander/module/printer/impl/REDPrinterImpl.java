/*
 * Serves two JSON requests for local printing through the Java print service API. printpdf checks
 * the id and printer name, finds the named print service, builds request attributes (quality, tray
 * or paper size, orientation, copies, sides), loads a PDF from Base64 data or a file path,
 * optionally cuts it to page ranges and hands it to a PrinterJob through REDPageable. listprinters
 * reports each printable service with its accepting state and trays, plus the default printer when
 * one exists. Failures it checks return the JSON built by a matching Errors constant instead of
 * throwing.
 */
package de.dranora.commander.module.printer.impl;

import de.dranora.commander.module.printer.service.REDPrinterService;
import de.dranora.commander.module.shared.Errors;

import java.awt.print.PrinterJob;
import java.io.File;
import java.util.Base64;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.PrintQuality;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.Sides;

import lombok.NonNull;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.Orientation;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class REDPrinterImpl implements REDPrinterService {
    
    private static final Logger log = LoggerFactory.getLogger(REDPrinterImpl.class);
    
    /**
     * Prints a specified PDF to a specified printer using a specified tray.
     *
     * @return A JSONObject with an error message if there is one otherwise with the attribute 'success' set to true.
     */
    @Override
    public JSONObject printpdf(@NonNull JSONObject params) {
        
        //
        // Parse parameters
        //
        
        String id = params.getOrDefault("id", "").toString();
        // An absent key yields an empty string, which fails the blank check just like a
        // whitespace-only id.
        if (id.isBlank()) {
            return Errors.MISSING_ID.createError();
        }
        
        String printerName = params.getOrDefault("printerName", "").toString();
        if (printerName.isBlank()) {
            return Errors.MISSING_PARAMS_1.createError("printerName");
        }
        
        //
        // Load printer
        //
        
        // Get all printers.
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
        
        // Loop through all printers and find the printer with the corresponding name.
        PrintService printService = null;
        // Names must match exactly, case included, and the first match wins.
        for (int i = 0; i < printServices.length; i++) {
            if (printServices[i].getName().equals(printerName)) {
                printService = printServices[i];
                break;
            }
        }
        
        // An unknown printer name is reported as a connection failure.
        if (printService == null) {
            return Errors.CONNECTION_FAILED.createError();
        }
        
        //
        // Choose the tray and set quality
        //
        
        // We want everything in high quality.
        PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
        pras.add(PrintQuality.HIGH);
        
        // Choose paper source if applicable, otherwise the media size.
        String tray = params.getOrDefault("tray", "").toString();
        String mediaSize = params.getOrDefault("mediaSize", "").toString().trim().toUpperCase();
        // Without a tray, or with this sentinel value compared case-insensitively, paper is chosen
        // by media size; an unlisted size adds no media attribute and leaves the printer's
        // default.
        if (tray.isBlank() || tray.equalsIgnoreCase("ohne schachtangabe")) {
            switch (mediaSize) {
                case "A5":
                    pras.add(MediaSizeName.ISO_A5);
                    break;
                case "A6":
                    pras.add(MediaSizeName.ISO_A6);
                    break;
                case "C5":
                    pras.add(MediaSizeName.ISO_C5);
                    break;
                case "LETTER":
                    pras.add(MediaSizeName.NA_LETTER);
                    break;
                case "A4":
                    pras.add(MediaSizeName.ISO_A4);
                    break;
                default:
                    break;
            }
        } else {
            
            // With a tray given, the media size is not added to the request, though it still
            // reaches REDPageable below for the page format.
            Media[] medias = (Media[]) printService.getSupportedAttributeValues(Media.class, DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
            
            for (int i = 0; i < medias.length; i++) {
                Media media = medias[i];
                
                // Trays are matched by their toString text, the same text listprinters returns as
                // a tray's name; if none matches, no tray attribute is added.
                if ((media instanceof MediaTray) && media.toString().equals(tray)) {
                    pras.add(media);
                    break;
                }
            }
        }
        
        //
        // Load PDF
        //
        
        // Load the specified PDF.
        String dataPdf = params.getOrDefault("dataPdf", "").toString();
        PDDocument document;
        // Base64 data takes precedence over pathPdf when both are given; any decoding or parsing
        // failure is reported as a Base64 error.
        if (!dataPdf.isBlank()) {
            try {
                byte[] pdfBytes = Base64.getDecoder().decode(dataPdf);
                document = PDDocument.load(pdfBytes);
            } catch (Exception e) {
                return Errors.DECODE_BASE64_FAILED.createError();
            }
        } else {
            String pathPdf = params.getOrDefault("pathPdf", "").toString();
            if (pathPdf.isBlank()) {
                return Errors.MISSING_PARAMS_1.createError("pdf");
            }
            
            try {
                document = PDDocument.load(new File(pathPdf));
            } catch (Exception e) {
                // Any load failure, including a file that is not a valid PDF, is reported as file
                // not found.
                return Errors.FILE_NOT_FOUND.createError();
            }
        }
        
        //
        // Split document into given/selected pages
        //
        
        String pageRanges = (String) params.get("pageRanges");
        
        // the split pages still read from the loaded document: keep it referenced (not finalized) until printed
        PDDocument loadedDocument = document;
        if (pageRanges != null) {
            // pageRanges uses the print-attribute syntax for 1-based pages, e.g. "1-3,5".
            document = splitDocument(document, new PageRanges(pageRanges));
        }
        
        // Only LANDSCAPE or PORTRAIT, in any case, set an orientation, and both the request
        // attribute and REDPageable get it; anything else keeps AUTO so each page follows its own
        // media box.
        String orientationParam = params.getOrDefault("orientation", "").toString().toUpperCase();
        Orientation orientation = Orientation.AUTO;
        if (orientationParam.equals("LANDSCAPE")) {
            pras.add(OrientationRequested.LANDSCAPE);
            orientation = Orientation.LANDSCAPE;
        } else if (orientationParam.equals("PORTRAIT")) {
            pras.add(OrientationRequested.PORTRAIT);
            orientation = Orientation.PORTRAIT;
        }
        
        //
        // Print document
        //
        
        // Print the PDF to the selected printer.
        
        PrinterJob printerjob = PrinterJob.getPrinterJob();
        
        try {
            // setPrintService throws for services that cannot print 2D graphics, which is reported
            // as its own error.
            printerjob.setPrintService(printService);
        } catch (Exception e) {
            return Errors.EXCEPTION_OCCURED.createError("The specified printer does not support 2D printing");
        }
        
        // json-simple parses whole numbers as Long and decimals as Double, so both are accepted;
        // e.g. 1 becomes 1.0 and 0.8 stays 0.8 before narrowing to float.
        Object scaleFactorObj = params.getOrDefault("scaleFactor", 1.0);
        Double scaleFactor;
        if (scaleFactorObj instanceof Long) {
            scaleFactor = ((Long) scaleFactorObj).doubleValue();
        } else {
            scaleFactor = (Double) scaleFactorObj;
        }
        
        printerjob.setPageable(new REDPageable(document, mediaSize, scaleFactor.floatValue(), orientation));
        
        // Copies and duplex are cast straight to Long and Boolean, the types json-simple produces
        // for numbers and booleans.
        Long copies = (Long) params.getOrDefault("copies", 1L);
        pras.add(new Copies(copies.intValue()));
        
        Boolean duplex = (Boolean) params.getOrDefault("duplex", false);
        pras.add(duplex ? Sides.DUPLEX : Sides.ONE_SIDED);
        
        // Start printing process.
        try {
            printerjob.print(pras);
            // Closing the loaded document, not the split one, releases the data the printed pages
            // were read from; it runs only after print returns normally.
            loadedDocument.close();
        } catch (Exception e) {
            return Errors.START_PROCESS_FAILED.createError();
        }
        
        // Return success.
        JSONObject response = new JSONObject();
        response.put("success", true);
        return response;
    }
    
    /**
     * Builds a new document holding the selected pages in their original order, adding the same
     * page objects rather than copies; PageRanges counts from 1, hence i + 1, so "2-3" on a
     * four-page document keeps indexes 1 and 2.
     */
    private PDDocument splitDocument(PDDocument original, PageRanges pageRanges) {
        
        PDDocument splitResult = new PDDocument();
        
        for (int i = 0; i < original.getNumberOfPages(); i++) {
            
            if (pageRanges.contains(i + 1)) {
                splitResult.addPage(original.getPage(i));
            }
            
        }
        
        return splitResult;
        
    }
    
    /**
     * Returns a list of all printers.
     */
    @Override
    public JSONObject listprinters(@NonNull JSONObject params) {
        
        //
        // Parse parameters
        //
        
        String id = params.getOrDefault("id", "").toString();
        if (id.isBlank()) {
            return Errors.MISSING_ID.createError();
        }
        
        //
        // List all printers and their states
        //
        
        // Create response JSONObject.
        JSONObject response = new JSONObject();
        JSONArray printers = new JSONArray();
        
        // Get all printers.
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
        
        // Loop through all printers and save their state into the 'printers' object.
        
        for (PrintService printService : printServices) {
            JSONObject printer = new JSONObject();
            printer.put("name", printService.getName());
            
            // The isAcceptingJobs key is added only when the service reports that attribute, so it
            // may be absent from a printer entry.
            PrintServiceAttributeSet printServiceAttributes = printService.getAttributes();
            PrinterIsAcceptingJobs isAcceptingJobs = (PrinterIsAcceptingJobs) printServiceAttributes.get(PrinterIsAcceptingJobs.class);
            
            if (isAcceptingJobs != null) {
                printer.put("isAcceptingJobs", isAcceptingJobs.getValue() == PrinterIsAcceptingJobs.ACCEPTING_JOBS.getValue());
            }
            
            JSONArray trays = new JSONArray();
            
            Media[] medias = (Media[]) printService.getSupportedAttributeValues(Media.class, DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
            
            for (int i = 0; i < medias.length; i++) {
                Media media = medias[i];
                
                // Only tray entries of the supported media are listed, other media values are
                // skipped; id is the tray's integer enum value and name is the text printpdf
                // matches a requested tray against.
                if (media instanceof MediaTray) {
                    JSONObject tray = new JSONObject();
                    
                    tray.put("id", media.getValue());
                    tray.put("name", media.toString());
                    
                    trays.add(tray);
                }
            }
            
            printer.put("trays", trays);
            
            printers.add(printer);
        }
        
        // Try to save the name of the default printer.
        PrintService printer = PrintServiceLookup.lookupDefaultPrintService();
        // The default printer is looked up separately and may not exist, in which case the default
        // key is left out.
        if (printer != null) {
            response.put("default", printer.getName());
        }
        
        // Return the list with states (and maybe the default printer name).
        response.put("success", true);
        response.put("printers", printers);
        return response;
    }
}
