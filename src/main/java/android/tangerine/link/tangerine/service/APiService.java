/*
 * Declares the backend endpoints as Retrofit calls, each addressed by m and c query parameters on
 * the root path and returned as an RxJava Observable. postCurrency is parsed into CurrencyList and
 * the rest into raw maps.
 */
package android.tangerine.link.tangerine.service;

import java.util.Map;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface APiService {

    @POST("/?m=misc&c=get_currency")
    Observable<CurrencyList> postCurrency();

    @FormUrlEncoded
    @POST("/?m=misc&c=get_adviser")
    Observable<Map> postAdviser(@Field("type") String type);

    @GET("/?m=article&c=get")
    Observable<Map> getTeachingSearchDetail(@Query("id") String id);

    @FormUrlEncoded
    @POST("/?m=misc&c=add_adviser_log")
    Observable<Map> postAddAdviserLog(@Field("aid") String aid);
}
