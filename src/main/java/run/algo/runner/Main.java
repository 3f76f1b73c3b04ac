/*
 * Runs one algo as a Kafka Streams application. main loads the configuration, builds a topology
 * from the pipeline routes that target this algo, and starts it with a shutdown hook that closes
 * it. Each matching route reads an input topic named after the route type. Every message on it is
 * handed to the algo either as a child process or as an HTTP request to a local server, and the
 * result goes to the algo's output topic as an AlgoOutput string. The static runnerConfig must be
 * set before buildInputRouteStream runs, because the topology and both run methods read it.
 */
package run.algo.runner;

import AlgoRunData.Models.Algos.AlgoParamModel;
import AlgoRunData.Models.Enums.InputDeliveryTypes;
import AlgoRunData.Models.Messages.RunnerConfig;
import AlgoRunData.Models.Pipelines.PipelineRouteModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.Consumed;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.Produced;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.stream.slf4j.Slf4jStream;

import run.algo.avro.AlgoOutput;

public class Main {

    final static Logger logger = LoggerFactory.getLogger(Main.class.getName());

    static Configuration config = null;
    /**
     * Set in main from the loaded configuration, then read by the stream builder and by every
     * message handler; it stays null until main sets it.
     */
    private static RunnerConfig runnerConfig;

    private static List<KafkaStreams> allStreams = new ArrayList<KafkaStreams>();
    /**
     * Set to true once the server command has launched, so later HTTP or HTTPS routes in the same
     * build do not start it again.
     */
    private static Boolean isServerStarted = false;
    // One HTTP client, and so one connection pool, serves every message.
    private static final CloseableHttpClient httpclient = HttpClients.createDefault();

