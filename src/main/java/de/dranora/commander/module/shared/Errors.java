/*
 * Catalogues the program's errors as constants, each pairing a code with a message template that
 * may hold %s placeholders. Callers either read the code and text directly or ask a constant for a
 * ready JSON reply. Every createError variant formats the text as needed and passes it to one
 * private builder. The builder puts that text beside the constant's code and a false success flag.
 */
package de.dranora.commander.module.shared;

import org.json.simple.JSONObject;

public enum Errors {
    /**
     * The template is only a placeholder, so the text comes wholly from the caller's argument or
     * from the exception message.
     */
    EXCEPTION_OCCURED("E001", "%s"),
    UNSUPPORTED_OS("E002", "Operating system not supported"),
    /**
     * Codes sharing a number with -0, -1 or -2 style suffixes pair a fixed text with variants that
     * take details.
     */
    ROUTE_NOT_FOUND("E011-0", "route not found!"),
    ROUTE_NOT_FOUND_HINT("E011-1", "Route not found: %s"),
    ROUTE_NULL("E012", "route null"),
    HANDLING_ROUTE_FAILED("E013", "There was an error handling %s"),
    REQUEST_NOT_AUTHORIZED("E014", "Request not authorized"),
    MISSING_ID("E021", "id is missing!"),
    MISSING_PARAMS("E022-0", "params missing!"),
    MISSING_PARAMS_1("E022-1", "params missing! %s required!"),
    MISSING_PARAMS_2("E022-2", "params missing! %s, %s required!"),
    MISSING_PARAMS_3("E022-3", "params missing! %s, %s, %s required!"),
    MANDATORY_PARAMS_MISSING("E023", "mandatory param(s) is/are missing or empty!"),
    HTML_REQUIRED("E024", "Either pathHtml or dataHtml required!"),
    MISSING_SESSION_DATA("E025", "Session data not included"),
    LOAD_BINARY("E031", "Fehler beim Laden der DLL"),
    CT_INIT_FAILED("E032", "CT_INIT fehlgeschlagen"),
    RESET_CT_FAILED("E033", "RESET CT fehlgeschlagen"),
    NO_CARD_INSERTED("E034", "Keine Chipkarte gefunden"),
    STATUS_ICC_FAILED("E035", "GET STATUS ICC fehlgeschlagen"),
    STATUS_EGK_FAILED("E036", "GET STATUS EGK fehlgeschlagen"),
    PATIENT_EGK_FAILED("E037", "GET PATIENT EGK fehlgeschlagen"),
    INSURY_EGK_FAILED("E038", "GET INSURY EGK fehlgeschlagen"),
    SELECT_FILE_FAILED("E039", "SELECT FILE fehlgeschlagen"),
    ERASE_BINARY_ERASE("E041", "ERASE BINARY fehlgeschlagen"),
    EJECT_ICC_FAILED("E042", "EJECT_ICC fehlgeschlagen"),
    PIN_REQUIRED("E043", "Bitte PIN eingeben"),
    READ_BINARY_FAILED("E044", "READ BINARY fehlgeschlagen"),
    CHECKSUM_ERROR("E045", "KVK: Pr\u00fcfsummeZusatz Error"),
    SELECT_ROOTFILE_FAILED("E046", "SELECT FILE Root fehlgeschlagen"),
    SELECT_EF_RECORD_FAILED("E047", "SELECT EF RECORD fehlgeschlagen"),
    GENERATE_HWID_FAILED("E051", "Could not generate hwID"),
    READ_MAC_ADRESS_FAILED("E052", "Error retrieving mac addresses!"),
    NOT_EXISTING_DIRECTORY("E053-0", "Directory doesn't exist!"),
    DIR_NOT_FOUND("E053-1", "directory %s not found!"),
    DECODE_BASE64_FAILED("E054", "could not decode base64 payload"),
    WRITE_FILE_FAILED("E055", "Could not write file"),
    KILL_PROCESS_FAILED("E061", "Error when killing process"),
    PARSE_HTML_FAILED("E062", "Could not parse HTML data"),
    WRITE_PDF_FAILED("E063", "Could not write PDF data"),
    READ_CPUID_FAILED("E064", "Could not read CPU ID"),
    START_PROCESS_FAILED("E065", "Could not start process"),
    INTERRUPTED_PROCESS("E066", "Process was interrupted"),
    EXECUTABLE_NOT_FOUND("E071", "executable %s not found!"),
    IS_NOT_EXECUTABLE("E072", "%s not executable!"),
    SOCKET_NOT_FOUND("E073", "socket (id: %s) not found!"),
    HTML_NOT_EXISTING("E074", "The HTML file does not exist!"),
    FILE_NOT_FOUND("E075", "file not found!"),
    PARSE_JSON_FAILED("E076", "Error while parsing JSON File."),
    ITERATE_DIRECTORY_FAILED("E077", "Could not iterate directory"),
    EOF("E078", "eof"),
    CONNECTION_FAILED("E080", "Could not connect"),
    DOWNLOAD_FAILED("E081", "HTTP download error"),
    WEBSOCKET_FAILED("E082", "HTTP websocket error"),
    WEBSOCKET_USED("E083", "Websocket is used by another session."),
    FHIR_START_FAILED("E090", "Could not start FHIR Server"),
    FHIR_STOP_FAILED("E091", "Could not stop FHIR Server");


