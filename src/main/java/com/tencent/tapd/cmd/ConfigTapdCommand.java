/*
 * Implements the config-tapd subcommand, which registers a webhook configuration with a Jenkins
 * plugin endpoint. call reads six environment variables through initVar and stops if any of the
 * four it checks is missing. It then uses JenkinsAPIUtil to fetch a crumb (in its constructor) and
 * to create a new API token. Those values and the environment fill the shared
 * tapdPluginConfigPayload field, which triggerTapdInitAPI posts as a form to jenkinsHost, so the
 * payload must be fully populated before that call. Missing variables or a rejected submission
 * return 0 and success returns 1, while other errors propagate as exceptions.
 */
package com.tencent.tapd.cmd;

import com.google.gson.Gson;
import com.tencent.tapd.cmd.beans.FirstWebHook;
import com.tencent.tapd.cmd.beans.TapdPluginConfigPayload;
import com.tencent.tapd.utils.JenkinsAPIUtil;

import java.io.IOException;
import java.util.concurrent.Callable;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import picocli.CommandLine;

@picocli.CommandLine.Command(name = "config-tapd")
public class ConfigTapdCommand implements Callable<Integer> {
    /**
     * picocli rejects the invocation before call runs if any required option is absent; the
     * username is both the basic-auth user and a path segment in the token URL.
     */
    @CommandLine.Option(names = "--username", required = true, description = "username of jenkins")
    private String jenkinsUserName;

    @CommandLine.Option(names = "--jenkinsHost", required = true, description = "host of jenkins")
    private String jenkinsHost;

    @CommandLine.Option(names = "--password", required = true, description = "password of jenkins")
    private String jenkinsPassword;

    /**
     * picocli sets this before call runs, so initVar can already use it to echo the environment it
     * read.
     */
    @CommandLine.Option(names = "--debug", required = false, description = "debug log")
    private boolean debug;


    //Config Payload
    private TapdPluginConfigPayload tapdPluginConfigPayload = new TapdPluginConfigPayload();


    // env variable
    String host;
    /**
     * These fields and host above are set from environment variables by initVar, and an unset
     * variable leaves null; jenkinsAPIToken is filled later from the token API.
     */
    String jenkinsPort;
    String tapdSecretToken;
    String tapdWebHookUrl;
    String tapdWorkspaceID;
    String jenkinsAPIToken;
    String jenkinsName;

    /**
     * picocli instantiates the command through this no-argument constructor, which does no work.
     */
    public ConfigTapdCommand() throws Exception {
    }

    @Override
    public Integer call() throws Exception {

        this.initVar();
        if (this.tapdSecretToken == null || this.tapdWebHookUrl == null || this.tapdWorkspaceID == null
                || this.jenkinsName == null) {
            System.out.println("Tapd Config failed: TAPD_SECRET_TOKEN, TAPD_WEB_HOOK_URL, TAPD_WORKSPACE_ID and JENKINS_NAME must be set");
            // Missing configuration returns the same 0 as a rejected submission, so only the
            // printed message tells them apart.
            return 0;
        }

        // Construction already performs the crumb request with basic auth, so network problems
        // surface here as an IOException.
        JenkinsAPIUtil jenkinsAPIUtil = new JenkinsAPIUtil(jenkinsUserName, jenkinsPassword);
        // Throws unless the token endpoint reports status ok; the token is later sent both as a
        // form field and as the basic-auth password of the submission.
        this.jenkinsAPIToken = generateJenkinsAPIToken(jenkinsAPIUtil);

        FirstWebHook firstWebHook = new FirstWebHook();

        firstWebHook.setSecretToken(this.tapdSecretToken);
        firstWebHook.setUrl(this.tapdWebHookUrl);

        tapdPluginConfigPayload.setFirstWebHook(firstWebHook);
        // Reuses the crumb fetched in the constructor; no second crumb request is made.
        tapdPluginConfigPayload.setJenkinsCrumb(jenkinsAPIUtil.getCrumbToken());
        tapdPluginConfigPayload.setJenkinsUser(this.jenkinsUserName);
        tapdPluginConfigPayload.setJenkinsVisitAddress("http://" + this.host + ":" + this.jenkinsPort);
        tapdPluginConfigPayload.setJenkinsName(this.jenkinsName);
        tapdPluginConfigPayload.setJenkinsToken(this.jenkinsAPIToken);
        tapdPluginConfigPayload.setWorkspaceID(this.tapdWorkspaceID);


        if (this.triggerTapdInitAPI()) {
            System.out.println("Tapd Config Success");
            return 1;
        }
        System.out.println("Tapd Config failed");
        return 0;
    }


