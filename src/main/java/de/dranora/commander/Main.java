/*
 * Entry point that hands the arguments to CommanderLegacyCli through picocli and exits with the
 * returned status.
 */
package de.dranora.commander;

import de.dranora.commander.cli.CommanderLegacyCli;

import picocli.CommandLine;

public class Main {
    static {
        // silence logback's internal status output BEFORE SLF4J loads
        System.setProperty("logback.statusListenerClass", "ch.qos.logback.core.status.NopStatusListener");
    }

    public static void main(String[] args) {
        // execute returns the status from call (0, 20, 21 or 22), or picocli's own code for usage
        // errors.
        int exitCode = new CommandLine(new CommanderLegacyCli()).execute(args);
        System.exit(exitCode);
    }
}
