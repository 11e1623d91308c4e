/*
 * Bean collecting everything the config submission sends: the Jenkins name, user, address, token
 * and crumb, the workspace ID and the nested webhook. ConfigTapdCommand fills it through setters,
 * reads the fields one by one for the form, and also serializes the whole object with Gson into
 * the json form field, so the SerializedName values set the JSON keys.
 */
package com.tencent.tapd.cmd.beans;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TapdPluginConfigPayload implements Serializable {

    @SerializedName("jenkinsName")
    private String jenkinsName;

    @SerializedName("jenkinsUser")
    private String jenkinsUser;

    @SerializedName("jenkinsVisitAddress")
    private String jenkinsVisitAddress;

    @SerializedName("jenkinsToken")
    private String jenkinsToken;
    @SerializedName("firstWebHook")
    private FirstWebHook firstWebHook = new FirstWebHook();

    /**
     * Serialized under Jenkins-Crumb, the same name used for the crumb form field and header; by
     * default Gson omits any null field from the JSON.
     */
    @SerializedName("Jenkins-Crumb")
    private String jenkinsCrumb;

    @SerializedName("workspaceID")
    private String workspaceID;

    public String getJenkinsName() {
        return jenkinsName;
    }

    public void setJenkinsName(final String jenkinsName) {
        this.jenkinsName = jenkinsName;
    }

    public String getJenkinsUser() {
        return jenkinsUser;
    }

    public void setJenkinsUser(final String jenkinsUser) {
        this.jenkinsUser = jenkinsUser;
    }

    public String getJenkinsVisitAddress() {
        return jenkinsVisitAddress;
    }

    public void setJenkinsVisitAddress(final String jenkinsVisitAddress) {
        this.jenkinsVisitAddress = jenkinsVisitAddress;
    }

    public String getJenkinsToken() {
        return jenkinsToken;
    }

    public void setJenkinsToken(final String jenkinsToken) {
        this.jenkinsToken = jenkinsToken;
    }

    public FirstWebHook getFirstWebHook() {
        return firstWebHook;
    }

    public void setFirstWebHook(final FirstWebHook firstWebHook) {
        this.firstWebHook = firstWebHook;
    }

    public String getJenkinsCrumb() {
        return jenkinsCrumb;
    }

    public void setJenkinsCrumb(final String jenkinsCrumb) {
        this.jenkinsCrumb = jenkinsCrumb;
    }

    public String getWorkspaceID() {
        return workspaceID;
    }

    public void setWorkspaceID(String workspaceID) {
        this.workspaceID = workspaceID;
    }
}
