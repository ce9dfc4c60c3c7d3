/*
 * Declares two operations, printing a PDF and listing printers, each taking and returning a JSON
 * object.
 */
package de.dranora.commander.module.printer.service;

import lombok.NonNull;

import org.json.simple.JSONObject;

public interface REDPrinterService {

    JSONObject printpdf(@NonNull JSONObject params);

    JSONObject listprinters(@NonNull JSONObject params);

}
