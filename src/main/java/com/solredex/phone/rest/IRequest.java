package com.solredex.phone.rest;

import com.solredex.phone.model.AppInfo;
import com.solredex.phone.model.BundleForSale;
import com.solredex.phone.model.CallStatement;
import com.solredex.phone.model.DIDForSale;
import com.solredex.phone.model.FeeRate;
import com.solredex.phone.model.InfoFeeRate;
import com.solredex.phone.model.MarketingResult;
import com.solredex.phone.model.OnlinePO;
import com.solredex.phone.model.PaymentChannel;
import com.solredex.phone.model.Response;
import com.solredex.phone.model.TelecomOperator;
import com.solredex.phone.model.Transaction;
import com.solredex.phone.model.call.Callee;
import com.solredex.phone.model.user.UserAccount;
import com.solredex.phone.model.user.UserInfo;
import com.solredex.phone.model.user.UserUpdate;

import java.math.BigDecimal;
import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface IRequest {

    /**
     * 创建用户
     *
     * @param app_key        app 标识
     * @param ctry_code      国际区号
     * @param mobile         手机号
     * @param app_sig        签名
     * @param nick_name      用户手机名
     * @param avatar         头像
     * @param sms_code       验证码
     * @param g_fcm_token    Google Firebase token
     * @param wel_bundle_ncc 新用户欢迎套餐
     * @param dev_id         设备ID
     * @param channel_id     channel Id
     * @return new user info {@link UserInfo}
     */
    @FormUrlEncoded
    @POST("create-user")
    Observable<Response<UserInfo>> createUser(
            @Field("app_key") String app_key,
            @Field("avatar") String avatar,
            @Field("ctry_code") String ctry_code,
            @Field("dev_id") String dev_id,
            @Field("g_fcm_token") String g_fcm_token,
            @Field("mobile") String mobile,
            @Field("nick_name") String nick_name,
            @Field("sms_code") String sms_code,
            @Field("wel_bundle_ncc") String wel_bundle_ncc,
            @Field("channel_id") String channel_id,
            @Field("app_sig") String app_sig
    );

    /**
     * 登录
     *
     * @param app_key     app 标识
     * @param mobile      手机号
     * @param app_sig     签名
     * @param dev_id      手机device标识
     * @param g_fcm_token Google Firebase token
     * @return user info {@link UserInfo}
     */
    @FormUrlEncoded
    @POST("login")
    Observable<Response<UserInfo>> login(
            @Field("app_key") String app_key,
            @Field("dev_id") String dev_id,
            @Field("mobile") String mobile,
            @Field("g_fcm_token") String g_fcm_token,
            @Field("app_sig") String app_sig
    );

    /**
     * 通话前处理
     *
     * @param app_key app 标识
     * @param caller  呼叫号码
     * @param callee  被呼号码
     * @param app_sig 签名
     * @return callee {@link Callee}
     */
    @FormUrlEncoded
    @POST("pre_start_call")
    Observable<Response<Callee>> preStartCall(
            @Field("app_key") String app_key,
            @Field("caller") String caller,
            @Field("callee") String callee,
            @Field("app_sig") String app_sig
    );

    /**
     * @param app_key  app 标识
     * @param app_sig  签名
     * @param contacts 联系人集合
     * @return 联系人集合 {@link String}
     */
    @FormUrlEncoded
    @POST("query-contacts")
    Observable<Response<List<String>>> queryUser(@Field("app_key") String app_key,
                                                 @Field("contacts") String contacts,
                                                 @Field("app_sig") String app_sig);

    /**
     * 拉起被呼方
     *
     * @param app_key app 标识
     * @param mobile  手机号
     * @param app_sig 签名
     * @return Result {@link String}
     */
    @FormUrlEncoded
    @POST("pull-up-callee")
    Observable<Response<String>> pullUpCallee(
            @Field("app_key") String app_key,
            @Field("mobile") String mobile,
            @Field("app_sig") String app_sig
    );

    /**
     * 创建在线PO
     *
     * @param app_key     app 标识
     * @param amount      充值金额
     * @param pymt_name   支付渠道名称
     * @param app_sig     签名
     * @param product_id  产品ID
     * @param country_iso 国家代码
     * @param mobile      手机号
     * @return Online PO reference
     */
    @FormUrlEncoded
    @POST("create-online-po-reference")
    Observable<Response<OnlinePO>> createOnlinePoReference(
            @Field("app_key") String app_key,
            @Field("pymt_name") String pymt_name,
            @Field("mobile") String mobile,
            @Field("product_id") String product_id,
            @Field("amount") String amount,
            @Field("country_iso") String country_iso,
            @Field("app_sig") String app_sig
    );

    /**
     * 查询所在国家的电信运营商
     *
     * @param app_key  app 标识
     * @param app_sig  签名
     * @param ctry_iso 国家代码
     * @return operators {@link List<TelecomOperator>}
     */
    @FormUrlEncoded
    @POST("query-operator-in-country")
    Observable<Response<List<TelecomOperator>>> queryOperatorInCountry(
            @Field("app_key") String app_key,
            @Field("ctry_iso") String ctry_iso,
            @Field("app_sig") String app_sig
    );

    /**
     * 更新 Google Firebase token
     *
     * @param app_key     app 标识
     * @param g_fcm_token Google Firebase token
     * @param mobile      手机号
     * @param app_sig     签名
     * @return {@link String}
     */
    @FormUrlEncoded
    @POST("update-google-fcm-token")
    Observable<Response<String>> updateGoogleFcmToken(
            @Field("app_key") String app_key,
            @Field("mobile") String mobile,
            @Field("g_fcm_token") String g_fcm_token,
            @Field("app_sig") String app_sig
    );

    /**
     * 更新 Adyen支付详情
     *
     * @param app_key     app 标识
     * @param mobile      手机号
     * @param app_sig     签名
     * @param details     详情
     * @param paymentData 支付数据
     * @return {@link String}
     */
    @FormUrlEncoded
    @POST("adyen-details")
    Observable<Response<String>> uploadAdyenPaymentDetails(
            @Field("app_key") String app_key,
            @Field("mobile") String mobile,
            @Field("details") String details,
            @Field("paymentData") String paymentData,
            @Field("app_sig") String app_sig
    );

    /**
     * Adyen支付
     *
     * @param app_key     app 标识
     * @param amount      充值金额
     * @param mobile      手机号
     * @param app_sig     签名
     * @param holder_name 持卡人
     * @param card_number 卡号
     * @param card_cvc    CVC
     * @param card_month  有效月
     * @param card_year   有效年
     * @return {@link String}
     */
    @FormUrlEncoded
    @POST("process-adyen-payments")
    Observable<Response<String>> processAdyenPayments(
            @Field("app_key") String app_key,
            @Field("amount") String amount,
            @Field("mobile") String mobile,
            @Field("holder_name") String holder_name,
            @Field("card_number") String card_number,
            @Field("card_year") String card_year,
            @Field("card_month") String card_month,
            @Field("card_cvc") String card_cvc,
            @Field("app_sig") String app_sig
    );

    /**
     * get A-Z rates
     *
     * @param app_key app 标识
     * @param app_sig 签名
     * @return rates {@link FeeRate}
     */
    @FormUrlEncoded
    @POST("get-a2z-rate")
    Observable<Response<List<FeeRate>>> getA2zRate(
            @Field("app_key") String app_key,
            @Field("app_sig") String app_sig
    );

    /**
     * query call/sms usage statement by month
     *
     * @param app_key   app 标识
     * @param app_sig   签名
     * @param req_month 月份
     * @param mobile    手机号
     * @return call/sms usage statements {@link List<CallStatement>}
     */
    @FormUrlEncoded
    @POST("query-call-statement-by-month")
    Observable<Response<List<CallStatement>>> queryCallStatementByMonth(
            @Field("app_key") String app_key,
            @Field("mobile") String mobile,
            @Field("req_month") int req_month,
            @Field("app_sig") String app_sig
    );

    /**
     * purchase bundle 购买套餐
     *
     * @param app_key        app 标识
     * @param mobile         手机号
     * @param app_sig        签名
     * @param purchaseBundle 购买套餐id
     * @return 购买套餐的状态
     */
    @FormUrlEncoded
    @POST("purchase-bundle")
    Observable<Response<UserUpdate>> purchaseBundle(
            @Field("app_key") String app_key,
            @Field("mobile") String mobile,
            @Field("bundle_id") String purchaseBundle,
            @Field("app_sig") String app_sig
    );

    /**
     * query transaction record 查询交易记录
     *
     * @param app_key    app 标识
     * @param mobile     手机号
     * @param app_sig    签名
     * @param start_date 开始日期
     * @param end_date   截至日期
     * @param type       记录类型
     * @return 交易记录 {@link List<Transaction>}
     */
    @FormUrlEncoded
    @POST("query-transaction-record")
    Observable<Response<List<Transaction>>> queryTransactionRecord(
            @Field("app_key") String app_key,
            @Field("end_date") long end_date,
            @Field("mobile") String mobile,
            @Field("type") int type,
            @Field("start_date") long start_date,
            @Field("app_sig") String app_sig
    );

    /**
     * 接受营销活动
     *
     * @param app_key app 标识
     * @param app_sig 签名
     * @param mobile  手机号
     * @param type    活动类型
     * @param amount  金额
     * @return 营销活动结果 {@link MarketingResult}
     */
    @FormUrlEncoded
    @POST("accept-marketing-action")
    Observable<Response<MarketingResult>> acceptMarketingAction(
            @Field("app_key") String app_key,
            @Field("mobile") String mobile,
            @Field("type") String type,
            @Field("amount") String amount,
            @Field("app_sig") String app_sig
    );

    /**
     * get available bundles for sale 套餐市场
     *
     * @param app_key app 标识
     * @param app_sig 签名
     * @return 套餐市场 {@link List<BundleForSale>}
     */
    @FormUrlEncoded
    @POST("get-available-bundles-for-sale")
    Observable<Response<List<BundleForSale>>> getAvailableBundlesForSale(
            @Field("app_key") String app_key,
            @Field("app_sig") String app_sig
    );


    /**
     * 查询APP 版本信息
     *
     * @param app_key  app 标识
     * @param app_name app名称
     * @param app_sig  签名
     * @return APP 版本信息 {@link AppInfo}
     */
    @FormUrlEncoded
    @POST("query-app-info")
    Observable<Response<AppInfo>> queryAppInfo(
            @Field("app_key") String app_key,
            @Field("app_name") String app_name,
            @Field("app_sig") String app_sig);


    /**
     * 更新手机号归属地和显示号码
     *
     * @param app_key app 标识
     * @param app_sig 签名
     * @param mobile  手机号
     * @return display number or null
     */
    @FormUrlEncoded
    @POST("update-mobile-displayNumber")
    Observable<Response<String>> updateMobileDisplayNumber(
            @Field("app_key") String app_key,
            @Field("mobile") String mobile,
            @Field("app_sig") String app_sig
    );

    /**
     * 查询可买DID
     *
     * @param app_key          app 标识
     * @param app_sig          签名
     * @param country_code     国际区号
     * @param country_iso_code 国家代码
     * @return 可买DID {@link DIDForSale}
     */
    @FormUrlEncoded
    @POST("get-available-dids-in-country")
    Observable<Response<List<DIDForSale>>> getAvailableDidsInCountry(
            @Field("app_key") String app_key,
            @Field("ctry_iso") String country_iso_code,
            @Field("ctry_code") String country_code,
            @Field("app_sig") String app_sig
    );

    /**
     * 购买DID
     *
     * @param app_key      app 标识
     * @param app_sig      签名
     * @param mobile       手机号
     * @param localNum     本地号码
     * @param countryCode  国际区号
     * @param purchaseType 购买类型
     * @return {@link UserUpdate}
     */
    @FormUrlEncoded
    @POST("purchase-did")
    Observable<Response<UserUpdate>> purchaseDid(
            @Field("app_key") String app_key,
            @Field("mobile") String mobile,
            @Field("localNum") String localNum,
            @Field("countryCode") String countryCode,
            @Field("purchaseType") String purchaseType,
            @Field("app_sig") String app_sig
    );

    /**
     * 根据国家代码查询支付渠道
     *
     * @param app_key     app 标识
     * @param app_sig     签名
     * @param ctry_iso    国家代码
     * @param mobile      手机号
     * @return 支付渠道信息清单 {@link PaymentChannel}
     */
    @FormUrlEncoded
    @POST("get-payment-methods-in-country")
    Observable<Response<List<PaymentChannel>>> getPaymentMethodsInCountry(
            @Field("app_key") String app_key,
            @Field("ctry_iso") String ctry_iso,
            @Field("mobile") String mobile,
            @Field("app_sig") String app_sig
    );

    /**
     * query user account infomation 获取用户账户信息
     *
     * @param app_key app 标识
     * @param app_sig 签名
     * @param mobile  手机号
     * @return 手机用户信息 {@link UserAccount}
     */
    @FormUrlEncoded
    @POST("query-user-account")
    Observable<Response<UserAccount>> queryUserAccount(
            @Field("app_key") String app_key,
            @Field("mobile") String mobile,
            @Field("app_sig") String app_sig
    );

    /**
     * 兑换红包码
     *
     * @param app_key     app 标识
     * @param mobile      手机号
     * @param app_sig     签名
     * @param voucher_sno 红包号码
     * @return 金额 {@link BigDecimal}
     */
    @FormUrlEncoded
    @POST("redeem-voucher-code")
    Observable<Response<BigDecimal>> redeemVoucherCode(
            @Field("app_key") String app_key,
            @Field("mobile") String mobile,
            @Field("voucher_sno") String voucher_sno,
            @Field("app_sig") String app_sig
    );

    /**
     * Transfer credit 转账
     *
     * @param app_key       app 标识
     * @param transfer_from 转出手机号
     * @param transfer_to   转账到手机号
     * @param app_sig       签名
     * @param amount        转账金额
     * @return {@link BigDecimal} after transferred
     */
    @FormUrlEncoded
    @POST("transfer-credit")
    Observable<Response<BigDecimal>> transferCredit(
            @Field("app_key") String app_key,
            @Field("transfer_from") String transfer_from,
            @Field("transfer_to") String transfer_to,
            @Field("amount") double amount,
            @Field("app_sig") String app_sig
    );

    /**
     * Get mobile feerates 获取指定手机号通话费率
     *
     * @param app_key app 标识
     * @param app_sig 签名
     * @param mobile  手机号
     * @return feerates {@link List<InfoFeeRate>}
     */
    @FormUrlEncoded
    @POST("get-mobile-feerate")
    Observable<Response<List<InfoFeeRate>>> getMobileFeeRate(
            @Field("app_key") String app_key,
            @Field("mobile") String mobile,
            @Field("app_sig") String app_sig
    );

    /**
     * user send the short message to the friend  log the short message
     *
     * @param app_key app 标识
     * @param app_sig 签名
     * @param inviter 邀请人手机号
     * @param invitee 被邀请手机号
     * @return {@link String}
     */
    @FormUrlEncoded
    @POST("log-sms-invitation")
    Observable<Response<String>> logSmsInvitation(
            @Field("app_key") String app_key,
            @Field("inviter") String inviter,
            @Field("invitee") String invitee,
            @Field("app_sig") String app_sig
    );

    /**
     * Update user avatar 更新用户头像
     *
     * @param app_key app 标识
     * @param app_sig 签名
     * @param mobile  手机号
     * @param avatar  头像
     * @return {@link String}
     *
     */
    @FormUrlEncoded
    @POST("update-user-avatar")
    Observable<Response<String>> updateUserAvatar(
            @Field("app_key") String app_key,
            @Field("mobile") String mobile,
            @Field("avatar") String avatar,
            @Field("app_sig") String app_sig
    );

    /**
     *  crash exception message receiver
     * @param app_key app 标识
     * @param app_sig 签名
     * @param android_version build.version
     * @param app_version app.version
     * @param dev_brand phone brand
     * @param language phone language
     * @param model_number  phone model name
     * @param user_id user id
     * @param error_msg  exception message
     * @return {@link String}
     *
     */
    @FormUrlEncoded
    @POST("collect-app-exception")
    Observable<Response<String>> uploadCrashMessage(
            @Field("app_key") String app_key,
            @Field("android_version") String android_version,
            @Field("app_version") String app_version,
            @Field("dev_brand") String dev_brand,
            @Field("error_msg") String error_msg,
            @Field("language") String language,
            @Field("model_number") String model_number,
            @Field("user_id") String user_id,
            @Field("app_sig") String app_sig
    );

}