    /**
     * Reads all six variables each time, overwriting earlier values; with --debug it echoes each
     * one.
     */
    private void initVar() {
        this.host = System.getenv("HOST");
        this.jenkinsPort = System.getenv("JENKINS_PORT");
        this.tapdSecretToken = System.getenv("TAPD_SECRET_TOKEN");
        this.tapdWebHookUrl = System.getenv("TAPD_WEB_HOOK_URL");
        this.tapdWorkspaceID = System.getenv("TAPD_WORKSPACE_ID");
        this.jenkinsName = System.getenv("JENKINS_NAME");
        if (this.debug) {
            System.out.println("HOST: " + this.host);
            System.out.println("JENKINS_PORT: " + this.jenkinsPort);
            // the secret itself is never printed, only whether it is set
            System.out.println("TAPD_SECRET_TOKEN: " + (this.tapdSecretToken == null ? "null" : "******"));
            System.out.println("TAPD_WEB_HOOK_URL: " + this.tapdWebHookUrl);
            System.out.println("TAPD_WORKSPACE_ID: " + this.tapdWorkspaceID);
            System.out.println("JENKINS_NAME: " + this.jenkinsName);
        }
    }

    /**
     * Only the literal status ok passes; a null status would throw NullPointerException instead of
     * the descriptive exception, and data is dereferenced only after the check.
     */
    private String generateJenkinsAPIToken(final JenkinsAPIUtil jenkinsAPIUtil) throws Exception {
        JenkinsAPIUtil.JenkinsAPITokenResponse jenkinsAPITokenResponse = jenkinsAPIUtil.generateAPIToken();
        if (!jenkinsAPITokenResponse.status.equals("ok")) {
            throw new Exception("API token generate failed: " + jenkinsAPITokenResponse.status);
        }
        return jenkinsAPITokenResponse.data.tokenValue;
    }

    /**
     * Sends each payload field as a form parameter prefixed with _., the whole payload as JSON
     * under json, the crumb as both a field and a header, and a fixed Submit label; transport
     * errors propagate as IOException.
     */
    private boolean triggerTapdInitAPI() throws IOException {
        OkHttpClient httpClient = new OkHttpClient();
        Gson gson = new Gson();
        RequestBody requestBody = new FormBody.Builder()
                .add("_.jenkinsName", this.tapdPluginConfigPayload.getJenkinsName())
                .add("_.jenkinsUser", this.tapdPluginConfigPayload.getJenkinsUser())
                .add("_.jenkinsVisitAddress", this.tapdPluginConfigPayload.getJenkinsVisitAddress())
                .add("_.jenkinsToken", this.tapdPluginConfigPayload.getJenkinsToken())
                .add("_.workspaceID", this.tapdPluginConfigPayload.getWorkspaceID())
                .add("_.url", this.tapdPluginConfigPayload.getFirstWebHook().getUrl())
                .add("_.secretToken", this.tapdPluginConfigPayload.getFirstWebHook().getSecretToken())
                .add("Jenkins-Crumb", this.tapdPluginConfigPayload.getJenkinsCrumb())
                .add("json", gson.toJson(this.tapdPluginConfigPayload))
                .add("Submit", "保存").build();
        Request request = new Request.Builder()
                .url(this.jenkinsHost + "/tapd_webhook/configSubmit")
                .header("Jenkins-Crumb", this.tapdPluginConfigPayload.getJenkinsCrumb())
                .header("Authorization", Credentials.basic(this.jenkinsUserName, this.tapdPluginConfigPayload.getJenkinsToken()))
                .header("Content-Type" , "application/x-www-form-urlencoded")
                .post(requestBody)
                .build();
        Response response = httpClient.newCall(request).execute();
        // string() reads the whole body and closes it, so the body is read once and reused for
        // both the check and the printout.
        String respStr = response.body().string();
        // The failure text in the body counts as failure even with a 2xx status; otherwise any
        // status outside 200–299 fails.
        if (respStr.contains("保存失败") || !response.isSuccessful()) {
            System.out.println("Plugin Response Code: " + response.code());
            System.out.println(respStr);
            return false;
        }
        return true;
    }

}
