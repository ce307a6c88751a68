/*
 * Sends the device's Firebase messaging token to the backend. When Firebase issues a new token,
 * onTokenRefresh reads it and, if Google Play Services are available, passes it to
 * setTokenToServer, which other code can also call directly. The request carries the stored user
 * uuid together with the token. It goes to the guest or the user endpoint, depending on whether a
 * user auth token is stored.
 */
package by.pribevia.mybeltelecom.fcm;

import android.content.Context;
import android.text.TextUtils;

import by.pribevia.mybeltelecom.data.UserStorage;
import by.pribevia.mybeltelecom.rest.ApiClient;
import by.pribevia.mybeltelecom.rest.RestFactory;
import by.pribevia.mybeltelecom.rest.models.requests.FcmRequest;
import by.pribevia.mybeltelecom.utils.Utils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MBTFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "MBTFirebaseInstanceIdService";

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        String token = FirebaseInstanceId.getInstance().getToken();
        if (Utils.isGooglePlayServicesAvailable(this)) {

            setTokenToServer(token, this);
        }
    }

    public static void setTokenToServer(String token, Context context) {

        UserStorage us = UserStorage.getInstance(context);
        String uuid = us.getUuid();
        FcmRequest  fcmRequest = new FcmRequest(uuid, token);
        ApiClient client = RestFactory.Companion.getInstance().getClient();
        Call<ResponseBody> responseBodyCall;
        // An empty or missing stored auth token means no logged-in user, so the token is
        // registered as a guest; otherwise it is sent to the user endpoint.
        if (TextUtils.isEmpty(UserStorage.getInstance().getToken())) {
            responseBodyCall = client.sendTokenGuest(fcmRequest);
        } else {
            responseBodyCall =  client.sendTokenUser(fcmRequest);
        }

        // The call runs asynchronously and both outcomes are ignored, so a failed upload is not
        // retried here.
        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }
}
