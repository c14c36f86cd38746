/*
 * Declares the Retrofit endpoints the app calls; each method's annotations describe one HTTP
 * request. They set the path and whether arguments travel as form fields, multipart parts or
 * headers. A Call return is run by the caller with execute or enqueue; an rx Observable starts the
 * request only on subscription, through an RxJava call adapter. Paths start with "/", so Retrofit
 * resolves them against the host of the base URL and drops any path part the base URL has.
 */
package com.lormevio.accounting.net;

import okhttp3.ResponseBody;
import okhttp3.MultipartBody;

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
import com.lormevio.accounting.net.data.AppConfig;
import com.lormevio.accounting.net.data.UploadHeadResult;
import com.lormevio.accounting.net.data.UserTreeResponse;

import retrofit2.http.FormUrlEncoded; import retrofit2.http.Field; import retrofit2.http.FieldMap; import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import rx.Observable;

import java.util.HashMap;
import java.util.Map;

/**
 * 记账项目中使用的所有网络接口都在该接口中统一定义
 */

public interface ApiService {
    /**
     * Annotation values must be compile-time constants, and an interface field is implicitly
     * public static final, so this qualifies. getThemes uses it and returns a Call because
     * SkinManageHelper runs it synchronously on a background thread.
     */
    String THEMES_PATH = "/user/themes.go";

    /**
     * 获取所有皮肤主题
     */
    @FormUrlEncoded
    @POST(THEMES_PATH)
    Call<ApiResponse<SkinConfig>> getThemes(@Field("releaseVersion") String releaseVersion);

    /**
     * The Cache-Control value is chosen per call by the caller; Retrofit omits a header whose
     * argument is null.
     */
    @GET("/app/banner_2.0.json")
    Observable<HomeBanners> getBanner(@Header("Cache-Control") String cacheControl);

    /**
     * 更新用户皮肤主题计数
     */
    @FormUrlEncoded
    @POST("/user/themeCount.go")
    Observable<ApiResponse> updateThemeCount(@Field("cuserId") String cuserId, @Field("themeId") int themeId);

    /**
     * 获取公告
     */
    @FormUrlEncoded
    @POST("/admin/announcement.go")
    Observable<MessageResponse> getAnnouncements(@Field("aid") String aid, @Field("pn") int page, @Header("Cache-Control") String cacheControl);

    /**
     * 初始化用户数据
     */
    @FormUrlEncoded
    @POST("/user/initUserData.go")
    Observable<ApiResponse> initUserData(@Field("oldUserId") String oldUserId, @Field("cuserId") String cuserId);

    // 保存共享记账本秘钥
    @FormUrlEncoded
    @POST("/chargebook/sharebook/save_secretKey.go")
    Observable<ApiResponse<OverTimeData>> saveSecretKey(@Field("cuserId") String cuserId,
                                                 @Field("cbooksId") String cbooksId,
                                                 @Field("secretKey") String secretKey);

    @FormUrlEncoded
    @POST("/chargebook/user/send_sms.go")
    Observable<ApiResponse<ImageData>> sendSms(@Field("cmobileNo") String cmobileNo,
                                        @Field("yzmType") String yzmType,
                                        @Field("channelType") String channelType,
                                        @Field("timeStamp") Long timeStamp,
                                        @Field("signMsg") String signMsg,
                                        @Field("imgYzm") String imgYzm);


    /**
     * 获取维护信息
     */
    @FormUrlEncoded
    @POST("/maintenance/maintenanceByAndroid.go")
    Observable<ApiResponse<PatchInfo>> getMaintenance(@Field("appVersion") String appVersion,
                                               @Field("tinker_id") String tinkerId,
                                               @Field("patch_id") String patchId,
                                               @Field("flavor") String flavor);

    /**
     * Nine form fields; the int isystem is sent as its decimal text.
     */
    @FormUrlEncoded
    @POST("/admin/productProposal.go")
    Observable<ApiResponse> submitProductProposal(@Field("cuserid") String cuserId,
                                           @Field("type") String type,
                                           @Field("ccontact") String ccontact,
                                           @Field("ccontent") String ccontent,
                                           @Field("isystem") int isystem,
                                           @Field("cmodel") String cmodel,
                                           @Field("cversion") String cversion,
                                           @Field("cphoneos") String cphoneos,
                                           @Field("ilabel") String ilabel);

    @Multipart
    @POST("/sync/syncdata.go")
    Call<ResponseBody> syncData(@Header("cuserid") String userId,
                       @Header("imei") String appId,
                       @Header("timestamp") long syncTime,
                       @Header("source") String accessToken,
                       @Header("iversion") long syncIversion,
                       @Header("md5Code") String md5Code,
                       @Header("sign") String sign,
                       @Part MultipartBody.Part file);

    // 上传App日志
    @Multipart
    @POST("/admin/applog.go")
    Call<ApiResponse> uploadAppLog(@Header("cmodel") String cmodel,
                                    @Header("cphoneos") String cphoneos,
                                    @Header("cdate") String cdate,
                                    @Header("cmemo") String cmemo,
                                    @Header("itype") String itype,
                                    @Part MultipartBody.Part file);

    /**
     * Two unnamed parts, image then thumbnail, each built with its own form-data name, plus four
     * headers.
     */
    @Multipart
    @POST("/sync/syncimg.go")
    Observable<ApiResponse> syncImage(@Header("imageName") String imgName,
                               @Header("thumbName") String thumbImgName,
                               @Header("syncType") String syncType,
                               @Header("sign") String md5Sign,
                               @Part MultipartBody.Part image,
                               @Part MultipartBody.Part thumbImage);

