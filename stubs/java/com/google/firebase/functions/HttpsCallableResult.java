/*
 * Stand-in for the Firebase callable functions client: a function's answer.
 */
package com.google.firebase.functions;

public class HttpsCallableResult {

    private final Object _data;

    HttpsCallableResult(Object data) {
        _data = data;
    }

    public Object getData() {
        return _data;
    }
}
