/*
 * Answers JSON-parameter requests for file-system work: it lists root drives, reports the user,
 * temp and working directories, lists a folder's entries filtered by glob patterns, reads and
 * writes text, binary or base64 files, and renders HTML to PDF. Each public method reads its
 * inputs from a JSONObject with string defaults, checks that "id" and any other required keys are
 * present, and returns either an object from Errors or a response carrying "success" true. PDF
 * work runs through one PdfRenderer obtained from getInstance and locked for the whole request;
 * renderPdf chooses string or file input, and mapPdfDiagnostics turns the collected warnings into
 * a JSON array.
 */
package de.dranora.commander.module.fileio;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.openhtmltopdf.util.Diagnostic;

import de.dranora.commander.module.shared.Errors;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.filechooser.FileSystemView;

import lombok.NonNull;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class REDFileIOImpl {

    private static final Logger log = LoggerFactory.getLogger(REDFileIOImpl.class);
    /**
     * Fixed once in the constructor, so a later change of working directory does not change what
     * getdir reports.
     */
    private final Path redMainDir;
    /**
     * Shared renderer, also used as the lock in html2pdf; callers that get the same instance
     * render one at a time.
     */
    private final PdfRenderer pdfRenderer = PdfRenderer.getInstance();

    /**
     * Gathers the per-diagnostic maps from mapPdfDiagnostics straight into a JSONArray, so no copy
     * from a List is needed.
     */
    private static final Collector<Map<String, String>, ?, JSONArray> jsonArrayCollector =
        Collectors.toCollection( JSONArray::new );

    public REDFileIOImpl() {
        // The absolute form of "." is "<cwd>/.", so its parent is the working directory itself,
        // not the directory above it.
        this.redMainDir = new File(".").getAbsoluteFile().getParentFile().toPath().toAbsolutePath();
    }

    /*
     * getrootdrives
     * description: get all root drives
     */
    public JSONObject getrootdrives(@NonNull JSONObject params) {
        // A missing key yields "", which fails the blank check below; any other value is turned
        // into text with toString.
        String id = params.getOrDefault("id", "").toString();

        // validate input parameters
        if (id.isBlank()) {
            return Errors.MISSING_ID.createError();
        }

        JSONObject response = new JSONObject();
        JSONArray drives = new JSONArray();

        FileSystemView fsv = FileSystemView.getFileSystemView();
        for (File root : File.listRoots()) {
            JSONObject driveObj = new JSONObject();
            // Backslashes are removed, so a Windows root such as "C:\" becomes "C:"; a Unix root
            // "/" has none and stays as it is.
            driveObj.put("drive", root.getPath().replace("\\",""));

            // fsv.getSystemDisplayName(root) includes drive path and name in one string (like "c:\ local disc")
            driveObj.put("name", fsv.getSystemDisplayName(root).split(" ")[0] );
            driveObj.put("type", fsv.getSystemTypeDescription(root));
            drives.add(driveObj);
        }
        response.put("success", true);
        response.put("drives", drives);

        return response;
    }

    /*
     * getdir
     * description: get all necessary RED directories
     */
    public JSONObject getdir(@NonNull JSONObject params) {
        String id = params.getOrDefault("id", "").toString();

        // validate input parameters
        if (id.isBlank()) {
            return Errors.MISSING_ID.createError();
        }

        // create JSON response
        JSONObject result = new JSONObject();
        result.put("id", id);

        // get directories
        String userdir = new File(System.getProperty("user.home")).getPath();
        String tempdir = new File(System.getProperty("java.io.tmpdir")).getPath();
        String redmaindir = this.redMainDir.toString();

        // Paths are given forward slashes, e.g. "C:\Users\x" becomes "C:/Users/x"; where the
        // separator is already "/" nothing changes.
        userdir = userdir.replace(File.separator, "/");
        tempdir = tempdir.replace(File.separator, "/");
        redmaindir = redmaindir.replace(File.separator, "/");

        result.put("userdir", userdir);
        result.put("tempdir", tempdir);
        result.put("redmaindir", redmaindir);
        // Always sent as an empty string by this method.
        result.put("redconnector", "");
        result.put("success", true);

        return result;
    }

    /*
     * getfoldercontent
     * description: get the content of a folder
     */
    public JSONObject getfoldercontent(@NonNull JSONObject params) {
        String id = params.getOrDefault("id", "").toString();
        String folder = params.getOrDefault("path", "").toString();
        // Several patterns may be given, separated by ";"; with no filter the single pattern "*"
        // lets every entry through.
        String filters = params.getOrDefault("filter", "*").toString();
        // Parsed from its text form, so only "true" in any letter case turns hidden entries on.
        boolean showHidden = Boolean.valueOf(params.getOrDefault("showHidden", false).toString());
        Path dir = Paths.get(folder);

        // validate input parameters
        if (id.isBlank() || folder.isBlank()) {
            return Errors.MISSING_PARAMS.createError();
        }

        // check if directory exists
        if (!Files.exists(dir)) {
            log.error(Errors.NOT_EXISTING_DIRECTORY.getErrText());
            return Errors.NOT_EXISTING_DIRECTORY.createError();
        }

        // create JSON response
        JSONObject result = new JSONObject();
        result.put("id", id);

        // create folder content
        JSONArray folderContent = new JSONArray();

        FileSystem fs = FileSystems.getDefault();
        // Each filter is wrapped as "**" + filter + "*" and matched against the full path, e.g.
        // ".txt" gives "glob:**.txt*", which matches "/a/notes.txt" and also "/a/notes.txt.bak";
        // the default "*" gives "***", which matches everything.
        List<PathMatcher> pathMatchers = Stream.of(filters.split(";")).map(filter -> fs.getPathMatcher("glob:**" + filter + "*")).collect(Collectors.toList());

        // The second argument enables file hiding, so hidden entries are left out unless
        // showHidden was true.
        File[] files = FileSystemView.getFileSystemView().getFiles(new File(folder), !showHidden);
        for (File file : files) {
            try {
                JSONObject currentEntry = new JSONObject();

                Path entry = file.toPath();
                // If the attributes of one entry cannot be read, the IOException is logged below
                // and only that entry is skipped; the listing goes on.
                BasicFileAttributes attributes = Files.readAttributes(entry, BasicFileAttributes.class);
                String lastModified = attributes.lastModifiedTime().toString();
                String name = entry.getFileName().toString();
                long size = attributes.size();
                String type = attributes.isDirectory() ? "folder" : "file";
                // An entry counts as busy unless it is both readable and writable.
                boolean isBusy = !Files.isWritable(entry) || !Files.isReadable(entry);

                currentEntry.put("last_modified", lastModified);
                currentEntry.put("name", name);
                currentEntry.put("size", size);
                currentEntry.put("type", type);
                currentEntry.put("busy", isBusy);

                // The entry object is built first and then added only if at least one pattern
                // matches its path.
                if (pathMatchers.stream().anyMatch(pathMatcher -> pathMatcher.matches(entry))) {
                    folderContent.add(currentEntry);
                }
            }
            catch( IOException e ) {
                log.error(e.getMessage(), e);
            }
        }

        // complete JSON response
        result.put("content", folderContent);
        result.put("success", true);

        return result;
    }

    /*
     * getredmaindir
     * description: get the directory of the executable
     */
    public JSONObject getredmaindir(@NonNull JSONObject params) {
        // Gives back exactly the same object as getdir, including its id check.
        return this.getdir(params);
    }

    /*
     * redmaindir
     * description: get the directory of the executable
     */
    public JSONObject redmaindir(@NonNull JSONObject params) {
        // A second name for the same getdir result.
        return this.getdir(params);
    }

    /*
     * readfile
     * description: read a text file
     */
    public JSONObject readfile(@NonNull JSONObject params) {
        JSONObject result = new JSONObject();
        String id = params.getOrDefault("id", "").toString();
        String file = params.getOrDefault("file", "").toString();
        boolean base64 = Boolean.valueOf(params.getOrDefault("base64", "false").toString());
        boolean noRead = Boolean.valueOf(params.getOrDefault("noread", "false").toString());
        // An unknown charset name makes forName throw here, before the parameters are checked.
        Charset cs = Charset.forName(params.getOrDefault("charset", "utf-8").toString());
        // Binary defaults to the base64 flag, so base64=true alone also reads bytes; binary=true
        // with base64=false still returns base64 text, since both branches below encode.
        boolean binary = Boolean.valueOf(params.getOrDefault("binary", base64).toString());

        // validate input parameters
        if (id.isBlank() || file.isBlank()) {
            return Errors.MISSING_PARAMS_2.createError("id", "file");
        }

        Path path = Paths.get(file).toAbsolutePath();

        // one can use noread to check if a file exists
        if (noRead) {
            // Only reports whether the path is a regular file; a directory or a missing path gives
            // false, and no data is returned.
            result.put("success", Files.isRegularFile(path));
            return result;
        }

        // get file as array
        JSONArray data = new JSONArray();

        try {
            // get file lines as text
            if (!base64 && !binary) {
                // Each line is stored without its line terminator, one array element per line.
                data.addAll(Files.readAllLines(path, cs));
                result.put("data", data);
            }
            // get file
            else {
                String dataString = Base64.getEncoder().encodeToString(Files.readAllBytes(path));
                result.put("data", dataString);
            }

            result.put("success", true);

            return result;
        } catch (IOException e) {
            return Errors.EXCEPTION_OCCURED.createError(e);
        }
    }

    /*
     * writefile
     * description: write a file
     */
    public JSONObject writefile(@NonNull JSONObject params) {
        JSONObject result = new JSONObject();
        String id = params.getOrDefault("id", "").toString();
        String file = params.getOrDefault("file", "").toString();
        // The cast expects text; blank data is rejected along with a missing id or file.
        String data = (String) params.getOrDefault("data", "");

        // validate input parameters
        if (id.isBlank() || file.isBlank() || data.isBlank()) {
            return Errors.MISSING_PARAMS_2.createError("id", "file");
        }

        // data is base64 encoded?
        boolean base64 = Boolean.valueOf(params.getOrDefault("base64", "false").toString());

        // data is binary?
        boolean binary = Boolean.valueOf(params.getOrDefault("binary", base64).toString());

        // append file
        boolean append = Boolean.valueOf(params.getOrDefault("append", "false").toString());

        // get charset
        Charset cs = Charset.forName(params.getOrDefault("charset", "utf-8").toString());

        // write file
        try {
            Path path = Paths.get(file);

            // create directories (if neccessary)
            if (path.getParent() != null) {
                // A bare file name has no parent, so no directory is created and the file goes
                // into the working directory.
                Files.createDirectories(path.getParent());
            }

            // Binary data is converted with the platform default charset, not cs; for base64 text,
            // which is ASCII, both give the same bytes.
            byte[] bytes = binary ? data.getBytes() : data.getBytes(cs);

            // decode base64 data
            if (base64) {
                try {
                    // Decodes the encoded text bytes into the real content; malformed input throws
                    // IllegalArgumentException, which is reported as a decode failure rather than
                    // a write failure.
                    bytes = Base64.getDecoder().decode(bytes);
                } catch (IllegalArgumentException e) {
                    log.error(Errors.DECODE_BASE64_FAILED.getErrText(), e);
                    return Errors.DECODE_BASE64_FAILED.createError();
                }
            }

            // append file
            if (append) {
                // CREATE lets appending start a file that does not exist yet.
                Files.write(path, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            // create file
            else {
                // With no options the file is created, or truncated if it already exists.
                Files.write(path, bytes);
            }
        } catch (Exception e) {
            log.error(Errors.WRITE_FILE_FAILED.getErrText(), e);
            return Errors.WRITE_FILE_FAILED.createError();
        }

        // complete JSON response
        result.put("success", true);

        return result;
    }

    /*
     * html2pdf
     * description: generate a pdf from html
     */
    public JSONObject html2pdf(@NonNull JSONObject params) {
        String id = params.getOrDefault("id", "").toString();

        // validate input parameters
        if (id.isBlank()) {
            log.error(Errors.MISSING_ID.getErrText());
            return Errors.MISSING_ID.createError();
        }

        // create JSON response
        JSONObject response = new JSONObject();
        response.put("id", id);

        // Used when the caller sends no pageRange; both bounds are passed on unchanged to the
        // renderer.
        JSONObject defaultPageRange = new JSONObject() {{
            put("lowerBound", 0);
            put("upperBound", 0);
        }};

        final String pathHtml = params.getOrDefault("pathHtml", "").toString();
        final String dataHtml = params.getOrDefault("dataHtml", "").toString();
        final String pathPdf = params.getOrDefault("pathPdf", "").toString();
        final JSONObject pageRange = (JSONObject) params.getOrDefault("pageRange", defaultPageRange);

        // prevent simultaneous usage of the pdf renderer
        synchronized (this.pdfRenderer) {

            final PdfRendererBuilder.PdfAConformance pdfAConformance;
            try {
                // An unrecognised conformance name throws IllegalArgumentException, which is
                // reported as a PDF write failure.
                pdfAConformance = this.pdfRenderer.getPdfAConformanceFromParameter(
                    params.getOrDefault("pdfAConformance", "none").toString()
                );
            } catch (IllegalArgumentException e) {
                log.error(Errors.WRITE_PDF_FAILED.getErrText());
                return Errors.WRITE_PDF_FAILED.createError();
            }

            // This flag is cast, not parsed from text like the others, so it is expected as a JSON
            // boolean.
            final boolean diagnostics = (boolean) params.getOrDefault("diagnostics", false);

            // either pathHtml or dataHtml is required
            if (pathHtml.isBlank() && dataHtml.isBlank()) {
                log.error(Errors.HTML_REQUIRED.getErrText());
                return Errors.HTML_REQUIRED.createError();
            }

            Consumer<Diagnostic> diagnosticConsumer = null;
            ArrayList<Diagnostic> diagnosticValues = new ArrayList<>();

            // The consumer stays null unless diagnostics were asked for; when set, it keeps only
            // WARNING and SEVERE entries (levels 900 and above).
            if (diagnostics) {
                diagnosticConsumer = diagnostic -> {
                    if (diagnostic.getLevel().intValue() >= Level.WARNING.intValue()) {
                        diagnosticValues.add(diagnostic);
                    }
                };
            }

            // write pdf
            try {
                // return base64 encoded pdf
                if (pathPdf.isEmpty()) {
                    // With no output path, the PDF is built in memory and returned as base64 text
                    // in "dataPdf".
                    try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                        this.renderPdf(dataHtml, pathHtml, outputStream, pdfAConformance, diagnosticConsumer, pageRange);

                        String dataString = Base64.getEncoder().encodeToString(outputStream.toByteArray());
                        response.put("dataPdf", dataString);
                    }
                }
                // write pdf to a file
                else {
                    // Opening the stream creates or truncates the file at pathPdf before rendering
                    // starts.
                    try (OutputStream outputStream = new FileOutputStream(pathPdf)) {
                        this.renderPdf(dataHtml, pathHtml, outputStream, pdfAConformance, diagnosticConsumer, pageRange);
                        response.put("pathPdf", pathPdf);
                    }
                }
            } catch (FileNotFoundException e) {
                log.error(Errors.HTML_NOT_EXISTING.getErrText(), e);
                return Errors.HTML_NOT_EXISTING.createError();
            } catch (IOException e) {
                log.error(Errors.WRITE_PDF_FAILED.getErrText(), e);
                return Errors.WRITE_PDF_FAILED.createError();
            }

            // Echoes the source path only when a file was used.
            if (!pathHtml.isBlank()) {
                response.put("pathHtml", pathHtml);
            }

            if (diagnostics) {
                // Included whenever diagnostics were asked for, even if no warning was collected
                // and the array is empty.
                response.put("diagnostics", this.mapPdfDiagnostics(diagnosticValues));
            }
        }

        // complete JSON response
        response.put("success", true);

        return response;
    }

    /**
     * A blank pathHtml renders dataHtml as a string; otherwise the file must exist, and a
     * FileNotFoundException is thrown so that html2pdf can report missing HTML.
     */
    private void renderPdf(
        String dataHtml,
        String pathHtml,
        OutputStream outputStream,
        PdfRendererBuilder.PdfAConformance conformance,
        Consumer<Diagnostic> diagnosticConsumer,
        JSONObject pageRange
    ) throws IOException {
        if (pathHtml.isBlank()) {
            this.pdfRenderer.renderPdf(
                dataHtml,
                outputStream,
                conformance,
                diagnosticConsumer,
                pageRange
            );
        }
        else {
            File file = new File(pathHtml);

            if (!file.exists()) {
                throw new FileNotFoundException(pathHtml);
            }

            this.pdfRenderer.renderPdf(
                file,
                outputStream,
                conformance,
                diagnosticConsumer,
                pageRange
            );
        }
    }

    /**
     * Each diagnostic becomes a map holding its level name and formatted message, plus the printed
     * stack trace when it carries an error.
     */
    private JSONArray mapPdfDiagnostics(List<Diagnostic> diagnostics) {
        return diagnostics.stream().map(diagnostic -> {
            Map<String, String> result = new HashMap<>();
            result.put("level", diagnostic.getLevel().getName());
            result.put("message", diagnostic.getFormattedMessage());

            if (diagnostic.hasError()) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The stream is closed before the buffer is read, and both steps use UTF-8, so the
                // trace text is complete and decoded correctly.
                try (PrintStream ps = new PrintStream(baos, true, StandardCharsets.UTF_8)) {
                    diagnostic.getError().printStackTrace(ps);
                }

                result.put("error", baos.toString(StandardCharsets.UTF_8));
            }

            return result;
        }).collect(REDFileIOImpl.jsonArrayCollector);
    }
}
