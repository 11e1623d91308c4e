/*
 * Implements hash-jenkins-password, which takes the password as a positional argument and prints
 * its bcrypt hash.
 */
package com.tencent.tapd.cmd;

import java.util.concurrent.Callable;

import org.mindrot.jbcrypt.BCrypt;

import picocli.CommandLine;

@CommandLine.Command(name = "hash-jenkins-password")
public class JenkinsPasswordHasherCommand implements Callable<Integer> {

    @CommandLine.Parameters(paramLabel = "<password>",
            description = "jenkins password")
    private String password;



    @Override
    public Integer call() {
        // gensalt creates a fresh random salt on each run, so the same password yields a different
        // hash every time.
        String hashed = BCrypt.hashpw(this.password, BCrypt.gensalt());
        System.out.println(hashed);
        return null;
    }
}
