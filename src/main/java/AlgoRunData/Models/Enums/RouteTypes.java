/*
 * Kinds of route source: another algo, a data connector, or an endpoint output.
 */
package AlgoRunData.Models.Enums;

public enum RouteTypes {
    Algo, DataSource, EndpointSource
}
