package com.ralvonor.commons.support;

import com.android.volley.VolleyError;

/**
 * Stand-in for the maker's library (com.ralvonor.commons), which is not in the project: what a
 * string request's caller is told, the body or Volley's error.
 */
public interface StringResponseListener {
    void onSuccess(String response);

    void onFailure(VolleyError error);
}
