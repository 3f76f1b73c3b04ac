/*
 * Runs an end-to-end test. It starts a local HTTP server and a shell-script algo, writes a runner
 * config with seven routes, sends one message to each source topic, runs Main, then reads the
 * output topic. Six routes target the algo named Algo and one targets Other, so exactly six
 * outputs are expected. Of those six, three run the script (by stdin, parameter and environment
 * variable), one is answered by the HTTP server, and two fail over HTTP.
 */
package run.algo.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import com.sun.net.httpserver.HttpServer;

/** Runs Main against the broker on localhost:9092 (stubs/kafka/start) with every kind of route. */
public class MainTest {

    /**
     * Builds one route as JSON with a leading comma and single quotes. source holds the route type
     * and source fields, and input holds the delivery type and any HTTP fields. For example,
     * route("'routeType': 'Algo'", "Algo", 1, "'StdIn'") gives , {'routeType': 'Algo',
     * 'destAlgoOwnerName': 'Me', 'destAlgoUrlName': 'Algo', 'destAlgoIndex': 1, 'destAlgoInput':
     * {'inputDeliveryType': 'StdIn'}}.
     */
    static String route(String source, String algo, int index, String input) {
        return String.format(", {%s, 'destAlgoOwnerName': 'Me', 'destAlgoUrlName': '%s', 'destAlgoIndex': %d,"
                + " 'destAlgoInput': {'inputDeliveryType': %s}}", source, algo, index, input);
    }

    /**
     * Leaves room for Main's run plus the read loop, which can last up to 90 seconds.
     */
    @Test(timeout = 150_000)
    public void eachRouteToThisAlgoComesBackComputedOnTheOutputTopic() throws Exception {
        // The algo's HTTP server answers with the body in upper case, with status 500 on /fail.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The context "/" matches every path, so both /upper and /fail reach this handler.
        server.createContext("/", exchange -> {
            // The \A delimiter makes next() return the whole request body as one token.
            byte[] answer = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next().toUpperCase()
                    .getBytes("UTF-8");
            // A positive length sets a fixed Content-Length that matches the bytes written next.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // Prefix of an Http destAlgoInput, which each route ends with its path; the port is the
        // one the OS gave the server.
        String http = "'Http', 'httpVerb': 'POST', 'httpPort': " + server.getAddress().getPort() + ", 'httpPath': ";
        // With a param the algo writes the message in upper case to stdout and stderr; alone, as
        // Main starts an Http algo's server, it stays up as a server does.
        File algo = File.createTempFile("algo", ".sh");
        // $# counts the script's arguments, so the --run param from algoParams makes it take the
        // second branch.
        Files.write(algo.toPath(), "[ $# = 0 ] && exec sleep 120\ntr a-z A-Z | tee /dev/stderr\n".getBytes());
        File config = File.createTempFile("runner-config", ".json");
        // Single quotes are turned into double quotes at the end, and substring(1) drops the first
        // route's leading comma. The entrypoint "sh <temp path>" is split on whitespace by
        // Command.
        Files.write(config.toPath(), ("{'algoOwnerUserName': 'Me', 'algoUrlName': 'Algo', 'endpointOwnerUserName': 'Me',"
                + " 'endpointUrlName': 'Ep', 'entrypoint': 'sh " + algo + "', 'algoParams': [{'name': '--run', 'value': ''}],"
                + " 'pipelineRoutes': [" + (route("'routeType': 'Algo', 'sourceAlgoOwnerName': 'U2', 'sourceAlgoUrlName': 'A2'", "Algo", 1, "'StdIn'")
                + route("'routeType': 'DataSource', 'pipelineDataSource': {'dataConnector': {'name': 'Conn'}}", "Algo", 2,
                        "'Parameter'")
                + route("'routeType': 'EndpointSource', 'pipelineEndpointSourceOutputName': 'Out'", "Algo", 3,
                        "'EnvironmentVariable'")
                + route("'routeType': 'Algo', 'sourceAlgoOwnerName': 'u2', 'sourceAlgoUrlName': 'skip'", "Other", 4, "'StdIn'")
                + route("'routeType': 'Algo', 'sourceAlgoOwnerName': 'u2', 'sourceAlgoUrlName': 'web'", "Algo", 5,
                        http + "'/upper'")
                + route("'routeType': 'Algo', 'sourceAlgoOwnerName': 'u2', 'sourceAlgoUrlName': 'webfail'", "Algo", 6,
                        http + "'/fail'")
                + route("'routeType': 'Algo', 'sourceAlgoOwnerName': 'u2', 'sourceAlgoUrlName': 'delete'", "Algo", 7,
                        http.replace("POST", "DELETE") + "'/upper'")).substring(1)
                + "]}").replace('\'', '"').getBytes());

        // Each input topic gets one message, keyed by this run and the route.
        String run = UUID.randomUUID().toString();
        // Topic suffixes in route order, so names[i] pairs with destAlgoIndex i + 1. Each is the
        // route's source in lower case, as the test expects Main to name its topics.
        String[] names = { "algo.u2.a2", "connector.conn", "output.out", "algo.u2.skip", "algo.u2.web", "algo.u2.webfail", "algo.u2.delete" };
        // The topic Main is expected to write to: endpoint me.ep, then algo me.algo, in lower
        // case.
        String outputTopic = "algorun.me.ep.algo.me.algo";
        Properties props = new Properties();
        props.put("bootstrap.servers", "localhost:9092");
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(props, new StringSerializer(),
                new StringSerializer())) {
            for (String name : names) {
                // Keying by run + name lets the read loop drop records from earlier runs and tell
                // the routes apart.
                producer.send(new ProducerRecord<>("algorun.me.ep." + name, run + name, "hello " + name));
            }
            // Creates the output topic, so that it can be read before Main first writes to it.
            producer.partitionsFor(outputTopic);
        }

        // The test continues only once main returns; the messages were sent before, so they wait
        // in their topics.
        Main.main(new String[] { "--kafka-servers", "localhost:9092", "--instance-id", "test", "--runner-config",
                config.getPath() });

        Map<String, JsonNode> outputs = new HashMap<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(),
                new StringDeserializer())) {
            // Reads partition 0 from its start, assigned directly so that no consumer group is
            // needed.
            TopicPartition partition = new TopicPartition(outputTopic, 0);
            consumer.assign(Collections.singletonList(partition));
            consumer.seekToBeginning(Collections.singletonList(partition));
            // Once six outputs are in, a little longer for one that should not come.
            for (long end = System.currentTimeMillis() + 90_000; System.currentTimeMillis() < end;) {
                // Each poll waits up to one second, so the deadline is checked at least about once
                // a second.
                for (ConsumerRecord<String, String> record : consumer.poll(1000)) {
                    // Skips records with no key or from other runs. The rest are stored by route
                    // name, so a repeated output overwrites the earlier one.
                    if (record.key() != null && record.key().startsWith(run)) {
                        outputs.put(record.key().substring(run.length()), new ObjectMapper().readTree(record.value()));
                    }
                }
                // Once six outputs are in, the deadline drops to at most 3 seconds from now. With
                // 80 s left, it becomes 3 s, which gives a seventh, unexpected output time to
                // arrive and fail the size check.
                end = outputs.size() < 6 ? end : Math.min(end, System.currentTimeMillis() + 3000);
            }
        }
        server.stop(0);

