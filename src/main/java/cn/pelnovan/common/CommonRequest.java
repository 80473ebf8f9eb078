/*
 * Pairs an OkHttp Request with a string-keyed map of extra values, so a download manager can
 * attach per-request data, such as the "index" or "start" and "end" read by VideoDownloader, that
 * the caller looks up before enqueuing. The static wrapRequest overloads build one with no extras,
 * one or two key-value pairs, or a whole map.
 */
package cn.pelnovan.common;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;

public class CommonRequest {

    // 原始的网络请求对象，以便其他类可以下发Request到client中下载
    private Request request;

    // 一些额外的参数都可以在这里设置
    private Map<String, Object> extraData = new HashMap<>();

    public CommonRequest(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    public static CommonRequest wrapRequest(Request request) {
        return new CommonRequest(request);
    }

    public static CommonRequest wrapRequest(Request request, Map<String, Object> extraData) {
        CommonRequest commonRequest = new CommonRequest(request);
        commonRequest.addAllExtraData(extraData);
        return commonRequest;
    }

    /**
     * Shortcut for a request carrying a single extra value.
     */
    public static CommonRequest wrapRequest(Request request, String key, Object value) {
        CommonRequest commonRequest = new CommonRequest(request);
        commonRequest.addExtraData(key, value);
        return commonRequest;
    }

    public static CommonRequest wrapRequest(Request request, String key1, Object value1, String key2, Object value2) {
        CommonRequest commonRequest = new CommonRequest(request);
        commonRequest.addExtraData(key1, value1);
        commonRequest.addExtraData(key2, value2);
        return commonRequest;
    }

    public void addExtraData(String key, Object data) {
        extraData.put(key, data);
    }

    public void addAllExtraData(Map<String, Object> data) {
        extraData.putAll(data);
    }

    /**
     * Returns null when the key was never added, so callers test the type before casting.
     */
    public Object getOneExtraData(String key) {
        return extraData.get(key);
    }
}
