/*
 * Turns a Retrofit response into a call to success or failed. The body is read as text and parsed
 * into a code/msg/data envelope. data is then converted to T, taken from the subclass's type
 * argument. Every outcome, transport errors included, reaches one of the two callbacks.
 */
package com.ixvator.yule912.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 解析接口返回的 {code, msg, data}：code 为 SUCCESS_CODE 且 data 可解析为 T 时回调 success，否则 failed
 */
public abstract class MyRetrofitCallback<T> implements Callback<ResponseBody> {
    public static final int SUCCESS_CODE = 0;

    private static class Envelope {
        int code;
        String msg;
        JsonElement data;
    }

    protected abstract void success(T data, int code);

    protected abstract void failed(String errMsg, int code);

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        Envelope envelope = null;
        T data = null;
        if (response.body() != null) {
            try {
                Gson gson = new Gson();
                // string() reads the whole body once. An empty body makes Gson return null, so
                // envelope.data below throws NullPointerException; it is caught, leaving envelope
                // null.
                envelope = gson.fromJson(response.body().string(), Envelope.class);
                // T 取自匿名子类的泛型参数
                Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
                // A missing data key gives null, and a subclass that is not directly parameterized
                // makes the cast throw. Both end in failed with the server's msg and code.
                data = gson.fromJson(envelope.data, type);
            } catch (IOException | RuntimeException e) {
                // body 为空或无法解析，data 保持 null
            }
        }
        // With no parsed envelope, failed gets the HTTP status as its code and no message.
        if (envelope == null) {
            failed(null, response.code());
        } else if (envelope.code != SUCCESS_CODE || data == null) {
            failed(envelope.msg, envelope.code);
        } else {
            success(data, envelope.code);
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // -1 marks transport failures, kept apart from codes sent by the server.
        failed(t.getMessage(), -1);
    }
}
