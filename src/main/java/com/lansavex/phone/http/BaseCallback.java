package com.lansavex.phone.http;

/**
 * The answer to one OkHttpUtils request, delivered on the main thread. T is String for the raw
 * body, or an entity class the body is parsed into.
 */
public abstract class BaseCallback<T> {

    public abstract void onFailure(int code, Exception e);

    public abstract void onSuccess(T t);
}
