/*
 * Posts string parameters to a path under /api/sdk/ through the CymeTia singleton's ApiClient,
 * with the stored token attached.
 */
package com.valbebex.core.hema.protect;

import com.cymetia.CymeTia;
import com.cymetia.internal.ApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 经 CymeTia 的 ApiClient 请求平台 /api/sdk/ 下的接口。
 */
public class SdkHemaSecureBridge_NetworkHelper {

    public static void post(String path, Map<String, String> params, ApiClient.Callback callback) {
        // The params are copied into a HashMap to match ApiClient's Map<String, Object> body; the
        // path "user_info" posts to baseUrl + "/api/sdk/user_info".
        CymeTia.getInstance().getApiClient().post("/api/sdk/" + path, new HashMap<>(params), callback);
    }
}
