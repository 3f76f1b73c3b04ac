/*
 * Holds the delivery type of a route's input. For Http deliveries it also holds the port, path and
 * verb of the request.
 */
package AlgoRunData.Models.Pipelines;

import AlgoRunData.Models.Enums.InputDeliveryTypes;

public class AlgoInputModel {

    private InputDeliveryTypes inputDeliveryType;
    /**
     * Stays 0 when the JSON omits it, since an int cannot be null.
     */
    private int httpPort;
    private String httpPath;
    private String httpVerb;

    public InputDeliveryTypes getInputDeliveryType() {
        return inputDeliveryType;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public String getHttpPath() {
        return httpPath;
    }

    public String getHttpVerb() {
        return httpVerb;
    }
}
