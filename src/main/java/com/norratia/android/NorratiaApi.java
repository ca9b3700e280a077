/*
 * Builds authenticated POST requests for a REST API. An api key is mapped through the static
 * apiInfo table to a path under baseUrl, and a shared set of common parameters (user token,
 * developer key, client info, an md5 hash, locale) is appended to the request body. The body is
 * either url-encoded form data or JSON. post loads the request straight into a web view, while
 * buildFormPost and buildJsonPost return an HttpPost for the caller to run. The same table maps
 * each key's server error codes to localized messages and field groups.
 */
package com.norratia.android;

import com.norratia.android.Norratia.NorratiaLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

final class NorratiaApi {
    /**
     * Prefix of every request URL. getUrl appends the per-key path, so the paths in the table have
     * no leading slash.
     */
    private static String baseUrl = "https://www.norratia.com/api/";
    
    /**
     * Maps each api key to an object holding "url" and, for some keys, numeric error-code keys.
     * Each error-code key maps to an object with "string" and "group". The table is filled in the
     * static initializer and only read after that.
     */
    private static JSONObject apiInfo;
    
    /**
     * Passes a fresh list because buildFormEntity appends the common parameters to whatever list
     * it is given.
     */
    public static boolean post(ClickCorrectWebView wv, String apiKey) {
        return post(wv, apiKey, new ArrayList<NameValuePair>());
    }
    
    /**
     * Returns false without loading anything when the key has no URL or the body cannot be read.
     * The caller's params list gains the common parameters even then, because the entity is built
     * before the URL check, so reusing one list sends those parameters twice.
     */
    public static boolean post(ClickCorrectWebView wv, String apiKey, List<NameValuePair> params) {
        // Build the common parameters
        UrlEncodedFormEntity apiEntity = buildFormEntity(params);
        
        // Give the entity to the web view object
        String url = getUrl(apiKey);
        
        if (url == null) {
            NorratiaLog.logError("Error: no url for postUrl.");
            
            return false;
        }
        
        // Starts as an empty body, so a null entity from an encoding failure still posts with no
        // form data.
        byte[] postData = EncodingUtils.getBytes("", "BASE64");
        
        try {
            if (apiEntity != null) {
                // Converts the form entity into the exact bytes postUrl sends as the request body.
                postData = EntityUtils.toByteArray(apiEntity);
            }
        }
        catch(IOException e) {
            NorratiaLog.logError("Error creating post data for url " + url);
            NorratiaLog.logError("    Parameters: " + params.toString());
            e.printStackTrace();
            
            return false;
        }
        
        // Reached only once both the URL and the body are ready, so the early false returns skip
        // it.
        WaitingProgressBarMarshal.insertInto(wv);

        wv.postUrl(url, postData);
        
        return true;
    }
    
    /**
     * Reads the credentials on every call, so the next request uses whatever token is stored in
     * preferences at that point; with no stored token it is an empty string. The secret is never
     * sent itself: it only enters authentication_hash, which is the md5 of developer key, device
     * id, user token and secret joined with no separator in that order. Changing the order or any
     * part gives a different hash. Accept-Language is sent as a body field, not an HTTP header,
     * and joins language and country, e.g. "en-US" for Locale.US, or "en-" when the country is
     * empty.
     */
    private static List<NameValuePair> buildCommonParams() {
        // Build the common parameters
        String developerKey = Norratia.getAppKey();
        String developerSecret = Norratia.getAppSecret();
        String appDeviceId = NorratiaAnalytics.getAndroidId();
        String userToken = Norratia.getPreferences().getString("profileUserToken", "");
        String sdkVersion = "1.7.0";
        String authenticationHash = md5(developerKey + appDeviceId + userToken + developerSecret);
        String acceptLanguage = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        params.add(new BasicNameValuePair("user_token", userToken));
        params.add(new BasicNameValuePair("developer_key", developerKey));
        params.add(new BasicNameValuePair("client_name", "Android_SDK"));
        params.add(new BasicNameValuePair("client_version", "1.2.0"));
        params.add(new BasicNameValuePair("sdk_version", sdkVersion));
        params.add(new BasicNameValuePair("authentication_hash", authenticationHash));
        params.add(new BasicNameValuePair("app_device_id", appDeviceId));
        params.add(new BasicNameValuePair("Accept-Language", acceptLanguage));
        
        return params;
    }
    
