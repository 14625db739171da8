/*
 * Lazily builds one Retrofit client and hands out service proxies from it. The client takes its
 * base URL from a string resource, converts with Gson and posts callbacks to the main looper.
 */
package com.ixvator.yule912.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixvator.yule912.R;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitManager {
    private static RetrofitManager instance;

    private final Retrofit retrofit;

    private RetrofitManager(Context context) {
        retrofit = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.red_packet_server))
                .addConverterFactory(GsonConverterFactory.create())
                // 回调回到主线程
                .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                .build();
    }

    /**
     * Synchronized, so two concurrent first calls still build one client. Only the first call's
     * context is used, reduced to its application context; later contexts are ignored.
     */
    public static synchronized RetrofitManager getInstance(Context context) {
        if (instance == null) {
            instance = new RetrofitManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns a proxy for the given interface, backed by the shared client.
     */
    public <S> S createReq(Class<S> service) {
        return retrofit.create(service);
    }
}
