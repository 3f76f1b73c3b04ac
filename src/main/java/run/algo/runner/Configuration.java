/*
 * Parses the runner's command-line options into one process-wide instance and loads the runner
 * config JSON with Jackson. Callers get the instance from getInstance and call loadConfig with
 * main's args. They should read the getters only after it returns true. Before that, or after a
 * failed load, the fields may be null or still hold values from an earlier call.
 */
package run.algo.runner;

import AlgoRunData.Models.Messages.RunnerConfig;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The runner's settings, read once from the command line: the Kafka servers, the instance id and
 * the runner config file (JSON).
 */
public class Configuration {

    /**
     * Printed to stderr by loadConfig for an unknown option, a missing value or a missing required
     * option.
     */
    static final String USAGE = "usage: java -jar algo-runner.jar --kafka-servers HOST:PORT[,...] --instance-id ID"
            + " --runner-config FILE [--schema-registry-url URL]";
    /**
     * Only these names may appear in a name slot; any other name fails the load.
     */
    private static final List<String> OPTIONS = Arrays.asList("--kafka-servers", "--instance-id", "--runner-config",
            "--schema-registry-url");

    /**
     * Created on first use by getInstance and shared by every caller for the life of the JVM,
     * tests included.
     */
    private static Configuration instance;

    private String kafkaServers;
    private String kafkaSchemaRegistryUrl;
    private String instanceId;
    private RunnerConfig runnerConfig;

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized Configuration getInstance() {
        if (instance == null) {
            instance = new Configuration();
        }
        return instance;
    }

    /**
     * Reads the options and the runner config file; prints the usage or the error and returns
     * false when either fails.
     */
    public Boolean loadConfig(String[] args) {
        Map<String, String> options = new HashMap<String, String>();
        // Reads args as name-value pairs. For {--kafka-servers, h:1, --instance-id}, i=2 gives i +
        // 1 == 3, so the load fails. Empty args skip the loop and then fail the required-option
        // check.
        for (int i = 0; i < args.length; i += 2) {
            if (!OPTIONS.contains(args[i]) || i + 1 == args.length) {
                System.err.println(USAGE);
                return false;
            }
            // A repeated option keeps its last value, and a value that looks like an option name
            // is still taken as a value.
            options.put(args[i], args[i + 1]);
        }
        kafkaServers = options.get("--kafka-servers");
        instanceId = options.get("--instance-id");
        // Optional, so this stays null when the option is not given.
        kafkaSchemaRegistryUrl = options.get("--schema-registry-url");
        String runnerConfigFile = options.get("--runner-config");
        if (kafkaServers == null || instanceId == null || runnerConfigFile == null) {
            System.err.println(USAGE);
            return false;
        }
        try {
            // A missing file, a file that is not JSON, or a JSON key with no matching field raises
            // an IOException from Jackson.
            runnerConfig = new ObjectMapper().readValue(new File(runnerConfigFile), RunnerConfig.class);
        } catch (IOException e) {
            System.err.println(e.getMessage());
            return false;
        }
        return true;
    }

    public String getKafkaServers() {
        return kafkaServers;
    }

    public String getKafkaSchemaRegistryUrl() {
        return kafkaSchemaRegistryUrl;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public RunnerConfig getRunnerConfig() {
        return runnerConfig;
    }
}
