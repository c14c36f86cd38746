package com.lormevio.accounting.net;

import b.af;
import b.y;

import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.net.data.AuthToken;
import com.lormevio.accounting.net.data.HomeBanners;
import com.lormevio.accounting.net.data.ImageData;
import com.lormevio.accounting.net.data.MessageResponse;
import com.lormevio.accounting.net.data.OverTimeData;
import com.lormevio.accounting.net.data.PatchInfo;
import com.lormevio.accounting.net.data.SecretInfo;
import com.lormevio.accounting.net.data.ShareBooksDetail;
import com.lormevio.accounting.net.data.ShareBooksInfo;
import com.lormevio.accounting.net.data.ShareChargeMembers;
import com.lormevio.accounting.net.data.SkinConfig;
import com.lormevio.accounting.net.data.SyncResponse;
import com.lormevio.accounting.net.data.ThemeResult;
import com.lormevio.accounting.net.data.TradeStart;
import com.lormevio.accounting.net.data.UploadHeadResult;
import com.lormevio.accounting.net.data.UserTreeResponse;

import d.c.e_2;
import d.c.f_2;
import d.c.i;
import d.c.l;
import d.c.o;
import d.c.q;

import e.g_2;

import java.util.HashMap;
import java.util.Map;

/**
 * 记账项目中使用的所有网络接口都在该接口中统一定义
 */

public interface ApiService {
    String THEMES_PATH = "/user/themes.go";

    /**
     * 获取所有皮肤主题
     */
    @e_2
    @o(a = THEMES_PATH)
    d.b_2<ApiResponse<SkinConfig>> getThemes(@d.c.c_2(a = "releaseVersion") String releaseVersion);

    @f_2(a = "/app/banner_2.0.json")
    g_2<HomeBanners> getBanner(@i(a = "Cache-Control") String cacheControl);

    /**
     * 更新用户皮肤主题计数
     */
    @e_2
    @o(a = "/user/themeCount.go")
    g_2<ApiResponse> getThemeCount(@d.c.c_2(a = "cuserId") String cuserId, @d.c.c_2(a = "themeId") int themeId);

    /**
     * 获取公告
     */
    @e_2
    @o(a = "/admin/announcement.go")
    g_2<MessageResponse> getAnnouncements(@d.c.c_2(a = "aid") String cuserId, @d.c.c_2(a = "pn") int count, @i(a = "Cache-Control") String cacheControl);

    /**
     * 初始化用户数据
     */
    @e_2
    @o(a = "/user/initUserData.go")
    g_2<ApiResponse> initUserData(@d.c.c_2(a = "oldUserId") String oldUserId, @d.c.c_2(a = "cuserId") String cuserId);

    // 保存共享记账本秘钥
    @e_2
    @o(a = "/chargebook/sharebook/save_secretKey.go")
    g_2<ApiResponse<OverTimeData>> saveSecretKey(@d.c.c_2(a = "cuserId") String cuserId,
                                                 @d.c.c_2(a = "cbooksId") String cbooksId,
                                                 @d.c.c_2(a = "secretKey") String secretKey);

    @e_2
    @o(a = "/chargebook/user/send_sms.go")
    g_2<ApiResponse<ImageData>> sendSms(@d.c.c_2(a = "cmobileNo") String cmobileNo,
                                        @d.c.c_2(a = "yzmType") String yzmType,
                                        @d.c.c_2(a = "channelType") String channelType,
                                        @d.c.c_2(a = "timeStamp") Long timeStamp,
                                        @d.c.c_2(a = "signMsg") String signMsg,
                                        @d.c.c_2(a = "imgYzm") String imgYzm);


    /**
     * 获取维护信息
     */
    @e_2
    @o(a = "/maintenance/maintenanceByAndroid.go")
    g_2<ApiResponse<PatchInfo>> getMaintenance(@d.c.c_2(a = "appVersion") String baseVersion,
                                               @d.c.c_2(a = "tinker_id") String tinkerId,
                                               @d.c.c_2(a = "patch_id") String patchId,
                                               @d.c.c_2(a = "flavor") String flavor);