        // The message lists the route names that arrived, showing which one is missing or extra.
        assertEquals(outputs.keySet().toString(), 6, outputs.size());
        // These are the routes that succeed: indexes 0, 1 and 2 through the script and index 4
        // through the HTTP server.
        for (int i : new int[] { 0, 1, 2, 4 }) {
            JsonNode output = outputs.get(names[i]);
            assertEquals("Algo", output.get("algoUrlName").asText());
            // Holds because route() was called with indexes 1, 2, 3 and 5 for these.
            assertEquals(i + 1, output.get("algoIndex").asInt());
            assertEquals("HELLO " + names[i].toUpperCase(), output.get("log").asText());
            // The script's tee copies its output to stderr, so error equals log for the script
            // routes, while the HTTP route has a JSON null error.
            assertEquals(i == 4 ? NullNode.getInstance() : output.get("log"), output.get("error"));
        }
        // A failed run, by status or by a verb that is not handled, comes back with the error alone.
        assertEquals("org.apache.http.client.ClientProtocolException: Unexpected response status: 500",
                outputs.get(names[5]).get("error").asText());
        // The exception text comes from Apache HttpClient's ClientProtocolException.
        assertEquals("org.apache.http.client.ClientProtocolException: Unsupported HTTP verb: DELETE",
                outputs.get(names[6]).get("error").asText());
        // Both failed HTTP routes carry a JSON null log.
        assertTrue(outputs.get(names[5]).get("log").isNull() && outputs.get(names[6]).get("log").isNull());
    }
}
