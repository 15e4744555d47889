// Stand-in for the Facebook SDK's GraphRequest: the /me request, answered without a network from
// the profile the login result carried (see AccessToken); executeAsync delivers the answer on the
// main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    /**
     * Returns nothing here, while the SDK's executeAsync returns a GraphRequestAsyncTask and asks
     * Facebook over the network.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(token.me(), new GraphResponse());
            }
        });
    }
}
