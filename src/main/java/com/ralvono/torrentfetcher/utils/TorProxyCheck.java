package com.ralvono.torrentfetcher.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.Proxy;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the Tor Project's check service, through the given proxy, whether requests arrive over Tor.
 * The service URL can be changed with the system property "tor.check.url".
 */
public class TorProxyCheck {

    private Proxy proxy;
    private String checkUrl = System.getProperty("tor.check.url", "https://check.torproject.org/api/ip");

    public TorProxyCheck(Proxy proxy) {
        this.proxy = proxy;
    }

    public boolean isTorConnected() throws IOException {
        OkHttpClient client = new OkHttpClient.Builder().proxy(proxy).build();
        try (Response response = client.newCall(new Request.Builder().url(checkUrl).build()).execute()) {
            return new ObjectMapper().readTree(response.body().string()).path("IsTor").asBoolean();
        }
    }
}
