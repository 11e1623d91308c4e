/*
 * Holds the webhook URL and secret token nested under firstWebHook in the plugin payload; the
 * SerializedName values equal the field names, so Gson writes exactly these keys.
 */
package com.tencent.tapd.cmd.beans;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FirstWebHook implements Serializable {
    @SerializedName("url")
    private String url;

    @SerializedName("secretToken")
    private String secretToken;

    public String getSecretToken() {
        return secretToken;
    }

    public void setSecretToken(final String secretToken) {
        this.secretToken = secretToken;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }
}
