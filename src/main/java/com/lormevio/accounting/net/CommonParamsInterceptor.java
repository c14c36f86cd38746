package com.lormevio.accounting.net;

import b.ae;
import b.w;

import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.util.AppUtils;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * 公共参数拦截器，为每个请求统一添加版本、渠道、用户id等公共参数
 */
public class CommonParamsInterceptor implements w {

    @Override
    public ae intercept(w.a_2 chain) throws IOException {
        return chain.a(
                chain.a().f().b("appVersion", BaseBuildInfo.VERSION_NAME)//添加App版本号
                        .b("tinker_id", BaseBuildInfo.TINKER_ID)//添加基准版本号
                        .b("patch_id", AppConfig.PATCH_ID)//添加补丁id
                        .b("flavor", URLEncoder.encode(BaseBuildInfo.FLAVOR, "utf-8"))//添加App渠道号
                        .b("releaseVersion", BaseBuildInfo.VERSION_NAME)//添加App版本号
                        .b("source", AppUtils.getSource(JZApp.getAppContext()))//添加来源
                        .b("cuserId", JZApp.getCurrentUser().getUserId()) //用户id
                        .d()
        );
    }
}
