/*
 * Maps each CLI method choice to a module class and the lowercase name of its public method that
 * takes one JSONObject. When the enum loads, each constant builds its own module instance, so
 * constants that share a class still hold separate objects.
 */
package de.dranora.commander.cli;

import de.dranora.commander.module.fileio.REDFileIOImpl;
import de.dranora.commander.module.printer.impl.REDPrinterImpl;

import java.lang.reflect.InvocationTargetException;

public enum CliMethod {
    printerPrintPdf(REDPrinterImpl.class, "printpdf"),
    printerListPrinters(REDPrinterImpl.class, "listprinters"),

    fileGetRootDrives(REDFileIOImpl.class, "getrootdrives"),
    fileGetFolderContent(REDFileIOImpl.class, "getfoldercontent"),
    fileReadFile(REDFileIOImpl.class, "readfile"),
    fileWriteFile(REDFileIOImpl.class, "writefile"),

    html2pdf(REDFileIOImpl.class, "html2pdf");

    CliMethod(Class<?> entrypoint, String method) {
        this.entrypoint = entrypoint;
        this.method = method;

        Object module;
        try {
            // If construction fails, the trace is printed and module stays null. Invoking on it
            // later throws, and the CLI reports this with exit code 22.
            module = entrypoint.getConstructor().newInstance();
        } catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
            module = null;
        }
        this.module = module;
    }

    public final Class<?> entrypoint;
    public final String method;
    public final Object module;
}
