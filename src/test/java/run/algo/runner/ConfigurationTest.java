/*
 * Checks Configuration.loadConfig on good and bad argument lists, and checks the command line that
 * Command builds from a RunnerConfig. Both Configuration tests use the shared instance, so each
 * call overwrites fields left by the one before. The assertions read only values set by the call
 * just before them.
 */
package run.algo.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import AlgoRunData.Models.Messages.RunnerConfig;

public class ConfigurationTest {

    /**
     * A relative path, resolved against the JVM's working directory, so the tests must run from
     * the project root.
     */
    static final String EXAMPLE = "example/runner-config.json";

    @Test
    public void goodArgumentsGiveTheValuesFromTheFile() {
        Configuration config = Configuration.getInstance();
        // The options come in a different order from USAGE, since loadConfig matches them by name.
        assertTrue(config.loadConfig(new String[] { "--instance-id", "i1", "--kafka-servers", "h:1,h:2",
                "--runner-config", EXAMPLE, "--schema-registry-url", "http://r" }));
        assertEquals("h:1,h:2", config.getKafkaServers());
        assertEquals("i1", config.getInstanceId());
        assertEquals("http://r", config.getKafkaSchemaRegistryUrl());
        // Needs at least two routes in the example file, the second with a data connector named
        // files.
        assertEquals("files", config.getRunnerConfig().getPipelineRoutes().get(1).getPipelineDataSource()
                .getDataConnector().getName());
    }

    @Test
    public void badArgumentsGiveFalse() {
        Configuration config = Configuration.getInstance();
        // Fails because --instance-id is missing.
        assertFalse(config.loadConfig(new String[] { "--kafka-servers", "h:1", "--runner-config", EXAMPLE }));
        // Fails because --other is not an accepted option, even though the required ones are
        // present.
        assertFalse(config.loadConfig(new String[] { "--kafka-servers", "h:1", "--instance-id", "i1",
                "--runner-config", EXAMPLE, "--other", "x" }));
        // Fails because --instance-id is in the last slot with no value.
        assertFalse(config.loadConfig(new String[] { "--kafka-servers", "h:1", "--instance-id" }));
        // Fails because pom.xml exists but is not JSON, so Jackson throws an IOException.
        assertFalse(config.loadConfig(new String[] { "--kafka-servers", "h:1", "--instance-id", "i1",
                "--runner-config", "pom.xml" }));
    }

    @Test
    public void commandLineIsTheSplitEntrypointThenEachParamWithItsValueWhenNotEmpty() throws Exception {
        // Trimming " tr  a-z " and splitting on runs of spaces gives tr and a-z. -d adds no value
        // because its value is empty, while -x keeps 1.
        RunnerConfig runnerConfig = new ObjectMapper().readValue("{\"entrypoint\": \" tr  a-z \", \"algoParams\": ["
                + "{\"name\": \"-d\", \"value\": \"\"}, {\"name\": \"-x\", \"value\": \"1\"}]}", RunnerConfig.class);
        assertEquals(Arrays.asList("tr", "a-z", "-d", "-x", "1"), new Command(runnerConfig).getCommandLine());
    }
}
