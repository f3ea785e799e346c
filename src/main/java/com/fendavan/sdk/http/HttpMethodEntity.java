/*
 * Describes how one annotated interface method maps to an HTTP request: its verb, its path
 * template, which arguments fill path placeholders, which argument is the body, and the classes
 * that success and failure responses parse into. ProxyHttpClient builds one per method by
 * reflection and reuses it for every invocation.
 */
package com.fendavan.sdk.http;

import android.util.SparseArray;

import com.fendavan.sdk.http.request.RequestMethod;

public class HttpMethodEntity {

    private RequestMethod method;
    private String path;
    private Class failureResponseClass;
    private Class successResponseClass;

    /**
     * Keyed by argument position; each value is the placeholder name that the argument replaces in
     * the path.
     */
    private SparseArray<String> pathPartsForReplacing = new SparseArray<>();
    /**
     * -1 means no argument is the request body; hasBody tests this sentinel.
     */
    private int bodyArgIndex = -1;

    public void addPathRelation(int argIndex, String value) {
        pathPartsForReplacing.put(argIndex, value);
    }

    public String getPathPartByIndex(int argIndex) {
        return pathPartsForReplacing.get(argIndex);
    }

    /**
     * A method without a verb annotation leaves method null and is not treated as an HTTP call.
     */
    public boolean isValid() {
        return method != null;
    }

    /**
     * True only when both response classes were taken from a Call return type; in that case the
     * invocation returns its Call.
     */
    public boolean withCallback() {
        return failureResponseClass != null && successResponseClass != null;
    }

    public RequestMethod getMethod() {
        return method;
    }

    public void setMethod(RequestMethod method) {
        this.method = method;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Class getFailureResponseClass() {
        return failureResponseClass;
    }

    public void setFailureResponseClass(Class failureResponseClass) {
        this.failureResponseClass = failureResponseClass;
    }

    public Class getSuccessResponseClass() {
        return successResponseClass;
    }

    public void setSuccessResponseClass(Class successResponseClass) {
        this.successResponseClass = successResponseClass;
    }

    public int getBodyArgIndex() {
        return bodyArgIndex;
    }

    public void setBodyArgIndex(int bodyArgIndex) {
        this.bodyArgIndex = bodyArgIndex;
    }

    public boolean hasBody() {
        return bodyArgIndex != -1;
    }
}