    @e_2
    @o(a = "/admin/productProposal.go")
    g_2<ApiResponse> submitProductProposal(@d.c.c_2(a = "cuserid") String cuserId,
                                           @d.c.c_2(a = "type") String type,
                                           @d.c.c_2(a = "ccontact") String ccontact,
                                           @d.c.c_2(a = "ccontent") String ccontent,
                                           @d.c.c_2(a = "isystem") int isystem,
                                           @d.c.c_2(a = "cmodel") String cmodel,
                                           @d.c.c_2(a = "cversion") String cversion,
                                           @d.c.c_2(a = "cphoneos") String cphoneos,
                                           @d.c.c_2(a = "ilabel") String ilabel);

    @l
    @o(a = "/sync/syncdata.go")
    d.b_2<af> syncData(@i(a = "cuserid") String userId,
                       @i(a = "imei") String syncImei,
                       @i(a = "timestamp") long syncTime,
                       @i(a = "source") String source,
                       @i(a = "iversion") long syncIversion,
                       @i(a = "md5Code") String md5Code,
                       @i(a = "sign") String sign,
                       @q y.b_2 file);

    // 上传App日志
    @l
    @o(a = "/admin/applog.go")
    d.b_2<ApiResponse> uploadAppLog(@i(a = "cmodel") String cmodel,
                                    @i(a = "cphoneos") String cphoneos,
                                    @i(a = "cdate") String cdate,
                                    @i(a = "cmemo") String cmemo,
                                    @i(a = "itype") String itype,
                                    @q y.b_2 file);

    @l
    @o(a = "/sync/syncimg.go")
    g_2<ApiResponse> syncImage(@i(a = "imageName") String imgName,
                               @i(a = "thumbName") String thumbImgName,
                               @i(a = "syncType") String syncType,
                               @i(a = "sign") String md5Sign,
                               @q y.b_2 image,
                               @q y.b_2 thumbImage);

    @e_2
    @o(a = "/chargebook/user/binding_cphone.go")
    g_2<ApiResponse> bindCellPhone(@d.c.c_2(a = "cuserId") String cuserId,
                                   @d.c.c_2(a = "cmobileNo") String cmobileNo,
                                   @d.c.c_2(a = "yzm") String yzm,
                                   @d.c.c_2(a = "cpwd") String cpwd,
                                   @d.c.c_2(a = "mobileType") String type);


    @e_2
    @o(a = "/chargebook/sharebook/add_shareBook.go")
    g_2<ApiResponse<ShareBooksInfo>> addShareBook(@d.c.c_2(a = "cuserId") String cuserId,
                                                  @d.c.c_2(a = "cbookName") String cbookName,
                                                  @d.c.c_2(a = "cbookColor") String cbookColor,
                                                  @d.c.c_2(a = "iparentType") String iparentType,
                                                  @d.c.c_2(a = "cwriteDate") String cwriteDate,
                                                  @d.c.c_2(a = "operatorType") String operatorType);

    @l
    @o(a = "/user/uploadIcon.go")
    g_2<ApiResponse<UploadHeadResult>> uploadIcon(@q y.b_2 image, @q y.b_2 thumbImage);

    @e_2
    @o(a = "/chargebook/user/mobile_register.go")
    g_2<ApiResponse<AuthToken>> mobileRegister(@d.c.d_2 HashMap<String, String> verifyCode);

    @e_2
    @o(a = "/user/login.go")
    g_2<ApiResponse<SyncResponse>> login(@d.c.d_2 Map<String, String> verifyCode);

    @e_2
    @o(a = "/admin/checkRemind.go")
    g_2<ApiResponse<ThemeResult>> checkRemind(@d.c.c_2(a = "cuserid") String cuserid
    );

