/*
 * A picocli CommandLine rooted at DefaultCommand, so subcommand names are resolved from that root.
 */
package com.tencent.tapd.cmd;

import picocli.CommandLine;

public class Command extends CommandLine {
    public Command() {
        super(new DefaultCommand());
    }
}
