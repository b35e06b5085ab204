// Stand-in for the Facebook SDK's FacebookCallback (it lives in facebook-common, which is not a
// dependency; facebook-core is).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
