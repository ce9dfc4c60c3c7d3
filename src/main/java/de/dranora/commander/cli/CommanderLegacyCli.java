/*
 * Reads a JSON object from stdin, runs the module method chosen by --method, and prints that
 * method's JSON result to stdout. call reads all input, parses it, finds the method by reflection
 * from the enum's class and name, and then invokes it on the enum's stored module. The exit codes
 * mark the failing stage: 20 for empty input, 21 when the method is absent, 22 when the invocation
 * throws, and 0 on success.
 */
package de.dranora.commander.cli;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@CommandLine.Command(name = "Commander Legacy Tool", mixinStandardHelpOptions = true, version = "checksum 4.0",
        description = "Does a variety of things")
public class CommanderLegacyCli implements Callable<Integer> {
    private static final Logger log = LoggerFactory.getLogger(CommanderLegacyCli.class);

    /**
     * picocli matches the value against the enum constant names, so callers pass fileReadFile, not
     * readfile.
     */
    @CommandLine.Option(names = {"-m", "--method"}, description = "Method to execute", required = true)
    private CliMethod method;


    @Override
    public Integer call() throws Exception {
        // Read entire stdin into a string
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            // readLine drops line breaks, so the lines join directly; JSON allows this between
            // tokens.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        }
        String jsonCommand = sb.toString();

        if (jsonCommand.isEmpty()) {
            log.error("No input provided via stdin");
            return 20;
        }

        log.info("start with method {} and stdin input", method);

        JSONParser parser = new JSONParser();
        // jsonCommand is already a string -> no stream needed
        JSONObject parameters = (JSONObject) parser.parse(jsonCommand);

        Method foundMethod;

        try {
            foundMethod = method.entrypoint.getMethod(method.method, JSONObject.class);
        } catch (NoSuchMethodException noSuchMethodException) {
            log.error("cannot execute method {}", method);
            log.error("existing methods: {}", Arrays.toString(method.entrypoint.getMethods()));
            log.error("exception: ", noSuchMethodException);
            return 21;
        }

        JSONObject response;

        try {
            // Errors thrown inside the module arrive wrapped in InvocationTargetException, which
            // is why the cause is printed below.
            response = (JSONObject) foundMethod.invoke(method.module, parameters);
        } catch (Exception e) {
            log.error("Exception during command execution: ", e);
            System.err.println("Error: " + e.getMessage());
            if (e.getCause() != null) {
                System.err.println("Cause: " + e.getCause().getMessage());
                e.getCause().printStackTrace(System.err);
            } else {
                e.printStackTrace(System.err);
            }
            return 22;
        }

        System.out.println(response.toJSONString());
        return 0;
    }
}
