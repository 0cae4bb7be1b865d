/*
 * Stand-in for the Firebase callable functions client. The functions are server code over
 * language-analysis and search services and are not rebuilt: each one answers with the value
 * stored at functions/<name> in the stand-in database, so the run or test supplies the answer.
 */
package com.google.firebase.functions;

public class FirebaseFunctions {

    private static final FirebaseFunctions _instance = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return _instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
