// Stand-in for Facebook login's callback.
package com.facebook;

public interface FacebookCallback<T> {
    void onCancel();

    void onError(FacebookException error);

    void onSuccess(T result);
}
