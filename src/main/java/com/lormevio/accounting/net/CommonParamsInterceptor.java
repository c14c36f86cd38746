/*
 * Adds one fixed set of app-wide headers to each request on the OkHttp client it is installed in.
 * The values are read again for every request, so version, patch, source and user changes apply at
 * once.
 */
package com.lormevio.accounting.net;

import okhttp3.Response;
import okhttp3.Interceptor;

import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.util.AppUtils;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * 公共参数拦截器，为每个请求统一添加版本、渠道、用户id等公共参数
 */
public class CommonParamsInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // addHeader appends, so a request that already sets one of these names, such as syncData's
        // "source", carries both values. The flavor is URL-encoded because OkHttp rejects
        // non-ASCII header values.
        return chain.proceed(
                chain.request().newBuilder().addHeader("appVersion", BaseBuildInfo.VERSION_NAME)//添加App版本号
                        .addHeader("tinker_id", BaseBuildInfo.TINKER_ID)//添加基准版本号
                        .addHeader("patch_id", AppConfig.PATCH_ID)//添加补丁id
                        .addHeader("flavor", URLEncoder.encode(BaseBuildInfo.FLAVOR, "utf-8"))//添加App渠道号
                        .addHeader("releaseVersion", BaseBuildInfo.VERSION_NAME)//添加App版本号
                        .addHeader("source", AppUtils.getSource(JZApp.getAppContext()))//添加来源
                        .addHeader("cuserId", JZApp.getCurrentUser().getUserId()) //用户id
                        .build()
        );
    }
}
