/*
 * Talks to a Jenkins instance on localhost:8080 with basic authentication. The constructor fetches
 * a crumb from the crumb issuer and keeps it, and generateAPIToken then posts that crumb with the
 * credentials to create a named API token. Both requests share one static OkHttp client whose
 * cookie jar keeps cookies per host, so cookies set by the crumb response are sent with the token
 * request. Responses are parsed with Gson into the inner response classes without checking the
 * HTTP status.
 */
package com.tencent.tapd.utils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class JenkinsAPIUtil {
    private String username;
    private String password;
    private String crumbToken;

    private final static String CRUMB_TOKEN_URI = "http://localhost:8080/crumbIssuer/api/json";
    /**
     * %s is replaced by the username without URL encoding: user admin gives
     * .../user/admin/descriptorByName/jenkins.security.ApiTokenProperty/generateNewToken.
     */
    private final static String JENKINS_API_TOKEN_URL = "http://localhost:8080/user/%s/descriptorByName/jenkins.security.ApiTokenProperty/generateNewToken";
    /**
     * Every generateAPIToken call sends this same token name.
     */
    private final static String JENKINS_API_TOKEN_NAME = "TAPD_TOKEN";
    /**
     * Static, so it is shared by every instance; each saved response's cookies replace, not merge
     * with, the list stored for that host.
     */
    private static final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();
    private static OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .cookieJar(new CookieJar() {
                @Override
                public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
                    cookieStore.put(httpUrl.host(), list);
                }

                @Override
                public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                    List<Cookie> cookies = cookieStore.get(httpUrl.host());
                    return cookies != null ? cookies : new ArrayList<Cookie>();
                }
            })
            .build();

    /**
     * Performs a blocking request; an empty response body makes fromJson return null, and this
     * line then throws NullPointerException.
     */
    public JenkinsAPIUtil(final String username, final String password) throws IOException {
        this.username = username;
        this.password = password;
        this.crumbToken = JenkinsAPIUtil.requestForCrumbToken(username, password).crumb;
    }

    public class CrumbAPIResponse {
        @SerializedName("_class")
        public String _class;

        @SerializedName("crumb")
        public String crumb;

        @SerializedName("crumbRequestField")
        public String crumbRequestField;

    }

    /**
     * The response status is not examined; whatever body comes back is handed to Gson.
     */
    public static CrumbAPIResponse requestForCrumbToken(final String username, final String password) throws IOException {

        Request request = new Request.Builder().url(CRUMB_TOKEN_URI)
                .header("Authorization", Credentials.basic(username, password))
                .build();

        Response response = okHttpClient.newCall(request).execute();

        Gson gson = new Gson();
        String responseStr = response.body().string();
        return gson.fromJson(responseStr, CrumbAPIResponse.class);
    }

    public JenkinsAPITokenResponse generateAPIToken() throws Exception {
        RequestBody requestBody = new FormBody.Builder()
                .add("newTokenName", JENKINS_API_TOKEN_NAME)
                .build();

        Request request = new Request.Builder().url(String.format(JENKINS_API_TOKEN_URL, this.username))
                .header("Authorization", Credentials.basic(this.username, this.password))
                .header("Jenkins-Crumb", this.getCrumbToken())
                .method("POST", requestBody)
                .build();


        Response resp = okHttpClient.newCall(request).execute();
        Gson gson = new Gson();
        String respStr = resp.body().string();

        return gson.fromJson(respStr, JenkinsAPITokenResponse.class);

    }

    /**
     * Matches a JSON body shaped as {status, data: {tokenName, tokenUuid, tokenValue}};
     * ConfigTapdCommand reads only status and data.tokenValue.
     */
    public class JenkinsAPITokenResponse {
        public String status;
        public Data data;

        public class Data {
            public String tokenName;
            public String tokenUuid;
            public String tokenValue;
        }
    }


    /**
     * Returns the value cached by the constructor without another request; the IOException in the
     * signature is never thrown here.
     */
    public String getCrumbToken() throws IOException {
        return this.crumbToken;
    }

}
