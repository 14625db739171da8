/*
 * Declares one Retrofit service call, a form-encoded POST to redpacket/create that returns the raw
 * response body.
 */
package com.ixvator.yule912.Base;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 红包服务接口，返回 {code, msg, data}，由 MyRetrofitCallback 解析
 */
public interface API {

    /**
     * All five form fields are strings, so the caller must turn num and amount into text itself.
     */
    @FormUrlEncoded
    @POST("redpacket/create")
    Call<ResponseBody> createRedPacket(@Field("token") String token, @Field("password") String password,
                                       @Field("title") String title, @Field("num") String num,
                                       @Field("amount") String amount);
}