    /**
     * 会员树签到
     */
    @e_2
    @o(a = "/user/userSignIn.go")
    g_2<ApiResponse<UserTreeResponse>> userSignIn(@d.c.c_2(a = "today") String today, @d.c.c_2(a = "cuserid") String cuserid);


    //移除记账本成员
    @e_2
    @o(a = "/chargebook/sharebook/remove_member.go")
    g_2<ApiResponse<ShareChargeMembers>> removeMember(@d.c.c_2(a = "cmemberId") String cmemberId,
                                                      @d.c.c_2(a = "cbooksId") String cbooksId,
                                                      @d.c.c_2(a = "istate") String istate);

    /**
     * 邮件导出
     */
    @e_2
    @o(a = "/user/sendChargeEmail.go")
    g_2<ApiResponse> sendChargeEmail(@d.c.c_2(a = "cuserId") String userid,
                                     @d.c.c_2(a = "beginDate") String beginDate,
                                     @d.c.c_2(a = "endDate") String endDate,
                                     @d.c.c_2(a = "email") String email);

    /**
     * 第三方登陆
     */
    @e_2
    @o(a = "/oauth/oauthlogin.go")
    g_2<ApiResponse<SyncResponse>> oauthLogin(@d.c.d_2 Map<String, String> verifyCode);

    @e_2
    @o(a = "/trade/start.go")
    g_2<ApiResponse<TradeStart>> getTradeStart(@d.c.c_2(a = "releaseVersion") String releaseVersion, @d.c.c_2(a = "source") String source);

    // 忘记密码
    @e_2
    @o(a = "/chargebook/user/forget_pwd.go")
    g_2<ApiResponse> forgetPassword(@d.c.c_2(a = "cmobileNo") String cmobileNo,
                                    @d.c.c_2(a = "yzm") String yzm,
                                    @d.c.c_2(a = "newPwd") String newPwd,
                                    @d.c.c_2(a = "yzmType") String yzmType);
    /**
     * 判断手机号是否存在
     */
    @e_2
    @o(a = "/chargebook/user/check_cphoneExist.go")
    g_2<ApiResponse> checkPhoneExists(@d.c.c_2(a = "cmobileNo") String cmobileNo);

    // 通过秘钥加入共享记账本
    @e_2
    @o(a = "/chargebook/sharebook/join_book.go")
    g_2<ApiResponse<ShareBooksDetail>> joinBook(@d.c.c_2(a = "cuserId") String cuserId,
                                                @d.c.c_2(a = "secretKey") String secretKey);

    // 校验短信验证码
    @e_2
    @o(a = "/chargebook/user/check_sms.go")
    g_2<ApiResponse> checkSms(@d.c.c_2(a = "cmobileNo") String cmobileNo,
                              @d.c.c_2(a = "yzmType") String yzmType,
                              @d.c.c_2(a = "yzm") String yzm,
                              @d.c.c_2(a = "mobileType") String mobileType);

    // 获取图形验证码
    @e_2
    @o(a = "/chargebook/user/get_imgYzm.go")
    g_2<ApiResponse<ImageData>> getImgYzm(@d.c.c_2(a = "cmobileNo") String cmobileNo);

    @e_2
    @o(a = "/chargebook/sharebook/query_secretKey.go")
    g_2<ApiResponse<SecretInfo>> querySecretKey(@d.c.c_2(a = "cuserId") String cuserId,
                                                @d.c.c_2(a = "cbooksId") String cbooksId);

    @e_2
    @o(a = "/chargebook/sharebook/get_secretInputState.go")
    g_2<ApiResponse> getSecretInputState(@d.c.c_2(a = "cuserId") String cuserId);


    @o(a = "/chargebook/config/about_us.go")
    g_2<ApiResponse<AboutUsData>> getAboutUs(@i(a = "appId") String appId, @i(a = "accessToken") String accessToken);//关于我们接口
}
