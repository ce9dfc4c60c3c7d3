/*
 * Drives the file methods for root drives, folder listing, reading and writing through CliRunner,
 * working on files created in a JUnit temporary directory. Each test builds its files on disk
 * first, then sends requests and compares either the answer fields or the files that result. Error
 * cases come back as errCode values in answers that still exit with 0, except for an empty
 * request, which ends the run with exit code 20.
 */
package de.dranora.commander.module.fileio;

import static de.dranora.commander.cli.CliRunner.call;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranora.commander.cli.CliRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class REDFileIOImplTest {

    @TempDir
    Path dir;

    @Test
    void getRootDrivesListsTheRoot() {
        JSONObject answer = call("fileGetRootDrives", Map.of("id", "1"));

        assertEquals(true, answer.get("success"));
        // The expected drive "/" ties this check to a Unix-like file system.
        assertTrue(((JSONArray) answer.get("drives")).stream()
                .anyMatch(drive -> "/".equals(((JSONObject) drive).get("drive"))));
    }

    @Test
    void getFolderContentFiltersAndHides() throws Exception {
        for (String name : List.of("a.txt", "b.log", "c.pdf", ".hidden.txt")) {
            Files.writeString(dir.resolve(name), name);
        }
        // This link points to a target that does not exist; the first expectation leaves
        // broken.txt out, as it does the hidden file.
        Files.createSymbolicLink(dir.resolve("broken.txt"), dir.resolve("missing"));

        assertEquals(Set.of("a.txt", "b.log", "c.pdf"), names(Map.of("id", "1", "path", dir.toString())));
        // The filter holds several glob patterns separated by semicolons, and a file matching any
        // of them is kept: a.txt and b.log are kept, c.pdf is not.
        assertEquals(Set.of("a.txt", "b.log"),
                names(Map.of("id", "1", "path", dir.toString(), "filter", "*.txt;*.log")));
        // showHidden adds .hidden.txt, while the filter still applies, so b.log, c.pdf and the
        // dangling link all stay out.
        assertEquals(Set.of("a.txt", ".hidden.txt"),
                names(Map.of("id", "1", "path", dir.toString(), "filter", "*.txt", "showHidden", true)));
    }

    /**
     * Collects the entry names into a set, so the order in which the folder is listed does not
     * affect the comparisons.
     */
    private Set<Object> names(Map<String, ?> request) {
        JSONObject answer = call("fileGetFolderContent", request);
        assertEquals(true, answer.get("success"));
        return ((List<?>) answer.get("content")).stream()
                .map(entry -> ((JSONObject) entry).get("name"))
                .collect(Collectors.toSet());
    }

    @Test
    void readFileAsLinesInACharsetAsBase64OrOnlyChecked() throws Exception {
        Path file = dir.resolve("latin1.txt");
        // The text is written in ISO-8859-1, where ü and ß take one byte each, so the read below
        // must use that charset to get the text back.
        Files.write(file, "gr\u00fc\u00df\nzwei".getBytes(StandardCharsets.ISO_8859_1));

        JSONObject lines = call("fileReadFile", Map.of("id", "1", "file", file.toString(), "charset", "iso-8859-1"));
        // Without base64, data is a list of lines with the newline separators removed.
        assertEquals(List.of("gr\u00fc\u00df", "zwei"), lines.get("data"));

        JSONObject base64 = call("fileReadFile", Map.of("id", "1", "file", file.toString(), "base64", true));
        // With base64, data is a single string of the file's raw bytes, which match only if no
        // charset is applied.
        assertEquals(Base64.getEncoder().encodeToString(Files.readAllBytes(file)), base64.get("data"));

        // With noread the file is only checked for existence: success is true for an existing file
        // and false for a missing one.
        assertEquals(true, call("fileReadFile", Map.of("id", "1", "file", file.toString(), "noread", true))
                .get("success"));
        assertEquals(false, call("fileReadFile", Map.of("id", "1", "file", dir.resolve("none").toString(),
                "noread", true)).get("success"));
    }

    @Test
    void writeFileCreatesAppendsAndDecodesBase64() throws Exception {
        // The folders new/folder do not exist yet, so the first write must create them.
        Path file = dir.resolve("new/folder/out.txt");

        assertEquals(true, call("fileWriteFile", Map.of("id", "1", "file", file.toString(), "data", "eins\n"))
                .get("success"));
        // append true writes at the end, giving "eins\n" followed by "zwei".
        call("fileWriteFile", Map.of("id", "1", "file", file.toString(), "data", "zwei", "append", true));
        assertEquals("eins\nzwei", Files.readString(file));
        Path appended = dir.resolve("appended.txt");
        // Appending to a file that does not exist creates it.
        assertEquals(true, call("fileWriteFile", Map.of("id", "1", "file", appended.toString(), "data", "drei",
                "append", true)).get("success"));
        assertEquals("drei", Files.readString(appended));

        Path binary = dir.resolve("out.bin");
        // "AP8=" decodes to the bytes 0x00 and 0xFF, which Java's signed byte shows as 0 and -1.
        call("fileWriteFile", Map.of("id", "1", "file", binary.toString(), "data", "AP8=", "base64", true));
        assertArrayEquals(new byte[]{0, -1}, Files.readAllBytes(binary));

        JSONObject badBase64 = call("fileWriteFile",
                Map.of("id", "1", "file", binary.toString(), "data", "no base64!", "base64", true));
        assertEquals("E054", badBase64.get("errCode"));
    }

    @Test
    void errorPaths() {
        // E021 is returned for a missing id, E022-0 for a missing path, E022-2 for a missing file
        // (also on a write that has data), and E053-0 for a folder that does not exist.
        assertEquals("E021", call("fileGetRootDrives", Map.of()).get("errCode"));
        assertEquals("E022-0", call("fileGetFolderContent", Map.of("id", "1")).get("errCode"));
        assertEquals("E022-2", call("fileReadFile", Map.of("id", "1")).get("errCode"));
        assertEquals("E022-2", call("fileWriteFile", Map.of("id", "1", "data", "x")).get("errCode"));
        assertEquals("E053-0", call("fileGetFolderContent",
                Map.of("id", "1", "path", dir.resolve("missing").toString())).get("errCode"));
        // run is used here instead of call, because an empty input is not a JSON request and the
        // process ends with exit code 20 rather than 0.
        assertEquals(20, CliRunner.run("fileReadFile", "").exitCode());
    }
}
