package de.dranora.commander.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import picocli.CommandLine;

/**
 * Runs one method as Main joins it: the request on standard input, the JSON answer read from standard output.
 */
public final class CliRunner {

    /**
     * Exit code and raw standard output of one run, kept apart so a non-zero exit can be checked
     * without parsing JSON.
     */
    public record Answer(int exitCode, String stdout) {
    }

    public static Answer run(String method, String stdin) {
        // The real streams are kept so that the finally block can put them back; otherwise later
        // tests would read from and print into this run's buffers.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
            // Autoflush is on so everything printed reaches the buffer before it is read below.
            System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
            int exitCode = new CommandLine(new CommanderLegacyCli()).execute("-m", method);
            return new Answer(exitCode, captured.toString(StandardCharsets.UTF_8));
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
    }

    /** Sends the request and returns the JSON answer of a call that exits with 0. */
    public static JSONObject call(String method, Map<String, ?> request) {
        Answer answer = run(method, JSONValue.toJSONString(request));
        // The captured output is the failure message, so a non-zero exit shows what the command
        // printed.
        assertEquals(0, answer.exitCode(), answer.stdout());
        // Error answers also exit with 0 and carry "errCode", so tests read them through this
        // method too.
        return (JSONObject) JSONValue.parse(answer.stdout());
    }
}
