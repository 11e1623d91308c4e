/*
 * Drives Command.execute with space-split argument strings and checks three things: its exit code,
 * its printed output, and the HTTP requests it makes. A single MockWebServer, started once for the
 * class and shared by every test, stands in for Jenkins. Replies are queued in the order
 * config-tapd calls them: crumb, then API token, then config submit, because MockWebServer serves
 * its queue first in, first out. run captures stdout and stderr into the out and err fields, which
 * the assertions then read.
 */
package com.tencent.tapd.cmd;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mindrot.jbcrypt.BCrypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs each job through Command as Main does. Jenkins is a MockWebServer on localhost:8080, the
 * address JenkinsAPIUtil names; the environment settings come from the pom's Surefire config.
 */
class CommandTest {
    /**
     * Only the account and host come from the arguments; workspace ID, hook URL and secret reach
     * the submitted form from the environment.
     */
    private static final String CONFIG = "config-tapd --username deploy --password pw --jenkinsHost http://localhost:8080";
    /**
     * The token value tok later reappears as the Basic password of the submit and inside its json
     * field.
     */
    private static final String TOKEN_OK = "{\"status\":\"ok\",\"data\":{\"tokenName\":\"TAPD_TOKEN\",\"tokenUuid\":\"u\",\"tokenValue\":\"tok\"}}";
    private static MockWebServer jenkins;

    /**
     * Set by run after every call, so they hold only the most recent run's output.
     */
    private String out;
    private String err;

    @BeforeAll
    static void startJenkins() throws Exception {
        jenkins = new MockWebServer();
        // A fixed port rather than an ephemeral one, since the command is pointed at
        // localhost:8080; starting fails if that port is taken.
        jenkins.start(8080);
    }

    @AfterAll
    static void stopJenkins() throws Exception {
        jenkins.shutdown();
    }

    /**
     * Splitting on single spaces means no argument may contain a space.
     */
    private int run(final String args) {
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
        ByteArrayOutputStream errBuffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(outBuffer));
        System.setErr(new PrintStream(errBuffer));
        try {
            return new Command().execute(args.split(" "));
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
            out = outBuffer.toString();
            err = errBuffer.toString();
        }
    }

    /**
     * The crumb reply sets a session cookie that the token request is expected to send back.
     */
    private void enqueueCrumbAndToken(final String tokenReply) {
        jenkins.enqueue(new MockResponse().setBody("{\"crumb\":\"c1\",\"crumbRequestField\":\"Jenkins-Crumb\"}")
                .addHeader("Set-Cookie", "JSESSIONID=s1; Path=/"));
        jenkins.enqueue(new MockResponse().setBody(tokenReply));
    }

    /**
     * Expects every pair to contain '='; reading the body consumes it, so each request can be
     * parsed once.
     */
    private static Map<String, String> form(final RecordedRequest request) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return fields;
    }

    @Test
    void helpListsBothSubcommands() {
        assertEquals(0, run("--help"));
        assertTrue(out.contains("hash-jenkins-password"), out);
        assertTrue(out.contains("config-tapd"), out);
    }

    @Test
    void hashJenkinsPasswordPrintsSaltedBcrypt() {
        // bcrypt salts each hash, so two hashes of s3cret differ while both verify.
        assertEquals(0, run("hash-jenkins-password s3cret"));
        String first = out.trim();
        assertTrue(BCrypt.checkpw("s3cret", first), first);
        run("hash-jenkins-password s3cret");
        assertNotEquals(first, out.trim());

        // A missing password exits with 2 and prints usage naming <password>.
        assertEquals(2, run("hash-jenkins-password"));
        assertTrue(err.contains("<password>"), err);
    }

    @Test
    void configTapdPostsFormWithGeneratedToken() throws Exception {
        enqueueCrumbAndToken(TOKEN_OK);
        jenkins.enqueue(new MockResponse().setBody("<html>ok</html>"));

        // A successful configuration is expected to exit with 1 and print the success text.
        assertEquals(1, run(CONFIG));
        assertTrue(out.contains("Tapd Config Success"), out);

        // takeRequest returns requests in send order: crumb, token, submit.
        RecordedRequest crumb = jenkins.takeRequest();
        assertEquals("/crumbIssuer/api/json", crumb.getPath());
        assertEquals(Credentials.basic("deploy", "pw"), crumb.getHeader("Authorization"));
        RecordedRequest token = jenkins.takeRequest();
        assertEquals("/user/deploy/descriptorByName/jenkins.security.ApiTokenProperty/generateNewToken", token.getPath());
        assertEquals("c1", token.getHeader("Jenkins-Crumb"));
        assertTrue(token.getHeader("Cookie").contains("JSESSIONID=s1"));
        // The form body carries only the fixed token name.
        assertEquals("newTokenName=TAPD_TOKEN", token.getBody().readUtf8());
        RecordedRequest config = jenkins.takeRequest();
        assertEquals("/tapd_webhook/configSubmit", config.getPath());
        assertEquals("c1", config.getHeader("Jenkins-Crumb"));
        // The submit authenticates with the generated token tok, not the password pw.
        assertEquals(Credentials.basic("deploy", "tok"), config.getHeader("Authorization"));
        Map<String, String> fields = form(config);
        // These values come from the Surefire environment, since CONFIG does not pass them.
        assertEquals("http://jenkins.test:8080", fields.get("_.jenkinsVisitAddress"));
        assertEquals("42", fields.get("_.workspaceID"));
        assertEquals("http://tapd.test/hook", fields.get("_.url"));
        assertTrue(fields.get("json").contains("\"jenkinsToken\":\"tok\""), fields.get("json"));
        assertTrue(fields.get("json").contains("\"secretToken\":\"secret\""), fields.get("json"));
    }

    @Test
    void configTapdFailsOnSaveFailureOrBadToken() throws Exception {
        enqueueCrumbAndToken(TOKEN_OK);
        jenkins.enqueue(new MockResponse().setBody("<html>保存失败</html>"));
        // A reply page containing the failure marker gives exit 0 and is echoed to stdout.
        assertEquals(0, run(CONFIG));
        assertTrue(out.contains("Tapd Config failed"), out);
        assertTrue(out.contains("保存失败"), out);
        // Takes the three requests of this run off the server's queue.
        for (int i = 0; i < 3; i++) {
            jenkins.takeRequest();
        }

        // Counting requests checks that no submit follows a token reply whose status is not ok;
        // only crumb and token are sent.
        int before = jenkins.getRequestCount();
        enqueueCrumbAndToken("{\"status\":\"error\"}");
        run(CONFIG);
        assertTrue(err.contains("API token generate failed: error"), err);
        assertEquals(before + 2, jenkins.getRequestCount());
    }
}
