/*
 * Describes one pipeline route. The source depends on routeType: an algo by owner and URL name, a
 * data source, or an endpoint output name. The destination is an algo by owner, URL name and
 * index, with the way its input is delivered. In the JSON that MainTest writes, only the source
 * fields for the route's type are given, so the others stay null.
 */
package AlgoRunData.Models.Pipelines;

import AlgoRunData.Models.Enums.RouteTypes;

public class PipelineRouteModel {

    private RouteTypes routeType;
    private String sourceAlgoOwnerName;
    private String sourceAlgoUrlName;
    private PipelineDataSourceModel pipelineDataSource;
    private String pipelineEndpointSourceOutputName;
    private String destAlgoOwnerName;
    private String destAlgoUrlName;
    /**
     * MainTest expects it back as the output's algoIndex; it stays 0 when absent.
     */
    private int destAlgoIndex;
    private AlgoInputModel destAlgoInput;

    public RouteTypes getRouteType() {
        return routeType;
    }

    public String getSourceAlgoOwnerName() {
        return sourceAlgoOwnerName;
    }

    public String getSourceAlgoUrlName() {
        return sourceAlgoUrlName;
    }

    public PipelineDataSourceModel getPipelineDataSource() {
        return pipelineDataSource;
    }

    public String getPipelineEndpointSourceOutputName() {
        return pipelineEndpointSourceOutputName;
    }

    public String getDestAlgoOwnerName() {
        return destAlgoOwnerName;
    }

    public String getDestAlgoUrlName() {
        return destAlgoUrlName;
    }

    public int getDestAlgoIndex() {
        return destAlgoIndex;
    }

    public AlgoInputModel getDestAlgoInput() {
        return destAlgoInput;
    }
}
