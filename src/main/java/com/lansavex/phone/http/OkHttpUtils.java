package com.lansavex.phone.http;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.lansavex.phone.util.SharedPreferencesUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's one HTTP client. post sends the params as a form, get as the query string; null
 * values are left out, and the stored session key goes along as UCODE unless the caller put one.
 * Answers arrive on the main thread: a BaseCallback<String> gets the raw body; a typed callback
 * gets the body parsed into its type argument, or onFailure(code, new Exception(msg)) when the
 * reply's code is not 0. A request that fails on the way (no connection, an HTTP error, a body
 * that is not JSON) reaches onFailure(REQUEST_FAILED, e). cancel(tag) stops the requests made
 * with that tag; their answers are not delivered.
 */
public class OkHttpUtils {

    private static final int REQUEST_FAILED = -100;

    private static OkHttpUtils sInstance;

    private final OkHttpClient mClient = new OkHttpClient();

    public static synchronized OkHttpUtils getInstance() {
        if (sInstance == null) {
            sInstance = new OkHttpUtils();
        }
        return sInstance;
    }

    public <T> void post(Object tag, String url, Map<String, String> params, BaseCallback<T> callback) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> param : withSession(params).entrySet()) {
            body.add(param.getKey(), param.getValue());
        }
        enqueue(new Request.Builder().url(url).tag(tag).post(body.build()).build(), callback);
    }

    public <T> void get(Object tag, String url, Map<String, String> params, BaseCallback<T> callback) {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> param : withSession(params).entrySet()) {
            builder.addQueryParameter(param.getKey(), param.getValue());
        }
        enqueue(new Request.Builder().url(builder.build()).tag(tag).get().build(), callback);
    }

    public void cancel(Object tag) {
        List<Call> calls = new ArrayList<>(mClient.dispatcher().queuedCalls());
        calls.addAll(mClient.dispatcher().runningCalls());
        for (Call call : calls) {
            if (tag != null && tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    private Map<String, String> withSession(Map<String, String> params) {
        Map<String, String> all = new LinkedHashMap<>();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getKey() != null && param.getValue() != null) {
                    all.put(param.getKey(), param.getValue());
                }
            }
        }
        String skey = SharedPreferencesUtils.getInstance().getSkey();
        if (!all.containsKey("UCODE") && !TextUtils.isEmpty(skey)) {
            all.put("UCODE", skey);
        }
        return all;
    }

    private <T> void enqueue(Request request, final BaseCallback<T> callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(handler, call, callback, REQUEST_FAILED, e, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + response.message());
                    }
                    String body = response.body().string();
                    Type type = typeOf(callback);
                    if (type == String.class) {
                        deliver(handler, call, callback, 0, null, body);
                        return;
                    }
                    JSONObject json = JSON.parseObject(body);
                    int code = json.getIntValue("code");
                    if (code != 0) {
                        deliver(handler, call, callback, code, new Exception(json.getString("msg")), null);
                    } else {
                        deliver(handler, call, callback, 0, null, bind(json, type, new ArrayDeque<>()));
                    }
                } catch (Exception e) {
                    deliver(handler, call, callback, REQUEST_FAILED, e, null);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static <T> void deliver(Handler handler, final Call call, final BaseCallback<T> callback,
                                    final int code, final Exception e, final Object result) {
        handler.post(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                if (call.isCanceled()) {
                    return;
                }
                if (e != null) {
                    callback.onFailure(code, e);
                } else {
                    callback.onSuccess((T) result);
                }
            }
        });
    }

    /**
     * The T of the callback's class, read from the generic superclass that names BaseCallback;
     * String when it can't be read.
     */
    private static Type typeOf(BaseCallback<?> callback) {
        for (Class<?> c = callback.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            Type superType = c.getGenericSuperclass();
            if (superType instanceof ParameterizedType
                    && ((ParameterizedType) superType).getRawType() == BaseCallback.class) {
                return ((ParameterizedType) superType).getActualTypeArguments()[0];
            }
        }
        return String.class;
    }

    /**
     * Binds parsed JSON to the type, field by field for the app's own classes. fastjson's own
     * binding can't make the entities' non-static inner classes inside lists, nor a class with no
     * no-arg constructor, so an inner class gets the nearest enclosing object being built as its
     * outer instance; everything else goes through fastjson's conversions.
     */
    private static Object bind(Object value, Type type, Deque<Object> outers) throws Exception {
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        if (value instanceof JSONArray && List.class.isAssignableFrom(raw)) {
            Type item = type instanceof ParameterizedType
                    ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            List<Object> list = new ArrayList<>();
            for (Object element : (JSONArray) value) {
                list.add(bind(element, item, outers));
            }
            return list;
        }
        if (value instanceof JSONObject && raw.getName().startsWith("com.lansavex.")) {
            Object bean = newInstance(raw, outers);
            outers.push(bean);
            for (Class<?> c = raw; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                            || !((JSONObject) value).containsKey(field.getName())) {
                        continue;
                    }
                    Object fieldValue = bind(((JSONObject) value).get(field.getName()), field.getGenericType(), outers);
                    if (fieldValue != null || !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        field.set(bean, fieldValue);
                    }
                }
            }
            outers.pop();
            return bean;
        }
        return TypeUtils.cast(value, type, ParserConfig.getGlobalInstance());
    }

    private static Object newInstance(Class<?> c, Deque<Object> outers) throws Exception {
        try {
            if (c.isMemberClass() && !Modifier.isStatic(c.getModifiers())) {
                for (Object outer : outers) {
                    if (c.getEnclosingClass().isInstance(outer)) {
                        Constructor<?> constructor = c.getDeclaredConstructor(c.getEnclosingClass());
                        constructor.setAccessible(true);
                        return constructor.newInstance(outer);
                    }
                }
            } else {
                Constructor<?> constructor = c.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            }
        } catch (NoSuchMethodException e) {
            // no constructor to call (e.g. only a Parcel one): allocated below
        }
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        return unsafeClass.getMethod("allocateInstance", Class.class).invoke(theUnsafe.get(null), c);
    }
}
