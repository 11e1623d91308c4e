/*
 * Plain holder for seven string settings (tapd URL and token, host, Jenkins API token and three
 * ports), exposed through getters and setters with no validation or defaults.
 */
package com.tencent.tapd.cmd.beans;

import java.io.Serializable;

public class TapdInitPayload implements Serializable {

    /**
     * Without SerializedName annotations, Gson would use these Java field names as the JSON keys.
     */
    private String tapdUrl;
    private String tapdToken;
    private String host;
    private String jenkinsAPIToken;
    /**
     * Ports are kept as strings, so nothing checks that they are numeric or in range; an unset
     * field stays null.
     */
    private String jenkinsPort;
    private String sonarPort;
    private String nexusPort;


    public String getTapdUrl() {
        return tapdUrl;
    }

    public void setTapdUrl(final String tapdUrl) {
        this.tapdUrl = tapdUrl;
    }

    public String getTapdToken() {
        return tapdToken;
    }

    public void setTapdToken(final String tapdToken) {
        this.tapdToken = tapdToken;
    }

    public String getHost() {
        return host;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public String getJenkinsPort() {
        return jenkinsPort;
    }

    public void setJenkinsPort(final String jenkinsPort) {
        this.jenkinsPort = jenkinsPort;
    }

    public String getSonarPort() {
        return sonarPort;
    }

    public void setSonarPort(final String sonarPort) {
        this.sonarPort = sonarPort;
    }

    public String getNexusPort() {
        return nexusPort;
    }

    public void setNexusPort(final String nexusPort) {
        this.nexusPort = nexusPort;
    }

    public String getJenkinsAPIToken() {
        return jenkinsAPIToken;
    }

    public void setJenkinsAPIToken(final String jenkinsAPIToken) {
        this.jenkinsAPIToken = jenkinsAPIToken;
    }
}
