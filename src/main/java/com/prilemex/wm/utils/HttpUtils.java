/*
 * Wraps Spring's RestTemplate in a lazily created shared instance for GET and POST calls that
 * return the response body. Each call builds a fresh template with fixed timeouts, and every
 * method catches RestClientException, prints its stack trace and returns null. The String
 * overloads delegate to the generic doGetForObject and doPostForObject with String.class as the
 * response type.
 */
package com.prilemex.wm.utils;

import java.util.Map;

import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.lang.Nullable;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class HttpUtils {

    private static HttpUtils instance;


    /**
     * The instance is created on first call; the class lock and second null check keep concurrent
     * first callers from each building one.
     */
    public static HttpUtils getInstance(){
        if (instance == null){
            synchronized (HttpUtils.class){
                if (instance == null){
                    instance = new HttpUtils();
                }
            }
        }
        return instance;
    }


    private RestTemplate getRestTemplate(){
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        //设置请求超时时间
        requestFactory.setConnectTimeout(10000);
        // Values are in milliseconds: 10 seconds to connect, 20 seconds to wait for data.
        requestFactory.setReadTimeout(20000);
        RestTemplate restTemplate = new RestTemplate(requestFactory);
        return restTemplate;
    }

    //get请求--有两种形式

    public String doGet(String url){
        // Passes no URI variables, so this reaches the varargs overload with an empty array.
        return doGetForObject(url, String.class);
    }

    public String doGet(String url, Object...uriVariables){
        return doGetForObject(url,String.class,uriVariables);
    }

    public String doGet(String url, Map<String, ?> uriVariables){
        return doGetForObject(url, String.class, uriVariables);
    }

    public <T> T doGetForObject(String url, Class<T> responseType, Object...uriVariables){
        T forObject = null;
        try {
            // A null varargs array is replaced by an empty one before the call; on a client error
            // the method returns null instead of throwing.
            forObject = getRestTemplate().getForObject(url, responseType, uriVariables == null ? new Object[0] : uriVariables);
        } catch (RestClientException e) {
            e.printStackTrace();
        }
        return forObject;
    }

    public <T> T doGetForObject(String url, Class<T> responseType, Map<String, ?> uriVariables){
        T forObject = null;

        try {
            // Placeholders in the URL are filled by name from the map. Errors again yield null.
            forObject = getRestTemplate().getForObject(url, responseType, uriVariables);
        } catch (RestClientException e) {
            e.printStackTrace();
        }
        return forObject;
    }

    //post请求

    /**
     * post请求
     * @param url
     *            url地址
     * @param request
     *            不需要传递参数就填null
     */
    public String doPost(String url, @Nullable Object request){
         return doPostForObject(url, request, String.class);
    }

    public String doPost(String url, @Nullable Object request, Object...uriVariables){
         return doPostForObject(url, request, String.class, uriVariables);
    }

    public  <T> T doPostForObject(String url, @Nullable Object request, Class<T> responseType, Object...uriVariables){
         T forObject = null;
        try {
            // The request object becomes the POST body, and the URI variables fill URL
            // placeholders by position. A failure prints the stack trace and returns null.
            forObject = getRestTemplate().postForObject(url, request, responseType, uriVariables);
        } catch (RestClientException e) {
            e.printStackTrace();
        }
        return forObject;
    }


}
