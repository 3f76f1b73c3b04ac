/*
 * Ways the input of a route is handed to its destination algo.
 */
package AlgoRunData.Models.Enums;

public enum InputDeliveryTypes {
    StdIn, Parameter, RepeatedParameter, DelimitedParameter, EnvironmentVariable, Http, Https
}
