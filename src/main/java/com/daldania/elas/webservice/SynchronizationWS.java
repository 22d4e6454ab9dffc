/*
 * Fetches one service method's answer with an HTTP GET and returns the whole body as UTF-8 text.
 * Any exception is logged and becomes null, including the IOException that getInputStream throws
 * for an error status, so callers must check for null.
 */
package com.daldania.elas.webservice;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls the company's synchronization web service, which answers in JSON.
 */
public class SynchronizationWS
{
   // address of the web service; a method name follows it
   private static final String SERVICE_URL = "http://www.webservice.example/SynchronizationWS/";

   /**
    * Makes an HTTP GET of the method with the given query parameters (none when null) and returns
    * the body, or null when the call fails or the service answers with an error status.
    */
   public static String executeGet(String method, String parameters)
   {
      HttpURLConnection c = null;
      try
      {
         // Parameters go in as given, without encoding: method m with a=1 requests SERVICE_URL +
         // "m?a=1".
         URL url = new URL(SERVICE_URL + method + (parameters == null ? "" : "?" + parameters));
         c = (HttpURLConnection) url.openConnection();
         c.setRequestMethod("GET");

         InputStream in = c.getInputStream();
         ByteArrayOutputStream body = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         int len;
         while ((len = in.read(buffer)) > 0)
            body.write(buffer, 0, len);
         in.close();
         return body.toString("UTF-8");
      }
      catch (Exception e)
      {
         Log.d("SynchronizationWS", method + ": " + e);
         return null;
      }
      finally
      {
         // Runs on success and failure alike, so the connection is released either way.
         if (c != null)
            c.disconnect();
      }
   }
}