    /**
     * Builds a request without sending it. As in post, the params list is extended with the common
     * parameters.
     */
    static HttpPost buildFormPost(String apiKey, List<NameValuePair> params) {
        // Get the url to post to
        String url = getUrl(apiKey);
        
        // Build up the entity
        UrlEncodedFormEntity entity = buildFormEntity(params);
        
        // Finally, create the POST request object
        HttpPost post = new HttpPost();
        
        try {
            post.setEntity(entity);
            // When getUrl returns null, URI.create throws NullPointerException. The catch logs it,
            // and the request is returned with its entity set but no URI.
            post.setURI(URI.create(url));
        }
        catch (NullPointerException e) {
            NorratiaLog.logError("Error creating post request.");
            e.printStackTrace();
        }
        
        return post;
    }
    
    /**
     * JSON counterpart of buildFormPost: the common parameters become top-level string fields of
     * json, which is changed in place. The entity is null if building the JSON failed.
     */
    static HttpPost buildJsonPost(String apiKey, JSONObject json) {
        // Get the url to post to
        String url = getUrl(apiKey);
        
        // Build up the entity
        StringEntity entity = buildJsonEntity(apiKey, json);
        
        // Finally, create the POST request object
        HttpPost post = new HttpPost();
        
        try {
            post.setEntity(entity);
            post.setHeader("Content-Type", "application/json");
            // The entity and the Content-Type header are already set when a null URL makes this
            // throw, so the returned request keeps them.
            post.setURI(URI.create(url));
        }
        catch (NullPointerException e) {
            NorratiaLog.logError("Error creating post request.");
            e.printStackTrace();
        }
        
        return post;
    }
    
    /**
     * Concatenates baseUrl with the key's "url" entry, so "loginUser" gives baseUrl +
     * "user/login/". Returns null for an unknown key or for a key without a url. On a
     * JSONException it logs and falls through, returning baseUrl alone.
     */
    private static String getUrl(String apiKey) {
        String urlForRequest = baseUrl;
        
        try {
            if (apiInfo.has(apiKey)) {
                if (apiInfo.getJSONObject(apiKey).has("url")) {
                    urlForRequest += apiInfo.getJSONObject(apiKey).getString("url");
                }
                else {
                    NorratiaLog.logError("No url for api key " + apiKey);
                    return null;
                }
            }
            else {
                NorratiaLog.logError("No api key " + apiKey + " when getting url for request.");
                return null;
            }
        }
        catch (JSONException e) {
            NorratiaLog.logError("Error parsing JSON when constructing url for request.");
            e.printStackTrace();
        }
        
        NorratiaLog.logVerbose("urlForRequest returning " + urlForRequest);
        
        return urlForRequest;
    }
    
