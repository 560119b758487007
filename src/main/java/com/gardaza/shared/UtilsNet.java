/*
 * Fetches data over HTTP with Apache HttpClient and parses responses into the project's JSON
 * objects. The context-taking getJSON sends a GET with an optional URL-encoded query and parses
 * the body only on status 200. getString builds a GET, PUT, POST or DELETE request, can attach a
 * body and one header, and returns the raw body whatever the status. The other getJSON passes its
 * arguments to getString and turns the text into a JSON object. Each call creates its own client
 * and shuts it down in a finally block, so no connection state is shared between calls.
 */
package com.gardaza.shared;

import android.content.Context;
import android.util.Log;

import com.gardaza.PI;
import com.gardaza.shared.json.PIJSONArray;
import com.gardaza.shared.json.PIJSONException;
import com.gardaza.shared.json.PIJSONObject;
import com.gardaza.shared.json.PIJSONTokener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class UtilsNet
{
    /**
     * Key under which the second getJSON stores a response whose top level is an array, so callers
     * read array responses through this key.
     */
    private static final String JSON_ARRAY = "array";

    public static PIJSONObject getJSON(Context ctx, String sURL, ArrayList<BasicNameValuePair> aFilter)
    {
        PIJSONTokener jsonTokener;
        PIJSONObject jsonDocument = null;
        // A null filter means no query string; for example, a single pair q = "a b" becomes
        // "q=a+b" and is appended after "?".
        String sFilter = (aFilter == null) ? (null) : (URLEncodedUtils.format(aFilter, "UTF-8"));

        HttpClient oClient = new DefaultHttpClient();
        try
        {
            HttpGet oRequest;

            if (sFilter == null)
                oRequest = new HttpGet(sURL);
            else
                oRequest = new HttpGet(sURL + "?" + sFilter);
            // Registers https on port 443 with the default SSL socket factory in this client's own
            // scheme registry before the request runs.
            Scheme oScheme = new Scheme("https", SSLSocketFactory.getSocketFactory(), 443);
            oClient.getConnectionManager().getSchemeRegistry().register(oScheme);
            HttpResponse oResponse = oClient.execute(oRequest);
            // Any status other than 200 skips parsing, so the method returns null.
            if (oResponse.getStatusLine().getStatusCode() == 200)
            {
                // Lines are rejoined with a "\n" after each one, so the parsed text always ends
                // with a newline.
                BufferedReader r = new BufferedReader(new InputStreamReader(oResponse.getEntity().getContent(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String sLine;
                while ((sLine = r.readLine()) != null)
                {
                    sb.append(sLine);
                    sb.append("\n");
                }
                PI.log("JSON " + sb.toString());
                jsonTokener = new PIJSONTokener(sb.toString());
                jsonDocument = new PIJSONObject(jsonTokener);
                return jsonDocument;
            }
        }
        catch (Exception e)
        {
            Log.e("PIA3", "Get JSON Error", e);
            PI.log("getJSON(" + sURL + ") " + e.toString());
        }
        finally
        {
            // Runs on every path, including the early return above, and releases the client's
            // connections.
            oClient.getConnectionManager().shutdown();
        }

        return jsonDocument;
    }

    public static String getString(String sURL, Object oParam, String sMethod, Header iHeader)
    {
        String sResult = null;

        HttpClient oClient = new DefaultHttpClient();
        try
        {
            HttpUriRequest oRequest = null;

            // The comparisons are case-sensitive, and any other method string leaves oRequest
            // null.
            if (sMethod.equals("GET"))
            {
                oRequest = new HttpGet(sURL);
            }

            else if (sMethod.equals("PUT"))
            {
                oRequest = new HttpPut(sURL);
            }

            else if (sMethod.equals("POST"))
            {
                oRequest = new HttpPost(sURL);
            }

            else if (sMethod.equals("DELETE"))
            {
                oRequest = new HttpDelete(sURL);
            }

            // Of the four request types, only PUT and POST can carry an entity, so oParam is
            // ignored for GET and DELETE.
            if (oRequest != null && oRequest instanceof HttpEntityEnclosingRequest && oParam != null)
            {
                HttpEntityEnclosingRequest oRequestWithEntity = (HttpEntityEnclosingRequest) oRequest;
                AbstractHttpEntity oEntity = null;
                // A String is sent as a UTF-8 form-urlencoded body and an AbstractHttpEntity is
                // used as given; any other type adds no body.
                if (oParam instanceof String)
                {
                    oEntity = new StringEntity((String) oParam, "UTF-8");
                    oEntity.setContentType("application/x-www-form-urlencoded");
                }
                else if (oParam instanceof AbstractHttpEntity)
                {
                    oEntity = (AbstractHttpEntity) oParam;
                }
                if (oEntity != null)
                {
                    oRequestWithEntity.setEntity(oEntity);
                }
            }

            if (iHeader != null)
            {
                oRequest.addHeader(iHeader);
            }

            // The status code is not checked here, so an error response's body is returned like a
            // successful one.
            HttpResponse oResponse = oClient.execute(oRequest);
            BufferedReader r = new BufferedReader(new InputStreamReader(oResponse.getEntity().getContent(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String sLine;
            while ((sLine = r.readLine()) != null)
            {
                sb.append(sLine);
                sb.append("\n");
            }
            sResult = sb.toString();
            GardaZaLog.logInfo("PIA3", sResult);
        }
        catch (Exception e)
        {
            // Any failure, including a null sMethod, is logged and leaves the result null.
            GardaZaLog.logError("PIA3", "", e);
        }
        finally
        {
            oClient.getConnectionManager().shutdown();
        }
        return sResult;
    }

    public static PIJSONObject getJSON(String sURL, Object oParam, String sMethod, Header iHeader)
    {
        PIJSONObject jsonDocument = null;
        String sJSON = UtilsNet.getString(sURL, oParam, sMethod, iHeader);
        if (sJSON != null)
        {
            try
            {
                PIJSONTokener jsonTokener = new PIJSONTokener(sJSON);
                try
                {
                    jsonDocument = new PIJSONObject(jsonTokener);
                }
                catch (PIJSONException e)
                {
                    // Not an object: parse as an array and wrap it
                    jsonTokener = new PIJSONTokener(sJSON);
                    // Parsing restarts from the beginning of sJSON because the failed object parse
                    // moved the first tokener forward; for example, "[1,2]" becomes
                    // {"array":[1,2]}.
                    PIJSONArray jsonArray = new PIJSONArray(jsonTokener);
                    jsonDocument = new PIJSONObject();
                    jsonDocument.put(JSON_ARRAY, jsonArray);
                }
            }
            catch (Exception e1)
            {
                // If the text parses neither as an object nor as an array, the error is logged and
                // null is returned.
                GardaZaLog.logError("PIA3", "", e1);
            }
        }
        return jsonDocument;
    }
}
