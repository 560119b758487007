/*
 * Builds request addresses for the Toodledo v3 API. A caller creates an instance, picks an
 * endpoint with setMethod and adds parameters with addParam, then reads getUrl() and getParams(),
 * or toString() for both joined by "?". The method code chooses a path under the secure root, and
 * that root can be replaced at run time through a system property.
 */
package com.gardaza.sync.net.toodledo;

import com.gardaza.sync.net.toodledo.model.ToodledoAccountInfo;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Utility to facilitate communication with Toodledo and build URLs to send to
 * Toodledo. This class is instantiated, configured, and then a URL and parameter
 * set can be pulled and used to send requests to Toodledo.
 */
public class ToodledoURL {

    public static final String BASE_URL = "http://api.toodledo.com/3/";
    public static final String BASE_SECURE_URL = "https://api.toodledo.com/3/";
    /** System property naming another root for every Toodledo call (e.g. a local stand-in server) */
    public static final String PROP_BASE_URL = "gardaza.toodledo.url";
    /**
     * Endpoint codes for setMethod. The numbering has gaps, and METHOD_GET_SERVER_INFO has no case
     * in getMethodString, so it yields an empty path and only the root address.
     */
    public static final int METHOD_GET_USERID = 1;
    public static final int METHOD_GET_TOKEN = 2;
    public static final int METHOD_GET_ACCOUNT_INFO = 3;
    public static final int METHOD_GET_SERVER_INFO = 4;
    public static final int METHOD_GET_FOLDERS = 5;
    public static final int METHOD_GET_CONTEXTS = 6;
    public static final int METHOD_ADD_FOLDER = 7;
    public static final int METHOD_ADD_CONTEXT = 8;
    public static final int METHOD_EDIT_FOLDER = 9;
    public static final int METHOD_EDIT_CONTEXT = 10;
    public static final int METHOD_GET_TASKS = 11;
    public static final int METHOD_GET_DELETED_TASKS = 12;
    public static final int METHOD_ADD_TASK = 13;
    public static final int METHOD_DELETE_TASK = 14;
    public static final int METHOD_EDIT_TASK = 15;
    public static final int METHOD_DELETE_FOLDER = 20;
    public static final int METHOD_DELETE_CONTEXT = 21;
    public static final int METHOD_GET_NOTES = 31;
    public static final int METHOD_GET_DELETED_NOTES = 32;
    public static final int METHOD_ADD_NOTE = 33;
    public static final int METHOD_DELETE_NOTE = 34;
    public static final int METHOD_EDIT_NOTE = 35;
    /**
     * Stays 0 until setMethod is called, which also maps to an empty path.
     */
    int mMethod = 0;
    /**
     * This list and mParamValue are parallel: index i pairs a name with its value. Order is kept,
     * and a repeated name is sent twice.
     */
    ArrayList<String> mParamName = new ArrayList<String>();
    ArrayList<String> mParamValue = new ArrayList<String>();
    ToodledoAccountInfo mAccountInfo;

    public ToodledoURL(ToodledoAccountInfo info) {
        mAccountInfo = info;
    }

    public void setMethod(int method) {
        mMethod = method;
    }

    public void addParam(String name, String value) {
        mParamName.add(name);
        mParamValue.add(value);
    }

    @Override
    public String toString() {
        return getUrl() + "?" + getParams();
    }

    /**
     * Each code is mapped to a path relative to the API root; any value without a case falls
     * through to "".
     */
    private String getMethodString() {
        switch (mMethod) {
            case METHOD_GET_USERID:
                return "account/lookup.php";
            case METHOD_GET_TOKEN:
                return "account/token.php";
            case METHOD_GET_ACCOUNT_INFO:
                return "account/get.php";
            case METHOD_GET_FOLDERS:
                return "folders/get.php";
            case METHOD_GET_CONTEXTS:
                return "contexts/get.php";
            case METHOD_ADD_FOLDER:
                return "folders/add.php";
            case METHOD_ADD_CONTEXT:
                return "contexts/add.php";
            case METHOD_EDIT_FOLDER:
                return "folders/edit.php";
            case METHOD_EDIT_CONTEXT:
                return "contexts/edit.php";
            case METHOD_GET_TASKS:
                return "tasks/get.php";
            case METHOD_GET_DELETED_TASKS:
                return "tasks/deleted.php";
            case METHOD_ADD_TASK:
                return "tasks/add.php";
            case METHOD_DELETE_TASK:
                return "tasks/delete.php";
            case METHOD_EDIT_TASK:
                return "tasks/edit.php";
            case METHOD_DELETE_FOLDER:
                return "folders/delete.php";
            case METHOD_DELETE_CONTEXT:
                return "contexts/delete.php";
            case METHOD_GET_NOTES:
                return "notes/get.php";
            case METHOD_GET_DELETED_NOTES:
                return "notes/deleted.php";
            case METHOD_ADD_NOTE:
                return "notes/add.php";
            case METHOD_DELETE_NOTE:
                return "notes/delete.php";
            case METHOD_EDIT_NOTE:
                return "notes/edit.php";
            default:
                return "";
        }
    }

    public static String getBaseSecureUrl() {
        // The property is read on every call, so changing it affects later URLs without rebuilding
        // any object.
        return System.getProperty(PROP_BASE_URL, BASE_SECURE_URL);
    }

    public String getUrl() {
        String method = getMethodString();
        // The path is joined with no separator, so a root supplied through the property must end
        // with "/" just as the default does.
        String url = getBaseSecureUrl() + method;

        return url;
    }

    public String getParams() {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        for (int i = 0; i < mParamName.size(); i++) {
            params.add(new BasicNameValuePair(mParamName.get(i), mParamValue.get(i)));
        }

        // Form-encodes the pairs as UTF-8 and joins them with "&"; a space becomes "+", so the
        // name "a b" is sent as "name=a+b".
        return URLEncodedUtils.format(params, "UTF-8");
    }
}
