/*
 * Wraps the data connector of a DataSource route's source.
 */
package AlgoRunData.Models.Pipelines;

public class PipelineDataSourceModel {

    private DataConnectorModel dataConnector;

    public DataConnectorModel getDataConnector() {
        return dataConnector;
    }
}