    public static void main(String[] args)
            throws Exception {

        // Read the configuration values
        config = Configuration.getInstance();
        // If loading fails, no stream is built and main simply returns.
        Boolean parseOk = config.loadConfig(args);
        if (parseOk) {

            runnerConfig = config.getRunnerConfig();

            // The host name becomes the Kafka client id; if it cannot be resolved, a random UUID
            // is used so the client still has an id.
            String clientId = "";
            try {
                clientId = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException ex) {
                clientId = UUID.randomUUID().toString();
            }

            String bootstrapServers = config.getKafkaServers();
            String schemaRegistryUrl = config.getKafkaSchemaRegistryUrl();

            // The state directory is per instance, e.g. instance id abc gives
            // /tmp/kafka-streams/abc, so instances on one host keep separate local state.
            KafkaStreams streams = buildInputRouteStream(clientId, bootstrapServers, schemaRegistryUrl,
                    String.format("/tmp/kafka-streams/%s", config.getInstanceId()));
            // cleanUp wipes this instance's local state directory, and Kafka Streams allows that
            // only before start, so these two calls must stay in this order.
            streams.cleanUp();
            streams.start();
            // Closing on JVM exit stops the stream threads in an orderly way.
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                @Override
                public void run() {
                    streams.close();
                }
            }));
        }
    }

    static KafkaStreams buildInputRouteStream(final String clientId, final String bootstrapServers, final String schemaRegistryUrl,
            final String stateDir) {

        final Properties streamsConfiguration = new Properties();
        // Properties
        streamsConfiguration.put(StreamsConfig.APPLICATION_ID_CONFIG, "run.algo");
        streamsConfiguration.put(StreamsConfig.CLIENT_ID_CONFIG, clientId);
        streamsConfiguration.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        streamsConfiguration.put(StreamsConfig.STATE_DIR_CONFIG, stateDir);
        // With no committed offset, consumption begins at the oldest retained message, not only at
        // new ones.
        streamsConfiguration.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        // Offsets are committed every 10 * 1000 = 10000 ms, so after a crash the messages since
        // the last commit can be run again.
        streamsConfiguration.put(StreamsConfig.COMMIT_INTERVAL_MS_CONFIG, 10 * 1000);

        // Serdes
        final Serde<String> stringSerde = Serdes.String();

        // Route processing stream
        final StreamsBuilder builder = new StreamsBuilder();

        for (PipelineRouteModel route : runnerConfig.getPipelineRoutes()) {

            // Only routes whose destination owner and URL name both match this algo get a stream;
            // all other routes are skipped.
            if (route.getDestAlgoOwnerName().equals(runnerConfig.getAlgoOwnerUserName())
                    && route.getDestAlgoUrlName().equals(runnerConfig.getAlgoUrlName())) {

                String inputTopic = "";
                // Example: an Algo route from owner u2, algo sum, on endpoint ep owned by u1 reads
                // algorun.u1.ep.algo.u2.sum after lowercasing.
                switch (route.getRouteType()) {
                    case Algo:
                        inputTopic = String.format("algorun.%s.%s.algo.%s.%s", runnerConfig.getEndpointOwnerUserName(),
                                runnerConfig.getEndpointUrlName(), route.getSourceAlgoOwnerName(),
                                route.getSourceAlgoUrlName());
                        break;
                    case DataSource:
                        inputTopic = String.format("algorun.%s.%s.connector.%s",
                                runnerConfig.getEndpointOwnerUserName(), runnerConfig.getEndpointUrlName(),
                                route.getPipelineDataSource().getDataConnector().getName());
                        break;
                    case EndpointSource:
                        inputTopic = String.format("algorun.%s.%s.output.%s", runnerConfig.getEndpointOwnerUserName(),
                                runnerConfig.getEndpointUrlName(), route.getPipelineEndpointSourceOutputName());
                        break;
                    default:
                        break;
                }

                // The topic name is lowercased, so configured names in mixed case still map to the
                // lowercase topics.
                KStream<String, String> runMessages = builder.stream(inputTopic.toLowerCase(),
                        Consumed.with(stringSerde, stringSerde));

                // map keeps each message key and replaces the value with the algo's result.
                KStream<String, String> outputStream = runMessages.map((key, value) -> {

                    // If the run throws, the error is logged and put in this otherwise empty output,
                    // which is still sent downstream; an unhandled delivery type leaves it empty.
                    AlgoOutput output = new AlgoOutput();
                    // These five delivery types start a new child process for each message; Http
                    // and Https instead call the already running server.
                    switch (route.getDestAlgoInput().getInputDeliveryType()) {
                        case StdIn:
                        case Parameter:
                        case RepeatedParameter:
                        case DelimitedParameter:
                        case EnvironmentVariable:

                            try {
                                output = runExec(route, value);
                            } catch (TimeoutException e1) {
                                logger.error(e1.getMessage());
                                output.setError(e1.toString());
                            } catch (InterruptedException e1) {
                                logger.error(e1.getMessage());
                                output.setError(e1.toString());
                                // Restores the interrupt flag that was cleared when the exception
                                // was thrown, so the stream thread can still see it.
                                Thread.currentThread().interrupt();
                            } catch (IOException e1) {
                                logger.error(e1.getMessage());
                                output.setError(e1.toString());
                            }

                            break;

                        case Http:
                        case Https:

                            try {
                                output = runHttp(route, value);
                            } catch (URISyntaxException e1) {
                                logger.error(e1.getMessage());
                                output.setError(e1.toString());
                            } catch (IOException e1) {
                                logger.error(e1.getMessage());
                                output.setError(e1.toString());
                            }

                            break;

                        default:
                            break;
            
                    }

                    // The Avro record's toString gives its JSON text, and that text is the value
                    // written to the output topic.
                    return new KeyValue<>(key, output.toString());
                });

                // The server command starts while the topology is being built, before any message
                // arrives, and at most once even when several routes use HTTP.
                if ((route.getDestAlgoInput().getInputDeliveryType() == InputDeliveryTypes.Http
                        || route.getDestAlgoInput().getInputDeliveryType() == InputDeliveryTypes.Https)
                        && !isServerStarted) {

                    try {

                        // The entrypoint is split on runs of whitespace, e.g. "python  server.py
                        // --port 8080" becomes four arguments; quoting is not honoured.
                        String[] cmdSplit = runnerConfig.getEntrypoint().trim().split("\\s+");
                        // start does not wait for the process, so the server keeps running in the
                        // background with both of its streams logged at info level.
                        new ProcessExecutor().command(cmdSplit).redirectOutput(Slf4jStream.of(logger).asInfo())
                                .redirectError(Slf4jStream.of(logger).asInfo()).start();
                        isServerStarted = true;

                    } catch (IOException e) {
                        logger.error(e.getMessage());
                        // Without its server the algo can run no message, so the start fails.
                        throw new UncheckedIOException(e);
                    }
                }

                // send the output to the algo output topic, lowercased like the input topics
                String outputTopic = String.format("algorun.%s.%s.algo.%s.%s",
                        runnerConfig.getEndpointOwnerUserName(), runnerConfig.getEndpointUrlName(),
                        runnerConfig.getAlgoOwnerUserName(), runnerConfig.getAlgoUrlName());
                // All routes into this algo write to one output topic named after the algo itself,
                // so downstream routes can read it as an Algo source.
                outputStream.to(outputTopic.toLowerCase(), Produced.with(stringSerde, stringSerde));
            }
        }

        // Build the stream
        return new KafkaStreams(builder.build(), streamsConfiguration);
    }

    /**
     * Runs the configured command line, writes the message to its stdin as UTF-8, and waits for it
     * to exit. The captured stdout becomes the log and the captured stderr becomes the error.
     */
    private static AlgoOutput runExec(PipelineRouteModel route, String value)
            throws InterruptedException, TimeoutException, IOException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));

        Command cmd = new Command(runnerConfig);

        // execute blocks until the process exits. Both streams are buffered in full in memory, and
        // readOutput(false) is used because the output already goes to out.
        new ProcessExecutor().command(cmd.getCommandLine())
                .redirectInput(in).redirectError(err)
                .redirectOutput(out).readOutput(false).execute();

        AlgoOutput output = new AlgoOutput();
        output.setAlgoUrlName(runnerConfig.getAlgoUrlName());
        output.setAlgoIndex(route.getDestAlgoIndex());
        // stderr is always copied into the error, even when it is empty.
        output.setError(new String(err.toByteArray(), StandardCharsets.UTF_8));
        output.setLog(new String(out.toByteArray(), StandardCharsets.UTF_8));

        return output;

    }

    /**
     * Calls the algo's HTTP server on localhost using the route's port, path and verb, with the
     * message as the body of a POST, PUT or PATCH, and stores a 2xx body as the log.
     */
    private static AlgoOutput runHttp(PipelineRouteModel route, String value)
            throws URISyntaxException, IOException {

        AlgoOutput output = new AlgoOutput();
        output.setAlgoUrlName(runnerConfig.getAlgoUrlName());
        output.setAlgoIndex(route.getDestAlgoIndex());

        URIBuilder builder = new URIBuilder();
        builder.setScheme(route.getDestAlgoInput().getInputDeliveryType().toString()).setHost("localhost")
                .setPort(route.getDestAlgoInput().getHttpPort()).setPath(route.getDestAlgoInput().getHttpPath());

        // Each algo parameter becomes a query parameter; setParameter replaces an earlier one with
        // the same name, so a duplicate name keeps its last value.
        for (AlgoParamModel param : runnerConfig.getAlgoParams()) {
            builder.setParameter(param.getName(), param.getValue());
        }

        CloseableHttpResponse response = null;

        // The verb is matched exactly, so only the uppercase names are recognised; any other verb
        // throws a ClientProtocolException, which the caller handles as a failed run.
        switch (route.getDestAlgoInput().getHttpVerb()) {
            case "GET":

                // A GET sends no body, so the message itself does not reach the algo on this path.
                HttpGet httpGet = new HttpGet(builder.build());
                response = httpclient.execute(httpGet);

                break;

            case "POST":

                HttpPost httpPost = new HttpPost(builder.build());
                httpPost.setEntity(new StringEntity(value, StandardCharsets.UTF_8));
                response = httpclient.execute(httpPost);
                break;

            case "PUT":

                HttpPut httpPut = new HttpPut(builder.build());
                httpPut.setEntity(new StringEntity(value, StandardCharsets.UTF_8));
                response = httpclient.execute(httpPut);

                break;

            case "PATCH":

                HttpPatch httpPatch = new HttpPatch(builder.build());
                httpPatch.setEntity(new StringEntity(value, StandardCharsets.UTF_8));
                response = httpclient.execute(httpPatch);

                break;

            default:
                throw new ClientProtocolException("Unsupported HTTP verb: " + route.getDestAlgoInput().getHttpVerb());
        }

        try {

            int status = response.getStatusLine().getStatusCode();
            // Only 2xx responses are accepted. Any other status throws a ClientProtocolException,
            // which is an IOException, so the caller logs it and forwards it as the output's error.
            if (status >= 200 && status < 300) {
                HttpEntity entity = response.getEntity();
                // The body is decoded with the charset the response declares, falling back to
                // ISO-8859-1; a response with no entity leaves the log null.
                output.setLog(entity != null ? EntityUtils.toString(entity) : null);

            } else {
                throw new ClientProtocolException("Unexpected response status: " + status);
            }

        } finally {
            // Closing in finally frees the connection even when the status is rejected, so the
            // shared client's pool is not exhausted.
            response.close();
        }

        return output;
    }

}
