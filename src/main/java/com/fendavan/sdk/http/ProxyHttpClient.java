/*
 * Turns calls on a dynamic proxy of an annotated interface into HTTP requests. For each Method it
 * reads, once, the verb, the path, the @Path and @Body parameters and the Call<S, F> return type
 * into an HttpMethodEntity. Each invocation then builds a JSON Request from the arguments and
 * sends it through RokoHttp at once. When the method returns Call, the response is parsed into the
 * declared success or failure class and handed to that Call's listeners, followed by its
 * completion listeners. Other methods return null and pass a null callback.
 */
package com.fendavan.sdk.http;

import com.fendavan.sdk.http.annotations.Body;
import com.fendavan.sdk.http.annotations.DELETE;
import com.fendavan.sdk.http.annotations.GET;
import com.fendavan.sdk.http.annotations.POST;
import com.fendavan.sdk.http.annotations.PUT;
import com.fendavan.sdk.http.annotations.Path;
import com.fendavan.sdk.http.callbacks.StopHandle;
import com.fendavan.sdk.http.request.Request;
import com.fendavan.sdk.http.request.RequestMethod;
import com.fendavan.sdk.json.Json;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class ProxyHttpClient implements InvocationHandler {

    private Map<Method, HttpMethodEntity> methodEntityCache = new ConcurrentHashMap<>();
    private String baseUrl;

    ProxyHttpClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public Object invoke(Object proxy, final Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
        // Object methods such as toString and equals run on the handler itself and are not sent as
        // HTTP calls.
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        HttpMethodEntity methodEntity;
        // Reflection results are cached per Method; two threads racing here each build an equal
        // entity, and the last one stored is kept.
        if (methodEntityCache.containsKey(method)) {
            methodEntity = methodEntityCache.get(method);
        } else {
            methodEntity = createMethodEntity(method);
            methodEntityCache.put(method, methodEntity);
        }
        // Methods without a verb annotation return null without sending anything.
        if (!methodEntity.isValid()) {
            return null;
        }
        final Request request = createRequest(methodEntity, args);
        final HttpMethodEntity finalMethodEntity = methodEntity;

        // A raw Call type is used because the success and failure types are known only at runtime,
        // from the entity.
        final Call call = new Call(request) {
            private StopHandle stopHandle = null;

            @Override
            public void stop() {
                if (stopHandle != null) {
                    stopHandle.stop();
                }
            }

            @Override
            void execute() {
                ResponseCallback callback = createCallback(finalMethodEntity, this);
                RokoHttp.send(request, callback);
            }
        };
        // The request is sent before the caller receives the Call; Call replays a stored result,
        // so listeners added afterwards still get it.
        call.execute();
        if (methodEntity.withCallback()) {
            return call;
        }
        return null;
    }

    private Request createRequest(HttpMethodEntity methodEntity, Object[] args) {
        String url = prepareUrl(methodEntity, args);

        String body = "";
        if (methodEntity.hasBody()) {
            body = prepareBody(args[methodEntity.getBodyArgIndex()]);
        }

        return new Request(url, methodEntity.getMethod(), null, ContentType.APPLICATION_JSON, body);
    }

    /**
     * Typed listeners are notified before completion listeners, so onComplete sees a Call whose
     * outcome is already stored.
     */
    private ResponseCallback createCallback(final HttpMethodEntity methodEntity, final Call call) {
        ResponseCallback responseCallback = null;
        if (methodEntity.withCallback()) {
            responseCallback = new ResponseCallback() {
                @Override
                public void success(Response response) {
                    call.success(parseResponse(response, methodEntity.getSuccessResponseClass()));
                    call.doOnComplete(response);
                }

                @Override
                public void failure(Response response) {
                    call.failure(parseResponse(response, methodEntity.getFailureResponseClass()));
                    call.doOnComplete(response);
                }
            };
        }
        return responseCallback;
    }

    private String prepareUrl(HttpMethodEntity methodEntity, Object[] args) {
        String urlPattern = baseUrl + methodEntity.getPath();
        String url = urlPattern;
        if (args == null) {
            return url;
        }
        for (int i = 0; i < args.length; i++) {
            String foundedValue = methodEntity.getPathPartByIndex(i);
            if (foundedValue != null) {
                url = url.replace("{" + foundedValue + "}", String.valueOf(args[i]));
            }

        }
        return url;
    }

    /**
     * String and Response targets skip JSON parsing: the first yields the raw body and the second
     * the whole response.
     */
    private Object parseResponse(Response response, Class responseClass) {
        if (responseClass == String.class) {
            return response.body;
        } else if (responseClass == Response.class) {
            return response;
        } else {
            return Json.parse(response.body, responseClass);
        }
    }

    /**
     * Strings are sent as they are, so a caller can pass ready-made JSON; anything else is
     * serialized with Json.
     */
    private String prepareBody(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        return Json.serialize(value);
    }


    private HttpMethodEntity createMethodEntity(Method method) {
        HttpMethodEntity methodEntity = new HttpMethodEntity();

        // The outer index is the parameter position; if several parameters carry @Body, the last
        // one wins.
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < annotations.length; i++) {
            for (int j = 0; j < annotations[i].length; j++) {
                if (annotations[i][j] instanceof Path) {
                    methodEntity.addPathRelation(i, ((Path) annotations[i][j]).value());

                } else if (annotations[i][j] instanceof Body) {
                    methodEntity.setBodyArgIndex(i);
                }
            }
        }

        Annotation[] methodAnnotations = method.getAnnotations();
        // The breaks make the first verb annotation found win.
        for (Annotation annotation : methodAnnotations) {
            if (annotation instanceof POST) {
                methodEntity.setMethod(RequestMethod.POST);
                methodEntity.setPath(((POST) annotation).value());
                break;
            } else if (annotation instanceof GET) {
                methodEntity.setMethod(RequestMethod.GET);
                methodEntity.setPath(((GET) annotation).value());
                break;
            } else if (annotation instanceof DELETE) {
                methodEntity.setMethod(RequestMethod.DELETE);
                methodEntity.setPath(((DELETE) annotation).value());
                break;
            } else if (annotation instanceof PUT) {
                methodEntity.setMethod(RequestMethod.PUT);
                methodEntity.setPath(((PUT) annotation).value());
                break;
            }
        }

        // Only a return type parameterized as Call<S, F> sets the response classes; both type
        // arguments must be plain classes, because the cast to Class fails for parameterized ones.
        Type type = method.getGenericReturnType();
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            if (parameterizedType.getRawType() == Call.class) {
                Type[] callTypes = parameterizedType.getActualTypeArguments();
                methodEntity.setSuccessResponseClass((Class) callTypes[0]);
                methodEntity.setFailureResponseClass((Class) callTypes[1]);
            }
        }

        return methodEntity;
    }

}
