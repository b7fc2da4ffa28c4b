package com.ralvonor.commons.support;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Stand-in for the maker's library (com.ralvonor.commons): only the two listeners the app uses,
 * which hand Volley's callbacks on to a {@link StringResponseListener}.
 */
public class VolleyFragment {

    public static class ResponseListenerInternal implements Response.Listener<String> {
        private final StringResponseListener listener;

        public ResponseListenerInternal(StringResponseListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResponse(String response) {
            listener.onSuccess(response);
        }
    }

    public static class ResponseErrorListenerInternal implements Response.ErrorListener {
        private final StringResponseListener listener;

        public ResponseErrorListenerInternal(StringResponseListener listener) {
            this.listener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            listener.onFailure(error);
        }
    }
}
