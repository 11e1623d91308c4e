/*
 * Entry point that passes the raw arguments to the picocli command tree and discards the exit code
 * that execute returns.
 */
package com.tencent.tapd;

import com.tencent.tapd.cmd.Command;

public class Main {

    public static void main(String[] args) {
        Command command = new Command();
        command.execute(args);
    }
}
