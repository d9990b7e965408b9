/*
 * Sends one JSON POST with an API key header and an optional idempotency key, and folds the
 * outcome into a two-entry map under SgneapubApi's MSG_ID and MSG keys, which the callers and
 * tests read.
 */
package com.bririren.epbsgneapub.utl;

import com.bririren.epbsgneapub.SgneapubApi;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Posts JSON to the voucher platform. Whenever the server answers, MSG_ID is RETURN_OK and MSG holds
 * the response body, whatever its status; a transport failure gives RETURN_ERROR and the exception's text.
 */
public class HttpClientApache {
    private static final String KEY_HEADER = "X-Api-Key";
    private static final String IDEMPOTENCY_KEY_HEADER = "Idempotency-Key";
    public static final String RETURN_ERROR = "HttpError";
    private static final int TIMEOUT_MILLIS = 30000;
    
    public static Map<String,String> sendHttpsPost(String url,String appKey,String idempotencyKey,String body){
        Map<String,String> returnMap = new HashMap<>();
        HttpPost post = new HttpPost(url);
        // Both timeouts are 30 s; a connect or read timeout is an IOException, so it ends as
        // RETURN_ERROR like any other transport failure.
        post.setConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MILLIS).setSocketTimeout(TIMEOUT_MILLIS).build());
        post.setHeader(KEY_HEADER, appKey);
        // A null key sends no header at all; the local voucher server replays an earlier answer
        // only for requests that carry one.
        if(idempotencyKey != null){
            post.setHeader(IDEMPOTENCY_KEY_HEADER, idempotencyKey);
        }
        post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        try(CloseableHttpClient client = HttpClients.createDefault();
            CloseableHttpResponse response = client.execute(post)){
            // MSG_ID is set before the body is read, so an IOException while reading replaces it
            // with RETURN_ERROR in the catch.
            returnMap.put(SgneapubApi.MSG_ID, SgneapubApi.RETURN_OK);
            returnMap.put(SgneapubApi.MSG, EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
        }catch(IOException ex){
            returnMap.put(SgneapubApi.MSG_ID, RETURN_ERROR);
            returnMap.put(SgneapubApi.MSG, ex.toString());
        }
        return returnMap;
    }
}
