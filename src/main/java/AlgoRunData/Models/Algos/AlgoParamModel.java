/*
 * Holds one algo parameter's name and value, which Command adds to the command line.
 */
package AlgoRunData.Models.Algos;

public class AlgoParamModel {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
