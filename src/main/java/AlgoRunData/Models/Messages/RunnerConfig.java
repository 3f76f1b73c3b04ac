/*
 * Holds the runner config file's contents, which Jackson fills in Configuration.loadConfig. These
 * are the algo and endpoint this runner serves, the entrypoint and params that Command turns into
 * a command line, and the pipeline routes.
 */
package AlgoRunData.Models.Messages;

import AlgoRunData.Models.Algos.AlgoParamModel;
import AlgoRunData.Models.Pipelines.PipelineRouteModel;

import java.util.List;

public class RunnerConfig {

    private List<PipelineRouteModel> pipelineRoutes;
    private String algoOwnerUserName;
    private String algoUrlName;
    private String endpointOwnerUserName;
    private String endpointUrlName;
    /**
     * A whitespace-separated command that Command trims and splits, so "sh script.sh" becomes two
     * arguments.
     */
    private String entrypoint;
    private List<AlgoParamModel> algoParams;

    public List<PipelineRouteModel> getPipelineRoutes() {
        return pipelineRoutes;
    }

    public String getAlgoOwnerUserName() {
        return algoOwnerUserName;
    }

    public String getAlgoUrlName() {
        return algoUrlName;
    }

    public String getEndpointOwnerUserName() {
        return endpointOwnerUserName;
    }

    public String getEndpointUrlName() {
        return endpointUrlName;
    }

    public String getEntrypoint() {
        return entrypoint;
    }

    public List<AlgoParamModel> getAlgoParams() {
        return algoParams;
    }
}
