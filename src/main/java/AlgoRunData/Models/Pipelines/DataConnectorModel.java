/*
 * Names the data connector that a DataSource route reads from.
 */
package AlgoRunData.Models.Pipelines;

public class DataConnectorModel {

    private String name;

    public String getName() {
        return name;
    }
}