    /**
     * Five form fields, all strings.
     */
    @FormUrlEncoded
    @POST("/chargebook/user/binding_cphone.go")
    Observable<ApiResponse> bindCellPhone(@Field("cuserId") String cuserId,
                                   @Field("cmobileNo") String cmobileNo,
                                   @Field("yzm") String yzm,
                                   @Field("cpwd") String cpwd,
                                   @Field("mobileType") String type);


    /**
     * Six form fields describing the new book.
     */
    @FormUrlEncoded
    @POST("/chargebook/sharebook/add_shareBook.go")
    Observable<ApiResponse<ShareBooksInfo>> addShareBook(@Field("cuserId") String cuserId,
                                                  @Field("cbookName") String cbookName,
                                                  @Field("cbookColor") String cbookColor,
                                                  @Field("iparentType") String iparentType,
                                                  @Field("cwriteDate") String cwriteDate,
                                                  @Field("operatorType") String operatorType);

    /**
     * No headers of its own beyond those the client adds; both parts must carry their own names.
     */
    @Multipart
    @POST("/user/uploadIcon.go")
    Observable<ApiResponse<UploadHeadResult>> uploadIcon(@Part MultipartBody.Part image, @Part MultipartBody.Part thumbImage);

    /**
     * Each map entry becomes a form field; Retrofit throws on a null key or value.
     */
    @FormUrlEncoded
    @POST("/chargebook/user/mobile_register.go")
    Observable<ApiResponse<AuthToken>> mobileRegister(@FieldMap HashMap<String, String> form);

    /**
     * Same form-map rule as mobileRegister, but typed as Map, so any Map implementation is
     * accepted.
     */
    @FormUrlEncoded
    @POST("/user/login.go")
    Observable<ApiResponse<SyncResponse>> login(@FieldMap Map<String, String> form);

    /**
     * A single form field.
     */
    @FormUrlEncoded
    @POST("/admin/checkRemind.go")
    Observable<ApiResponse<ThemeResult>> checkRemind(@Field("cuserid") String cuserid
    );

    /**
     * 会员树签到
     */
    @FormUrlEncoded
    @POST("/user/userSignIn.go")
    Observable<ApiResponse<UserTreeResponse>> userSignIn(@Field("today") String today, @Field("cuserid") String cuserid);


    //移除记账本成员
    @FormUrlEncoded
    @POST("/chargebook/sharebook/remove_member.go")
    Observable<ApiResponse<ShareChargeMembers>> removeMember(@Field("cmemberId") String cmemberId,
                                                      @Field("cbooksId") String cbooksId,
                                                      @Field("istate") String istate);

    /**
     * 邮件导出
     */
    @FormUrlEncoded
    @POST("/user/sendChargeEmail.go")
    Observable<ApiResponse> sendChargeEmail(@Field("cuserId") String userid,
                                     @Field("beginDate") String beginDate,
                                     @Field("endDate") String endDate,
                                     @Field("email") String email);

    /**
     * 第三方登陆
     */
    @FormUrlEncoded
    @POST("/oauth/oauthlogin.go")
    Observable<ApiResponse<SyncResponse>> oauthLogin(@FieldMap Map<String, String> form);

    /**
     * AppConfig in the return type is the class imported from net.data, not the app build config
     * used elsewhere.
     */
    @FormUrlEncoded
    @POST("/trade/start.go")
    Observable<ApiResponse<AppConfig>> getTradeStart(@Field("releaseVersion") String releaseVersion, @Field("source") String source);

    // 忘记密码
    @FormUrlEncoded
    @POST("/chargebook/user/forget_pwd.go")
    Observable<ApiResponse> forgetPassword(@Field("cmobileNo") String cmobileNo,
                                    @Field("yzm") String yzm,
                                    @Field("newPwd") String newPwd,
                                    @Field("yzmType") String yzmType);
    /**
     * 判断手机号是否存在
     */
    @FormUrlEncoded
    @POST("/chargebook/user/check_cphoneExist.go")
    Observable<ApiResponse> checkPhoneExists(@Field("cmobileNo") String cmobileNo);

    // 通过秘钥加入共享记账本
    @FormUrlEncoded
    @POST("/chargebook/sharebook/join_book.go")
    Observable<ApiResponse<ShareBooksDetail>> joinBook(@Field("cuserId") String cuserId,
                                                @Field("secretKey") String secretKey);

    // 校验短信验证码
    @FormUrlEncoded
    @POST("/chargebook/user/check_sms.go")
    Observable<ApiResponse> checkSms(@Field("cmobileNo") String cmobileNo,
                              @Field("yzmType") String yzmType,
                              @Field("yzm") String yzm,
                              @Field("mobileType") String mobileType);

    // 获取图形验证码
    @FormUrlEncoded
    @POST("/chargebook/user/get_imgYzm.go")
    Observable<ApiResponse<ImageData>> getImgYzm(@Field("cmobileNo") String cmobileNo);

    /**
     * Two form fields identifying the user and book.
     */
    @FormUrlEncoded
    @POST("/chargebook/sharebook/query_secretKey.go")
    Observable<ApiResponse<SecretInfo>> querySecretKey(@Field("cuserId") String cuserId,
                                                @Field("cbooksId") String cbooksId);

    /**
     * The raw ApiResponse has no type parameter, so its data is left untyped by the converter.
     */
    @FormUrlEncoded
    @POST("/chargebook/sharebook/get_secretInputState.go")
    Observable<ApiResponse> getSecretInputState(@Field("cuserId") String cuserId);


    /**
     * Without a form or multipart annotation and with no body parameters, Retrofit sends this POST
     * with an empty body; appId and accessToken go as headers.
     */
    @POST("/chargebook/config/about_us.go")
    Observable<ApiResponse<AboutUsData>> getAboutUs(@Header("appId") String appId, @Header("accessToken") String accessToken);//关于我们接口
}
