/*
 * Each callback turns its arguments into a JSON string, or an empty string, and passes it to
 * sendToUnity with the object name "NorratiaPrefab" and an underscore-prefixed method name.
 * sendToUnity calls the stored method with a null receiver. The first reflection failure clears
 * both stored references, and every later event is then dropped. The class and method pair is the
 * only state the callbacks share.
 */
package com.norratia.android;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Forwards NorratiaListener events to Unity through a reflected static method taking (object name,
 * method name, string payload).
 */
public class UnityListener implements NorratiaListener {

    /**
     * Used only in the null check in sendToUnity, which forwards only when both fields are
     * non-null.
     */
    private Class<?> targetClass;
    private Method targetMethod;

    UnityListener(Class<?> targetClass, Method targetMethod) {
        this.targetClass = targetClass;
        this.targetMethod = targetMethod;
    }

    private void sendToUnity(String objectName, String methodName, String params) {
        if (targetClass != null && targetMethod != null) {
            try {
                // Passing null as the receiver means targetMethod must be static.
                targetMethod.invoke(null, objectName, methodName, params);
            } catch (IllegalArgumentException e) {
                Norratia.NorratiaLog.logError("Illegal argument to unity message.");
                e.printStackTrace();
                // Clearing both references turns off forwarding for the rest of this object's
                // life; nothing here sets them again.
                targetClass = null;
                targetMethod = null;
            } catch (IllegalAccessException e) {
                Norratia.NorratiaLog.logError("Illegal access by unity message.");
                e.printStackTrace();
                targetClass = null;
                targetMethod = null;
            } catch (InvocationTargetException e) {
                Norratia.NorratiaLog.logError("Invocation target invalid for unity message.");
                e.printStackTrace();
                targetClass = null;
                targetMethod = null;
            }
        }
    }

    @Override
    public void NorratiaViewDidAppear() {
        // Appear and disappear events carry no data, so the payload is an empty string instead of
        // JSON.
        sendToUnity("NorratiaPrefab", "_NorratiaViewDidAppear", "");
    }

    @Override
    public void NorratiaViewDidDisappear() {
        sendToUnity("NorratiaPrefab", "_NorratiaViewDidDisappear", "");
    }

    @Override
    public void NorratiaVideoWillBeginUploading(String videoId, String url) {
        // For videoId "abc" and url "u" the payload is {"videoID":"abc","URL":"u"}, with key order
        // taken from the HashMap and so not fixed.
        Map<String, Object> callInfo = new HashMap<String, Object>();
        callInfo.put("videoID", videoId);
        callInfo.put("URL", url);

        JSONObject json = new JSONObject(callInfo);
        sendToUnity("NorratiaPrefab", "_NorratiaVideoWillBeginUploading", json.toString());
    }

    @Override
    public void NorratiaVideoUploadProgressed(String videoId, float percentComplete) {
        Map<String, Object> callInfo = new HashMap<String, Object>();
        callInfo.put("videoID", videoId);
        // The float is boxed and written as a JSON number under "progress".
        callInfo.put("progress", percentComplete);

        JSONObject json = new JSONObject(callInfo);
        sendToUnity("NorratiaPrefab", "_NorratiaVideoUploadProgressed", json.toString());
    }

    @Override
    public void NorratiaVideoFinishedUploading(String videoId, boolean succeeded) {
        Map<String, Object> callInfo = new HashMap<String, Object>();
        callInfo.put("videoID", videoId);
        // The boolean is written as JSON true or false under "success".
        callInfo.put("success", succeeded);

        JSONObject json = new JSONObject(callInfo);
        sendToUnity("NorratiaPrefab", "_NorratiaVideoFinishedUploading", json.toString());
    }

    @Override
    public void NorratiaVideoSharedTo(String videoId, String networkName, boolean success) {
        Map<String, Object> callInfo = new HashMap<String, Object>();
        callInfo.put("videoID", videoId);
        callInfo.put("networkName", networkName);
        // This payload has three keys, adding networkName to the id and success flag.
        callInfo.put("success", success);

        JSONObject json = new JSONObject(callInfo);
        sendToUnity("NorratiaPrefab", "_NorratiaVideoSharedTo", json.toString());
    }

    @Override
    public void NorratiaVideoSharedToFacebook(String videoId, boolean success) {
        Map<String, Object> callInfo = new HashMap<String, Object>();
        callInfo.put("videoID", videoId);
        callInfo.put("success", success);

        // The payload has the same shape as the finished-uploading one; only the target method
        // name differs.
        JSONObject json = new JSONObject(callInfo);
        sendToUnity("NorratiaPrefab", "_NorratiaVideoSharedToFacebook", json.toString());
    }

    @Override
    public void NorratiaVideoSharedToTwitter(String videoId, boolean success) {
        Map<String, Object> callInfo = new HashMap<String, Object>();
        callInfo.put("videoID", videoId);
        callInfo.put("success", success);

        // The same shape as the Facebook payload, sent to the Twitter method.
        JSONObject json = new JSONObject(callInfo);
        sendToUnity("NorratiaPrefab", "_NorratiaVideoSharedToTwitter", json.toString());
    }

    @Override
    public void NorratiaVideoSharedToYoutube(String videoId, boolean success) {
        Map<String, Object> callInfo = new HashMap<String, Object>();
        callInfo.put("videoID", videoId);
        callInfo.put("success", success);

        // The same shape as the Facebook payload, sent to the YouTube method.
        JSONObject json = new JSONObject(callInfo);
        sendToUnity("NorratiaPrefab", "_NorratiaVideoSharedToYoutube", json.toString());
    }
}
