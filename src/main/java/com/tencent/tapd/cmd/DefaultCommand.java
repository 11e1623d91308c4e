/*
 * Root picocli command named tool that only groups the two subcommands; help or --help prints
 * usage, and running it alone does nothing and exits with code 0.
 */
package com.tencent.tapd.cmd;

import java.util.concurrent.Callable;

import picocli.CommandLine;

@picocli.CommandLine.Command(name = "tool", subcommands = {JenkinsPasswordHasherCommand.class, ConfigTapdCommand.class})
public class DefaultCommand implements Callable<Integer> {


    @CommandLine.Option(names = { "help", "--help"}, usageHelp = true)
    private boolean helpOption = false;
    @Override
    public Integer call() throws Exception {

        return null;
    }
}
