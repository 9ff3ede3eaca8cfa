package android.tangerine.link.tangerine.helper;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit of the app's API, with the Gson converter and the RxJava adapter. Its base URL is
 * the setting tangerine.api.url (a system property), read when the instance is first made.
 */
public class RetrofitUtil {

    public static final String BASE_URL_SETTING = "tangerine.api.url";

    private static RetrofitUtil instance;

    private Retrofit retrofit;

    private RetrofitUtil() {
        retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }

    public static synchronized RetrofitUtil getInstance() {
        if (instance == null) {
            instance = new RetrofitUtil();
        }
        return instance;
    }

    public static String getBaseUrl() {
        return System.getProperty(BASE_URL_SETTING, "http://localhost:8080/");
    }

    public <T> T createService(Class<T> service) {
        return retrofit.create(service);
    }
}
