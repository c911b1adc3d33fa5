package maha;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/** The AEPS server's API. */
public interface ApiService {

    /** The agent's status with a provider, and which services are on. */
    @FormUrlEncoded
    @POST("agent/status")
    Call<ArrayList<TransactionResponse>> getAgentStatus(@Field("referenceId") String referenceId,
            @Field("serviceCode") String serviceCode, @Field("provider") String provider);

    /** A cash withdrawal or a balance inquiry with the customer's fingerprint (PID block). */
    @FormUrlEncoded
    @POST("transaction")
    Call<IciciBalanceResponse> transaction(@FieldMap Map<String, String> fields);

    /** One document image (base64 JPEG) of the agent's registration. */
    @FormUrlEncoded
    @POST("agent/document")
    Call<ArrayList<AgentRegisterResponse>> uploadDocument(@Field("referenceId") String referenceId,
            @Field("documentType") int documentType, @Field("image") String image);

    /** Submits the agent's registration with the provider, with the agent's photo (base64 JPEG). */
    @FormUrlEncoded
    @POST("agent/register")
    Call<ArrayList<AgentRegisterResponse>> registerAgent(@Field("referenceId") String referenceId,
            @Field("serviceCode") String serviceCode, @Field("provider") String provider, @Field("photo") String photo);

    /**
     * The client of the server that the setting aeps.url names (hosts.properties; a -D system property
     * of the same name wins), answering on the main thread as the screens need.
     */
    static ApiService get() {
        Properties hosts = new Properties();
        try (InputStream in = ApiService.class.getResourceAsStream("/hosts.properties")) {
            hosts.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Handler main = new Handler(Looper.getMainLooper());
        return RetrofitClient.createRetrofit(System.getProperty("aeps.url", hosts.getProperty("aeps.url")))
                .newBuilder().callbackExecutor(main::post).build().create(ApiService.class);
    }
}