    /**
     * A short identifier that goes into every JSON error as errCode, independent of the message
     * text.
     */
    private final String errCode;
    /**
     * A template for String.format; constants without %s ignore any arguments given.
     */
    private final String errText;

    Errors(final String errCode, final String errText) {
        this.errCode = errCode;
        this.errText = errText;
    }

    /**
     * Returns the template unformatted, so templated constants still show their literal %s here.
     */
    public String getErrText() {
        return this.errText;
    }

    /**
     * String.format throws MissingFormatArgumentException if the template has more %s than
     * arguments supplied, e.g. MISSING_PARAMS_2 with one argument; surplus arguments are ignored.
     */
    public String getErrText(final String arg) {
        return String.format(this.errText, arg);
    }

    public String getErrText(final String arg1, final String arg2) {
        return String.format(this.errText, arg1, arg2);
    }

    public String getErrText(final String arg1, final String arg2, String arg3) {
        return String.format(this.errText, arg1, arg2, arg3);
    }

    public String getErrCode() {
        return this.errCode;
    }

    /**
     * The unchecked warning arises because json-simple's JSONObject is a raw HashMap.
     */
    @SuppressWarnings("unchecked")
    private JSONObject getErrorObject(final String errText) {
        // Every error reply has this same three-key shape, with success always false, so clients
        // can test success before reading error.
        final JSONObject error = new JSONObject();
        error.put("error", errText);
        error.put("errCode", this.errCode);
        error.put("success", false);
        return error;
    }

    public JSONObject createError() {
        return this.getErrorObject(this.errText);
    }

    /**
     * Uses the exception's message instead of the template, so the code stays this constant's but
     * the text is whatever the exception carried.
     */
    public JSONObject createError(final Exception e) {
        return this.getErrorObject(e.getMessage());
    }

    public JSONObject createError(final String arg) {
        return this.getErrorObject(String.format(this.errText, arg));
    }

    /**
     * For example, MISSING_PARAMS_2.createError("id", "name") yields error "params missing! id,
     * name required!", errCode "E022-2" and success false.
     */
    public JSONObject createError(final String arg1, final String arg2) {
        return this.getErrorObject(String.format(this.errText, arg1, arg2));
    }

    public JSONObject createError(final String arg1, final String arg2, String arg3) {
        return this.getErrorObject(String.format(this.errText, arg1, arg2, arg3));
    }
}
