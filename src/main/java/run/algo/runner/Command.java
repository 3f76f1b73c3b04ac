package run.algo.runner;

import AlgoRunData.Models.Algos.AlgoParamModel;
import AlgoRunData.Models.Messages.RunnerConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The command line that runs the algo as a local process: the entrypoint split on whitespace,
 * then each algo param's name, followed by its value when that is not empty.
 */
public class Command {

    private final List<String> commandLine = new ArrayList<String>();

    public Command(RunnerConfig runnerConfig) {
        commandLine.addAll(Arrays.asList(runnerConfig.getEntrypoint().trim().split("\\s+")));
        for (AlgoParamModel param : runnerConfig.getAlgoParams()) {
            commandLine.add(param.getName());
            if (param.getValue() != null && !param.getValue().isEmpty()) {
                commandLine.add(param.getValue());
            }
        }
    }

    public List<String> getCommandLine() {
        return commandLine;
    }
}
