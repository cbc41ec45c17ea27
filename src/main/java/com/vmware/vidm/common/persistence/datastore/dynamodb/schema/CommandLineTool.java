/*
 * Command-line entry point that checks its arguments and then runs a full schema setup against a
 * DynamoDB endpoint. main builds the tool, and execute turns the arguments into a Config through
 * getConfig. Only a valid Config reaches SchemaConfigurator, which is given the endpoint, the
 * verbose flag and the config directory as a URI before configure runs. Argument errors print the
 * usage text and stop. IO failures during setup are printed with their stack trace.
 */
package com.vmware.vidm.common.persistence.datastore.dynamodb.schema;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class CommandLineTool {

    /**
     * -E and -C each expect a value; -V takes none and only switches on full logging of requests
     * and results.
     */
    private final Options options = new Options()
        .addOption(
            anOption(
                'E',
                "endpoint",
                "Endpoint",
                "Amazon dynamo db rest endpoint to connect. Default : " + CommandLineTool.DEFAULT_ENDPOINT,
                true
            )
        )
        .addOption(anOption('C', "config-location", "Config", "Directory where config files are located.", true))
        .addOption(
            anOption(
                'V',
                "verbose",
                "Verbose",
                "Allows logging of aws requests and responses.",
                false
            )
        );
    private static final String DEFAULT_ENDPOINT = "http://localhost:8000";

    private Option anOption(
        char shortOption,
        String longOption,
        String name,
        String description,
        boolean hasArguments
    ) {
        Option option = new Option(String.valueOf(shortOption), longOption, hasArguments, description);
        option.setArgName(name);
        return option;
    }

    private void execute(String... arguments) {
        Config config;
        try {
            config = getConfig(arguments);
        } catch(ParseException e) {
            print("Failed to process arguments : " + e.getMessage());
            printline();
            // Usage goes to standard output with the jar command as the syntax prefix, and no
            // setup is attempted.
            new HelpFormatter().printHelp("java -jar /path/to/jar ", options, true);
            printline();
            print("AWS Credentials : Credentials are provided using default credential chain. (http://docs.aws.amazon.com/java-sdk/latest/developer-guide/credentials.html#id6)");
            return;
        }

        // Only IOException is handled here; a SchemaException from a failed read or table creation
        // is unchecked and leaves main.
        try {
            new SchemaConfigurator(config.endpoint)
                .verbose(config.verbose)
                .schema(config.configLocation.toURI())
                .configure();
        } catch (IOException e) {
            print("Execution failed : " + e);
            e.printStackTrace(System.out);
        }
    }

    private Config getConfig(String[] arguments) throws ParseException {
        Config config = new Config();
        CommandLine commandLine = new BasicParser().parse(options, arguments);
        config.endpoint = commandLine.getOptionValue('E', CommandLineTool.DEFAULT_ENDPOINT);
        try {
            URL endpoint = new URL(config.endpoint);

            // new URL already rejects unknown protocols; this check adds that the URI be absolute,
            // and the next one that the scheme start with http, which admits both http and https.
            if(!endpoint.toURI().isAbsolute()) {
                throw new ParseException("Endpoint must be a valid http url.");
            }
            if(!endpoint.getProtocol().toLowerCase().startsWith("http")) {
                throw new ParseException("Endpoint must be a valid http url.");
            }
        } catch(MalformedURLException | URISyntaxException exception) {
            throw new ParseException("Endpoint - must be a valid http url : " + exception);
        }

        // Without -C, String.valueOf makes the path the text null, so the check below fails unless
        // a directory of that name exists in the working directory.
        config.configLocation = new File(String.valueOf(commandLine.getOptionValue('C')));
        if(!config.configLocation.exists() || !config.configLocation.isDirectory()) {
            throw new ParseException("Config - location must be a valid directory.");
        }
        config.verbose = commandLine.hasOption('V');

        return config;
    }

    private class Config {
        private String endpoint;
        private File configLocation;
        private boolean verbose;
    }

    private void print(String message) {
        System.out.println(message);
    }
    private void printline() {
        System.out.println();
    }

    public static void main(String[] args) {
        new CommandLineTool().execute(args);
    }
}