    /**
     * Appends the common parameters after the caller's own, so they follow them in the encoded
     * body, and the list itself is modified. Returns null if UTF-8 encoding is unsupported.
     */
    private static UrlEncodedFormEntity buildFormEntity(List<NameValuePair> params) {
        params.addAll(buildCommonParams());
        
        // Jam the given parameters into a url-encoded entity.
        UrlEncodedFormEntity entityForRequest = null;
        
        try {
            // Form-urlencodes the pairs in UTF-8, so a value "a b" is sent as "a+b".
            entityForRequest = new UrlEncodedFormEntity(params, "utf-8");
        }
        catch (UnsupportedEncodingException e) {
            NorratiaLog.logError("Error encoding entity for post.");
            e.printStackTrace();
        }
        
        // A null entity makes getContentLength throw NullPointerException; this catch absorbs it
        // so the method still returns null.
        try {
            // Only the size is logged; the body carries the user token
            NorratiaLog.logVerbose("entityForRequest returning " + entityForRequest.getContentLength() + " bytes");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        return entityForRequest;
    }
    
    /**
     * Changes json in place. The common parameters are put after any caller fields, so a caller
     * field with the same name, such as user_token, is overwritten with a string value. Returns
     * null on a JSONException, and also when UTF-8 is unsupported, because entityForRequest then
     * stays null.
     */
    private static StringEntity buildJsonEntity(String apiKey, JSONObject json) {
        // Merge the common parameters into the given JSON and wrap it in an entity.
        StringEntity entityForRequest = null;
        
        try {
            if (apiKey.equals("intermediateBottom")) {
                // Only the intermediateBottom request carries anti_social: the string "1" when
                // Norratia.isAntiSocial() is true, otherwise "0".
                String antiSocial = "0";

                if (Norratia.isAntiSocial())
                    antiSocial = "1";

                json.put("anti_social", antiSocial);
            }

            // Build the common parameters
            List<NameValuePair> params = buildCommonParams();

            for (NameValuePair param : params) {
                json.put(param.getName(), param.getValue());
            }
            
            entityForRequest = new StringEntity(json.toString(), "utf-8");
        }
        catch (UnsupportedEncodingException e) {
            NorratiaLog.logError("Error encoding entity for post.");
            e.printStackTrace();
        }
        catch (JSONException e) {
            NorratiaLog.logError("Error creating json entity.");
            e.printStackTrace();
            
            return null;
        }
        
        // Same null guard as in buildFormEntity.
        try {
            // Only the size is logged; the body carries the user token
            NorratiaLog.logVerbose("entityForRequest returning " + entityForRequest.getContentLength() + " bytes");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        return entityForRequest;
    }
    
    /**
     * Returns the digest as 32 lowercase hex digits. BigInteger with signum 1 reads the bytes as a
     * positive number, and %032x restores leading zeros, so a digest starting with byte 0x0a gives
     * "0a..." rather than "a...". Returns an empty string if MD5 is unavailable.
     */
    private static String md5(String text) {
        String md5 = "";
        
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(text.getBytes(),0,text.length());
            md5 = String.format("%032x", new BigInteger(1,digest.digest()));
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        
        return md5;
    }
    
    /**
     * Looks up apiInfo[apiKey][errorCode], where errorCode is the numeric code as a string, e.g.
     * "12" under "loginUser". Returns null with a warning when either key is absent, or with an
     * error log on a JSONException.
     */
    private static JSONObject getErrorInfo(String apiKey, String errorCode) {
        try {
            if (apiInfo.has(apiKey)) {
                if (apiInfo.getJSONObject(apiKey).has(errorCode)) {
                    return apiInfo.getJSONObject(apiKey).getJSONObject(errorCode);
                }
                else {
                    NorratiaLog.logWarning("No error code " + errorCode + " for api key " + apiKey);
                }
            }
            else {
                NorratiaLog.logWarning("No api key " + apiKey + " while getting error info.");
            }
        }
        catch (JSONException e) {
            NorratiaLog.logError("Error parsing JSON while getting error info.");
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Returns the localized message for the code, or null when the code is unknown for this key or
     * its entry has no "string".
     */
    static String getErrorString(String apiKey, String errorCode) {
        JSONObject errorInfo = getErrorInfo(apiKey, errorCode);
        
        if (errorInfo != null) {
            try {
                return errorInfo.getString("string");
            }
            catch (JSONException e) {
                NorratiaLog.logError("Error parsing JSON while getting error string.");
                e.printStackTrace();
            }
        }
        
        return null;
    }
    
    /**
     * Returns the field category, which the table sets to username, email, password, login or
     * existence. Returns null in the same cases as getErrorString.
     */
    static String getErrorGroup(String apiKey, String errorCode) {
        JSONObject errorInfo = getErrorInfo(apiKey, errorCode);
        
        if (errorInfo != null) {
            try {
                return errorInfo.getString("group");
            }
            catch (JSONException e) {
                NorratiaLog.logError("Error parsing JSON while getting error group.");
                e.printStackTrace();
            }
        }
        
        return null;
    }
    
    static {
        // Runs once, when the class is first used. Norratia.getString is called here, so each
        // message is fixed in whatever language is active at that moment.
        apiInfo = new JSONObject();
        
        try {
            // hardcoded api key -> api url matches
            apiInfo.put("analyticsConfig", new JSONObject());
            apiInfo.put("analyticsData", new JSONObject());
            apiInfo.put("appIsLive", new JSONObject());
            apiInfo.put("profile", new JSONObject());
            
            apiInfo.put("createUser", new JSONObject());
            apiInfo.put("validateUser", new JSONObject());
            apiInfo.put("validateUsernameUser", new JSONObject());
            apiInfo.put("validateEmailUser", new JSONObject());
            apiInfo.put("loginUser", new JSONObject());
            apiInfo.put("logoutUser", new JSONObject());
            apiInfo.put("profileSyncDeviceUser", new JSONObject());
            apiInfo.put("profileUsernameOrEmailCheck", new JSONObject());
            apiInfo.put("changePasswordUser", new JSONObject());
            apiInfo.put("resetPasswordUser", new JSONObject());
            apiInfo.put("changeEmailUser", new JSONObject());
            
            apiInfo.put("following", new JSONObject());
            apiInfo.put("followers", new JSONObject());
            apiInfo.put("setLike", new JSONObject());
            apiInfo.put("unsetLike", new JSONObject());
            apiInfo.put("intermediateBottom", new JSONObject());
            apiInfo.put("streamVideoWatch", new JSONObject());
            apiInfo.put("watch", new JSONObject());
            apiInfo.put("crossPromoWatch", new JSONObject());
            apiInfo.put("gotwMain", new JSONObject());
            apiInfo.put("gotwData", new JSONObject());
            
            apiInfo.put("metadataVideoExists", new JSONObject());
            apiInfo.put("metadataVideoData", new JSONObject());
            apiInfo.put("videoIDVideoData", new JSONObject());
            apiInfo.put("uploadParamsVideo", new JSONObject());
            apiInfo.put("uploadCompletedVideo", new JSONObject());
            
            // Each key must be created above before these puts, because getJSONObject throws
            // JSONException for a missing key, and that would end the whole block early.
            apiInfo.getJSONObject("analyticsConfig").put("url", "sdk/analyticsconfig/");
            apiInfo.getJSONObject("analyticsData").put("url", "sdk/analyticsdata/");
            apiInfo.getJSONObject("appIsLive").put("url", "app/islive/");
            apiInfo.getJSONObject("profile").put("url", "profile/");
            
            apiInfo.getJSONObject("createUser").put("url", "user/create/");
            apiInfo.getJSONObject("validateUser").put("url", "user/validate/");
            apiInfo.getJSONObject("validateUsernameUser").put("url", "user/validateusername/");
            apiInfo.getJSONObject("validateEmailUser").put("url", "user/validateemail/");
            apiInfo.getJSONObject("loginUser").put("url", "user/login/");
            apiInfo.getJSONObject("logoutUser").put("url", "user/logout/");
            apiInfo.getJSONObject("profileSyncDeviceUser").put("url", "user/synctoken/");
            apiInfo.getJSONObject("profileUsernameOrEmailCheck").put("url", "user/usernameoremailcheck/");
            apiInfo.getJSONObject("changePasswordUser").put("url", "user/changepassword/");
            apiInfo.getJSONObject("resetPasswordUser").put("url", "user/resetpassword/");
            apiInfo.getJSONObject("changeEmailUser").put("url", "user/changeemail/");
            
            apiInfo.getJSONObject("following").put("url", "follow/followinglist/");
            apiInfo.getJSONObject("followers").put("url", "follow/followerlist/");
            apiInfo.getJSONObject("setLike").put("url", "setlike/");
            apiInfo.getJSONObject("unsetLike").put("url", "unsetlike/");
            apiInfo.getJSONObject("intermediateBottom").put("url", "watchui/intermediate/");
            apiInfo.getJSONObject("streamVideoWatch").put("url", "watchui/streamvideo/");
            apiInfo.getJSONObject("watch").put("url", "watchui/watch/");
            apiInfo.getJSONObject("crossPromoWatch").put("url", "watchui/watch/crosspromo/");
            apiInfo.getJSONObject("gotwMain").put("url", "watchui/gotw/");
            apiInfo.getJSONObject("gotwData").put("url", "gotw/getdata/");
            
            apiInfo.getJSONObject("metadataVideoExists").put("url", "metadatavideo/exists/");
            apiInfo.getJSONObject("metadataVideoData").put("url", "metadatavideo/getdata/");
            apiInfo.getJSONObject("videoIDVideoData").put("url", "videoID/getdata/");
            apiInfo.getJSONObject("uploadParamsVideo").put("url", "video/upload/params/");
            apiInfo.getJSONObject("uploadCompletedVideo").put("url", "video/upload/completed/");
            
            
            // hardcoded error info
            apiInfo.getJSONObject("createUser").put("1", new JSONObject());
            apiInfo.getJSONObject("createUser").put("2", new JSONObject());
            apiInfo.getJSONObject("createUser").put("3", new JSONObject());
            apiInfo.getJSONObject("createUser").put("4", new JSONObject());
            apiInfo.getJSONObject("createUser").put("5", new JSONObject());
            apiInfo.getJSONObject("createUser").put("6", new JSONObject());
            apiInfo.getJSONObject("createUser").put("7", new JSONObject());
            apiInfo.getJSONObject("createUser").put("8", new JSONObject());
            apiInfo.getJSONObject("createUser").put("9", new JSONObject());
            // Each code gets a localized "string" and a "group"; for example, createUser code "4"
            // resolves to the illegal-characters message with group "username".
            apiInfo.getJSONObject("createUser").getJSONObject("1").put("string", Norratia.getString("norratiaUsernameInUse"));
            apiInfo.getJSONObject("createUser").getJSONObject("1").put("group",  "username");
            apiInfo.getJSONObject("createUser").getJSONObject("2").put("string", Norratia.getString("norratiaUsernameMinCharacters"));
            apiInfo.getJSONObject("createUser").getJSONObject("2").put("group",  "username");
            apiInfo.getJSONObject("createUser").getJSONObject("3").put("string", Norratia.getString("norratiaUsernameMaxCharacters"));
            apiInfo.getJSONObject("createUser").getJSONObject("3").put("group",  "username");
            apiInfo.getJSONObject("createUser").getJSONObject("4").put("string", Norratia.getString("norratiaUsernameIllegalCharacters"));
            apiInfo.getJSONObject("createUser").getJSONObject("4").put("group",  "username");
            apiInfo.getJSONObject("createUser").getJSONObject("5").put("string", Norratia.getString("norratiaEmailInUse"));
            apiInfo.getJSONObject("createUser").getJSONObject("5").put("group",  "email");
            apiInfo.getJSONObject("createUser").getJSONObject("6").put("string", Norratia.getString("norratiaEmailInvalid"));
            apiInfo.getJSONObject("createUser").getJSONObject("6").put("group",  "email");
            apiInfo.getJSONObject("createUser").getJSONObject("7").put("string", Norratia.getString("norratiaEmailMaxCharacters"));
            apiInfo.getJSONObject("createUser").getJSONObject("7").put("group",  "email");
            apiInfo.getJSONObject("createUser").getJSONObject("8").put("string", Norratia.getString("norratiaPasswordMinCharacters"));
            apiInfo.getJSONObject("createUser").getJSONObject("8").put("group",  "password");
            apiInfo.getJSONObject("createUser").getJSONObject("9").put("string", Norratia.getString("norratiaPasswordMaxCharacters"));
            apiInfo.getJSONObject("createUser").getJSONObject("9").put("group",  "password");
            
            // Email validation reuses createUser codes 5 to 7 with the same messages and groups,
            // so these codes mean the same thing under both keys.
            apiInfo.getJSONObject("validateEmailUser").put("5", new JSONObject());
            apiInfo.getJSONObject("validateEmailUser").put("6", new JSONObject());
            apiInfo.getJSONObject("validateEmailUser").put("7", new JSONObject());
            apiInfo.getJSONObject("validateEmailUser").getJSONObject("5").put("string", Norratia.getString("norratiaEmailInUse"));
            apiInfo.getJSONObject("validateEmailUser").getJSONObject("5").put("group",  "email");
            apiInfo.getJSONObject("validateEmailUser").getJSONObject("6").put("string", Norratia.getString("norratiaEmailInvalid"));
            apiInfo.getJSONObject("validateEmailUser").getJSONObject("6").put("group",  "email");
            apiInfo.getJSONObject("validateEmailUser").getJSONObject("7").put("string", Norratia.getString("norratiaEmailMaxCharacters"));
            apiInfo.getJSONObject("validateEmailUser").getJSONObject("7").put("group",  "email");
            
            // Username validation likewise reuses createUser codes 1 to 4 unchanged.
            apiInfo.getJSONObject("validateUsernameUser").put("1", new JSONObject());
            apiInfo.getJSONObject("validateUsernameUser").put("2", new JSONObject());
            apiInfo.getJSONObject("validateUsernameUser").put("3", new JSONObject());
            apiInfo.getJSONObject("validateUsernameUser").put("4", new JSONObject());
            apiInfo.getJSONObject("validateUsernameUser").getJSONObject("1").put("string", Norratia.getString("norratiaUsernameInUse"));
            apiInfo.getJSONObject("validateUsernameUser").getJSONObject("1").put("group",  "username");
            apiInfo.getJSONObject("validateUsernameUser").getJSONObject("2").put("string", Norratia.getString("norratiaUsernameMinCharacters"));
            apiInfo.getJSONObject("validateUsernameUser").getJSONObject("2").put("group",  "username");
            apiInfo.getJSONObject("validateUsernameUser").getJSONObject("3").put("string", Norratia.getString("norratiaUsernameMaxCharacters"));
            apiInfo.getJSONObject("validateUsernameUser").getJSONObject("3").put("group",  "username");
            apiInfo.getJSONObject("validateUsernameUser").getJSONObject("4").put("string", Norratia.getString("norratiaUsernameIllegalCharacters"));
            apiInfo.getJSONObject("validateUsernameUser").getJSONObject("4").put("group",  "username");
            
            // Codes 11 and 12 are grouped as "login" here, while code 11 is grouped as "existence"
            // under changePasswordUser and changeEmailUser, so a group only has meaning together
            // with its api key.
            apiInfo.getJSONObject("loginUser").put("11", new JSONObject());
            apiInfo.getJSONObject("loginUser").put("12", new JSONObject());
            apiInfo.getJSONObject("loginUser").getJSONObject("11").put("string", Norratia.getString("norratiaEmailDoesNotExist"));
            apiInfo.getJSONObject("loginUser").getJSONObject("11").put("group",  "login");
            apiInfo.getJSONObject("loginUser").getJSONObject("12").put("string", Norratia.getString("norratiaInvalidPassword"));
            apiInfo.getJSONObject("loginUser").getJSONObject("12").put("group",  "login");
            
            // Password change reuses createUser codes 8 and 9, and adds codes 10 and 11 in group
            // "existence".
            apiInfo.getJSONObject("changePasswordUser").put("8", new JSONObject());
            apiInfo.getJSONObject("changePasswordUser").put("9", new JSONObject());
            apiInfo.getJSONObject("changePasswordUser").put("10", new JSONObject());
            apiInfo.getJSONObject("changePasswordUser").put("11", new JSONObject());
            apiInfo.getJSONObject("changePasswordUser").getJSONObject("8").put("string", Norratia.getString("norratiaPasswordMinCharacters"));
            apiInfo.getJSONObject("changePasswordUser").getJSONObject("8").put("group",  "password");
            apiInfo.getJSONObject("changePasswordUser").getJSONObject("9").put("string", Norratia.getString("norratiaPasswordMaxCharacters"));
            apiInfo.getJSONObject("changePasswordUser").getJSONObject("9").put("group",  "password");
            apiInfo.getJSONObject("changePasswordUser").getJSONObject("10").put("string", Norratia.getString("norratiaIncorrectPassword"));
            apiInfo.getJSONObject("changePasswordUser").getJSONObject("10").put("group",  "existence");
            apiInfo.getJSONObject("changePasswordUser").getJSONObject("11").put("string", Norratia.getString("norratiaEmailDoesNotExist"));
            apiInfo.getJSONObject("changePasswordUser").getJSONObject("11").put("group",  "existence");
            
            apiInfo.getJSONObject("changeEmailUser").put("5", new JSONObject());
            apiInfo.getJSONObject("changeEmailUser").put("6", new JSONObject());
            apiInfo.getJSONObject("changeEmailUser").put("7", new JSONObject());
            apiInfo.getJSONObject("changeEmailUser").put("11", new JSONObject());
            apiInfo.getJSONObject("changeEmailUser").getJSONObject("5").put("string", Norratia.getString("norratiaEmailInUse"));
            apiInfo.getJSONObject("changeEmailUser").getJSONObject("5").put("group",  "email");
            apiInfo.getJSONObject("changeEmailUser").getJSONObject("6").put("string", Norratia.getString("norratiaEmailInvalid"));
            apiInfo.getJSONObject("changeEmailUser").getJSONObject("6").put("group",  "email");
            apiInfo.getJSONObject("changeEmailUser").getJSONObject("7").put("string", Norratia.getString("norratiaEmailMaxCharacters"));
            apiInfo.getJSONObject("changeEmailUser").getJSONObject("7").put("group",  "email");
            apiInfo.getJSONObject("changeEmailUser").getJSONObject("11").put("string", Norratia.getString("norratiaEmailDoesNotExist"));
            apiInfo.getJSONObject("changeEmailUser").getJSONObject("11").put("group",  "existence");
        }
        catch (JSONException e) {
            // Only a log line is written. Entries put before the failing call stay in place, so
            // getUrl and getErrorInfo then report the rest as missing.
            NorratiaLog.logError("Error initializing api key -> api info JSON object.");
        }
    }
}
