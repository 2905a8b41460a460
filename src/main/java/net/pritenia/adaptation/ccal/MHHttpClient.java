/*
 * Wraps one shared Apache HttpClient, built lazily by getHttpClient with 30-second connect and
 * read timeouts, plain HTTP on port 80 and HTTPS on port 443 through a socket factory that adds a
 * certificate check to the platform's default one. Static helpers build GET and POST requests,
 * fetch JSON, strings or small binary bodies, and upload a multipart file. The GET-by-URL helpers
 * and downloadStringPOST register their request in iHttpCurrentRequest under iSynch, throw if
 * another is registered, and clear it in finally, so abort can cancel the one in flight. POSTs
 * called on the UI thread are re-run on a worker thread through RunUrlRequest while the caller
 * blocks for the result.
 */
package net.pritenia.adaptation.ccal;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidObjectException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.ccal.multipart.MHFilePart;
import net.pritenia.adaptation.ccal.multipart.MHFilePartSource;
import net.pritenia.adaptation.ccal.multipart.MHMultipartEntity;
import net.pritenia.adaptation.ccal.multipart.MHNameValuePart;
import net.pritenia.adaptation.ccal.multipart.MHPart;
import net.pritenia.adaptation.elements.MHJSON;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.elements.MHXml;
import net.pritenia.adaptation.sal.MHSystem;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class MHHttpClient {

   /**
    * Socket factory whose sockets come from its own TLS context instead of the parent's; that
    * context checks server chains first with the default X509 manager built from the given key
    * store, then requires a hash match against cert2check.
    */
   static class MySSLSocketFactory
      extends SSLSocketFactory
   {

      SSLContext sslContext = SSLContext.getInstance("TLS");
      /**
       * The first X509TrustManager produced from the key store; all three methods of the wrapping
       * manager delegate to it, and it stays null if the factory yields none.
       */
      X509TrustManager iDefaultMngr = null;
      /**
       * Compared with MHUtils.MHCrypto.hash of each certificate in a server chain; the chain is
       * accepted only if one of them matches.
       */
      String cert2check = "pritenia";

      public MySSLSocketFactory(KeyStore truststore)
               throws Exception
      {
         super(truststore);
         TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
                  .getDefaultAlgorithm());
         KeyStore ks = truststore;
         // With no store given, loads the system CA file if it exists, otherwise the
         // AndroidCAStore key store; a failure is only logged, and tmf.init then gets ks as it
         // stands, which is null if getInstance itself threw.
         if (ks == null) {
            File f = new File("/system/etc/security/cacerts.bks");
            FileInputStream in = null;
            try {
               if (!f.exists()) {
                  ks = KeyStore.getInstance("AndroidCAStore");
                  ks.load(null, null);
               } else {
                  in = new FileInputStream(f);
                  ks = KeyStore.getInstance(KeyStore.getDefaultType());
                  ks.load(in, null);
               }
            }
            catch (Exception e) {
               MHUtils.MHLog.i("cert",e.getLocalizedMessage());
            }
            // Placed after the try/catch so the file stream is closed whether or not loading
            // failed; on the AndroidCAStore branch in is still null.
            MHUtils.closeNignoreException(in);
         }

         tmf.init(ks);
         // Keeps only the first X509 manager; the break stops later ones from replacing it.
         for (TrustManager trustManager : tmf.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
               iDefaultMngr = (X509TrustManager) trustManager;
               break;
            }
         }

         TrustManager tm = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType)
                     throws CertificateException
            {
               iDefaultMngr.checkClientTrusted(chain, authType);
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType)
                     throws CertificateException
            {
               // Runs first, so a chain the default manager rejects fails with its own
               // CertificateException before the hash check is reached.
               iDefaultMngr.checkServerTrusted(chain, authType);
               // the chain must also contain the pinned certificate
               boolean valid = false;
               // Any position in the chain may match, leaf or issuer; the loop stops at the first
               // hash equal to cert2check.
               for (X509Certificate c : chain) {
                  String h = MHUtils.MHCrypto.hash(c);
                  if (h.equals(cert2check)) {
                     valid = true;
                     break;
                  }
               }

               if (valid == false) {
                  throw new CertificateException(
                           "certificate validation failed, invalid certificate");
               }
            }

            public X509Certificate[] getAcceptedIssuers() {
               return iDefaultMngr.getAcceptedIssuers();
            }
         };

         // Installs only the wrapping manager; the null key managers and random source leave those
         // to the provider's defaults.
         sslContext.init(null, new TrustManager[] { tm }, null);
      }

      /**
       * Both overrides take sockets from sslContext, so the extra chain check applies to layered
       * sockets made over an existing connection and to unconnected ones alike.
       */
      @Override
      public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
               throws IOException, UnknownHostException
      {
         return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
      }

      @Override
      public Socket createSocket()
               throws IOException
      {
         return sslContext.getSocketFactory().createSocket();
      }
   }

   /**
    * Lock for lazy creation of the client and for the checks and updates of iHttpCurrentRequest.
    */
   private static Object iSynch = new Object();
   private static HttpClient iHttpClient = null;
   /**
    * The request abort() can cancel; set by the single-request helpers under iSynch and cleared in
    * their finally blocks.
    */
   static HttpUriRequest iHttpCurrentRequest = null;
   
   public static void open()
   {
      // 30000 ms becomes both the connection timeout and the socket read timeout.
      iHttpClient = createHttpClient(30000);
   }
   
   static HttpClient getHttpClient()
   {
      
      // Creation happens under iSynch so concurrent first calls build one client; the return below
      // reads the field outside the lock.
      synchronized (iSynch) {
         if (iHttpClient == null)
            open();
      }
      return iHttpClient;
   }
   
   public static HttpGet openGET(String url)
   {
      HttpGet req = new HttpGet(url);
      req.setHeader("User-Agent", "Pritenia");
      return req;
   }
   
   public static HttpPost openPOST(String url)
   {
      HttpPost req = new HttpPost(url);
      req.setHeader("User-Agent", "Pritenia");
      // Host is set explicitly from the parsed URL's host name, which excludes any port.
      String h = req.getURI().getHost();
      req.setHeader("Host",  h);
      return req;
   }
   
   public HttpResponse execute(HttpUriRequest r)
    throws Exception
   {
      // The one instance method; runs r on the shared client without registering it, so abort
      // cannot cancel it.
      return getHttpClient().execute(r);
   }

   public static void abort()
   {
      synchronized (iSynch) {
         // Only a registered request can be aborted; with none in flight this does nothing.
         if (iHttpCurrentRequest != null)
            iHttpCurrentRequest.abort();
      }
   }

   /**
    * If the socket factory constructor throws, the error is printed and null is returned, which
    * open stores in iHttpClient.
    */
   private static HttpClient createHttpClient(int aTimeout)
   {
      HttpParams httpParams = new BasicHttpParams();
      HttpConnectionParams.setConnectionTimeout(httpParams, aTimeout);
      HttpConnectionParams.setSoTimeout(httpParams, aTimeout);

      SchemeRegistry schemeRegistry = new SchemeRegistry();
      schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      final KeyStore trustStore = null;
      DefaultHttpClient client = null;
      try {
         SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
         schemeRegistry.register(new Scheme("https", sf, 443));
         // The thread-safe connection manager lets one client serve requests from several threads,
         // such as a RunUrlRequest worker and another caller.
         client = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams,
                  schemeRegistry), httpParams);
      }
      catch (Exception e) {
         e.printStackTrace();
      }

      return client;
   }

   public static void close()
   {
      // Shuts down pooled connections and clears the field, so the next getHttpClient call builds
      // a new client.
      if (iHttpClient != null){
         iHttpClient.getConnectionManager().shutdown();
         iHttpClient = null;
      }
   }

   private static void singleRequestSafeGuard()
         throws IOException
   {
      // Throws instead of queueing when a registered request is still in flight; callers hold
      // iSynch so this check and their assignment that follows happen as one step.
      if (iHttpCurrentRequest != null) {
         MHSystem.MHResources res = MHSystem.MHResources.get();
         String s = res.getString(R.string.http_req_active);
         // The resources handle is released once the message text has been read, before throwing.
         res.destroy();
         throw new IOException(s);
      }
   }

   public static JSONObject downloadJSONObject(HttpUriRequest httpReq)
         throws Exception
   {

      // BasicResponseHandler returns the body as text and throws for status codes of 300 and
      // above, so HTTP errors arrive as exceptions.
      ResponseHandler<String> responseHandler = new BasicResponseHandler();
      String result = getHttpClient().execute(httpReq, responseHandler);
      if (result == null) {
         throw new IOException(httpReq.getURI().toString() + " not found");
      }
      // A body that is not JSON is treated as a property list: parsed into a map, serialized to a
      // JSON string, then parsed again below.
      if(!MHJSON.isJSONString(result)){
         Map<String, Object> map = MHXml.plist2Map(result);
         result = (new MHJSON.Java2JSON()).getJstrFrom(map);
      }
     return new JSONObject(result);
   }

   /**
    * Registers a GET as the current request so abort can stop it; the catch blocks rethrow
    * unchanged, and the finally block always clears the registration.
    */
   public static JSONObject downloadJSONObject(String url)
         throws Exception
   {
      // Creates the shared client if needed before the request is registered and executed.
      getHttpClient();
      synchronized (iSynch) {
         singleRequestSafeGuard();
         iHttpCurrentRequest = new HttpGet(url);
      }
      try {
         return downloadJSONObject(iHttpCurrentRequest);
      }
      catch (ClientProtocolException e) {
         throw e;
      }
      catch (IOException e) {
         throw e;
      }
      catch (JSONException e) {
         throw e;
      }
      finally {
         synchronized (iSynch) {
            iHttpCurrentRequest = null;
         }
      }     
   }
   
   public static byte[] downloadBinaryGET(String url)
   throws Exception
   {      
      ByteArrayOutputStream bout = null;
      // The body below reads iHttpClient directly, so this call must come first to create it.
      getHttpClient();
      synchronized (iSynch) {
         singleRequestSafeGuard();
         iHttpCurrentRequest = new HttpGet(url);
      }
      
      try {
         HttpClient httpclient = iHttpClient;
         HttpResponse response = null;
         try {
            response = httpclient.execute(iHttpCurrentRequest);
            HttpEntity ent = response.getEntity();
            
            // Only a declared length from 1 to 47999 bytes is read; an unknown length (-1), zero
            // or a larger body returns null without an error, e.g. a 50000-byte response gives
            // null. Its body is still read to the end, so the connection goes back to the pool.
            long l = ent.getContentLength();
            if (  (0 < l) && (l < 48000L)) {
               
               // The declared length presizes the buffer, and the cast to int fits since l is
               // below 48000.
               bout = new ByteArrayOutputStream((int) l);            
               InputStream data = ent.getContent();         
               MHUtils.MHStream.copy(data, bout);      
               MHUtils.closeNignoreException(data);
               MHUtils.closeNignoreException(bout);
            }
            else
               ent.consumeContent();
         }
         catch (ClientProtocolException codep) {
            // Protocol errors are rethrown as IOException, keeping only the message.
            throw new IOException(codep.getLocalizedMessage());
         }
         catch (IOException codep) {
            throw codep;
         }
      } 
      finally {
         synchronized (iSynch) {
            iHttpCurrentRequest = null;
         }
      }
      // Null when the declared length was outside 1 to 47999, for example a chunked response that
      // declares no length.
      return bout!=null ? bout.toByteArray() : null;
   }

   /**
    * Both kinds of failure are passed to MHHttpErrorHandler with the URL before being rethrown;
    * protocol errors, including status 300 and above from BasicResponseHandler, become
    * IOException.
    */
   public static String downloadString(HttpUriRequest httpRequest)
         throws Exception
   {
      try {
         ResponseHandler<String> responseHandler = new BasicResponseHandler();
         return getHttpClient().execute(httpRequest, responseHandler);
      }
      catch (ClientProtocolException e) {
         MHHttpErrorHandler.handleException(e, httpRequest.getURI().toString());
         throw new IOException(e.getLocalizedMessage());
      }
      catch (IOException e) {
         MHHttpErrorHandler.handleException(e, httpRequest.getURI().toString());
         throw e;
      }
   }

   public static String downloadStringGET(String url)
         throws Exception
   {

      getHttpClient();
      synchronized (iSynch) {
         singleRequestSafeGuard();
         iHttpCurrentRequest = new HttpGet(url);
      }

      try {
         // Goes through downloadString, so failures here also reach MHHttpErrorHandler before the
         // registration is cleared.
         return downloadString(iHttpCurrentRequest);
      }
      finally {
         synchronized (iSynch) {
            iHttpCurrentRequest = null;
         }
      }
   }

   /**
    * Sends the file as a multipart body with a 'filename' text part and a binary part named key,
    * logs every response line, then throws for any status other than 200; the request is not
    * registered, so abort cannot stop it.
    */
   public static void uploadFilePOST(HttpPost req, String aFilePathName, String aFileName,
            String key)
            throws Exception
   {
      MHPart[] parts;
      getHttpClient();
      HttpResponse response = null;

      try {
         MHFilePartSource fs = new MHFilePartSource(new File(aFilePathName));
         parts = new MHPart[] { new MHNameValuePart("filename", aFileName, "utf-8"),
                  new MHFilePart(key, fs, "application/octet-stream", null) };
      }
      catch (Exception ex) {
         throw ex;
      }

      // set up the request with all the headers
      MHMultipartEntity ent = new MHMultipartEntity(parts, iHttpClient.getParams(), -1);

      req.setEntity(ent);
      response = getHttpClient().execute(req);

      StatusLine sc = response.getStatusLine();
      int responseCode = sc.getStatusCode();
      BufferedReader reader = new BufferedReader(new InputStreamReader(response
               .getEntity().getContent(), "utf-8"));
      String r;
      // The body is read to the end before the status check, so its lines are logged even for a
      // failed upload.
      while ((r = reader.readLine()) != null) {
         MHUtils.MHLog.i(ent.getClass().getSimpleName(), r);
      }

      if (responseCode != HttpStatus.SC_OK) {
         throw new IOException("upload failed with code: " + responseCode);
      }
   }

   /**
    * The content type is set on the entity rather than as a request header, and the entity is
    * wrapped in MHHttpUploadMonitor before being attached.
    */
   private static HttpPost buildSoapPOSTRequest(HttpPost httppost, MHXml aPostData)
         throws Exception
   {
      // Content-type
      BasicHeader cth = new BasicHeader(HTTP.CONTENT_TYPE,
               "application/soap+xml; charset=utf-8");
      String sData = aPostData.getContent();
      StringEntity se = new StringEntity(sData, "utf-8");
      se.setContentType(cth);
      httppost.setEntity(new MHHttpUploadMonitor(se));
      return httppost;
   }

   private static HttpPost buildStringPOSTRequest(HttpPost httppost, String aPostData)
         throws Exception
   {
      // Content-type
      httppost.setHeader(HTTP.CONTENT_TYPE, "text/xml; charset=utf-8");
      // The string is encoded as UTF-8, matching the charset named in the Content-Type header.
      httppost.setEntity(new MHHttpUploadMonitor(new StringEntity(aPostData, "utf-8")));
      return httppost;
   }
   
   private static HttpPost buildURLEncodedPOSTRequest(HttpPost httppost, Map<String, Object> aPostData)
            throws Exception
         {
            // Content-type
      httppost.setHeader("Accept",
               "text/html,application/xml," +
                        "application/xhtml+xml," +
                        "text/html;q=0.9,text/plain;q=" +
                        "0.8,image/png,*/*;q=0.5");
      
      httppost.setHeader(HTTP.CONTENT_TYPE,         "application/x-www-form-urlencoded;charset=utf-8");
            // Build the nameValuePairs for the body
            final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(aPostData.size());
            
            for (Map.Entry<String, Object> entry : aPostData.entrySet()) {           
               String key = entry.getKey();
               Object value = entry.getValue();                  
               // A null map value is sent as an empty string, e.g. {a=null, b=5} gives the body
               // a=&b=5, in the map's iteration order.
               nameValuePairs.add(new BasicNameValuePair(key, value !=null ? value.toString() : ""));
            }

            /*
             * Send the nameValue pairs for the body, uses UrlEncodedFormEntity so
             * it is x-www-form-urlencoded
             */
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
         return httppost;
   }
   
   /**
    * Writes a raw HTTP/1.0 SOAP POST over a default-factory TLS socket to port 443, using only the
    * URL's host and path, and returns every response line, status and headers included, joined
    * without separators; errors are printed and whatever was read so far, or null, is returned.
    */
   private static String sendPOSTviaSecureSocket(String url, String xml) {

      // Hostname
      String hostname = null;
      // Hostname IP
      InetAddress addr = null;
      // Port
      int port = 0;
      // Socket
      Socket sslsock = null;
      // Resource
      String path = null;
      // Buffers
      BufferedWriter wr;
      BufferedReader rd;
      // Buffer holder
      String line = null;

      String resp = null;
      // Try
      try {

         // Request URI
         URI uri = URI.create(url);

         // Hostname
         hostname = uri.getHost();

         // HTTPS Port
         port = 443;

         // Get host IP
         addr = InetAddress.getByName(hostname);

         // Initialize factory
         SocketFactory sxf = javax.net.ssl.SSLSocketFactory.getDefault();

         // Instantiate socket
         sslsock = sxf.createSocket(addr, port);

         // Resource
         path = uri.getPath();

         // Writer
         wr = new BufferedWriter(new OutputStreamWriter(sslsock.getOutputStream(),
                  "utf-8"));

         // Send header
         wr.write("POST " + path + " HTTP/1.0\r\n");
         wr.write("User-Agent: Pritenia\r\n");
         wr.write(String.format("Host: %s\r\n",hostname));
         // Content-Length counts UTF-8 bytes, not characters, matching the writer's encoding; e.g.
         // a body of 'é' gives 2.
         wr.write("Content-Length: " + xml.getBytes("utf-8").length + "\r\n");
         wr.write("Content-Type: application/soap+xml; charset=utf-8\r\n");
         wr.write("\r\n");

         // Send data
         wr.write(xml);
         wr.flush();

         // Response
         rd = new BufferedReader(new InputStreamReader(sslsock.getInputStream()));
         // Read response
         while ((line = rd.readLine()) != null) {
            System.out.println(line);
            if (resp != null) {
               resp += line;
            }
            else
               resp = line;
         }

      }
      // Error
      catch (Exception e) {
         e.printStackTrace();

      }
      // Done
      finally {

         // Check
         if (sslsock != null) {
            // Close
            try {
               // Runs in finally so the socket is closed after both success and failure; a failing
               // close is ignored.
               sslsock.close();
            }
            catch (IOException e) {
            }
         }

      }
      return resp;
   }
   
   /**
    * Runs a POST on a worker thread. The flag starts in the constructor, so waitUntilDone blocks
    * even if called before the thread begins.
    */
   public static class RunUrlRequest
      implements Runnable {
      /**
       * Selects which POST helper run() calls: the String-URL constructor picks 0, the HttpPost
       * constructor picks 1.
       */
      public static final int downloadStringPOST = 0;
      public static final int downloadStringPOSTReq = 1;

      private Object iData = null;
      private String iResult = null;
      /**
       * Set when the helper throws; waitUntilDone rethrows it on the waiting thread.
       */
      protected Exception iException = null;
      private MHUtils.MHThreadCtrlFlag iFlag = new MHUtils.MHThreadCtrlFlag();

      /**
       * Holds either a String or an HttpPost, cast back in run() according to iMethod.
       */
      private Object iUrl;

      private int iMethod;

      public RunUrlRequest(String url, Object aData) {
         iUrl = url;
         iMethod = downloadStringPOST;
         iData = aData;
         iFlag.start();
      }

      public RunUrlRequest(HttpPost url, Object aData) {
         iUrl = url;
         iMethod = downloadStringPOSTReq;
         iData = aData;
         iFlag.start();
      }

      @Override
      public void run()
      {
         try {
            switch (iMethod) {
               case downloadStringPOST:
                  iResult = MHHttpClient.downloadStringPOST((String) iUrl, iData);
                  break;

               case downloadStringPOSTReq:
                  iResult = MHHttpClient.downloadStringPOSTReq((HttpPost) iUrl, iData);
                  break;

               default:
                  break;
            }
         }
         catch (Exception e) {
            e.printStackTrace();
            iException = e;
         }
         // Placed after the catch, so a failing helper still releases the waiting thread.
         iFlag.stopNnotify();
      }

      public String waitUntilDone()
               throws Exception
      {
         iFlag.waitIfnotStopped();
         if (iException != null)
            throw iException;
         return iResult;
      }
   }

   /**
    * On the UI thread the call is re-run on a new worker thread while the caller blocks; there the
    * check is false and the body is chosen by data type: a Map is form-encoded, a String goes as
    * text/xml, and an MHXml of type SOAP_REQUEST as SOAP; other types throw
    * InvalidObjectException, and null data throws NullPointerException when the message is built.
    */
   public static String downloadStringPOSTReq(HttpPost httpPost, final Object aPostData)
            throws Exception
         {
            if (MHSystem.UIThreadMessageHandler.isUIThread()) {
               RunUrlRequest req = new RunUrlRequest(httpPost, aPostData);
               new Thread(req).start();
               return req.waitUntilDone();
            }
            HttpPost post;
            if (aPostData instanceof Map) {
               post = buildURLEncodedPOSTRequest(httpPost, (Map<String,Object>)aPostData);
            } else if (aPostData instanceof String) {
               post = buildStringPOSTRequest(httpPost, (String)aPostData);
            } else if ((aPostData instanceof MHXml) &&  ((MHXml)aPostData).getType() == MHXml.SOAP_REQUEST) {
               post = buildSoapPOSTRequest(httpPost, (MHXml)aPostData);
            } else
               throw new InvalidObjectException(String.format("aPostData type '%s' isn't supported", aPostData.getClass().getSimpleName()));
            MHUtils.MHLog.i(MHHttpClient.class.getSimpleName(), post.toString());
            
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            // Executes httpPost itself, since each builder sets its entity and headers on its
            // argument and returns it.
            return getHttpClient().execute(post, responseHandler);
         }
   /**
    * Unlike downloadStringPOSTReq, registers the POST as the current request so abort can stop it;
    * on the UI thread it first moves to a worker, where the registration happens.
    */
   public static String downloadStringPOST(String url, final Object aPostData)
         throws Exception
   {

      if (MHSystem.UIThreadMessageHandler.isUIThread()) {
         RunUrlRequest req = new RunUrlRequest(url, aPostData);
         new Thread(req).start();
         return req.waitUntilDone();
      }
   
      getHttpClient();
      synchronized (iSynch) {
         singleRequestSafeGuard();
         iHttpCurrentRequest = new HttpPost(url);
      }
      // Reads back the request just stored under iSynch to set its User-Agent before the body is
      // built.
      HttpPost httpPost = (HttpPost) iHttpCurrentRequest;
      httpPost.setHeader("User-Agent", "Pritenia");
      try {
         return downloadStringPOSTReq(httpPost, aPostData);         
      }
      catch (ClientProtocolException e) {
         e.printStackTrace();
         // Protocol errors, including status 300 and above from BasicResponseHandler, are printed
         // and rethrown as IOException with the same message.
         throw new IOException(e.getLocalizedMessage());
      }
      catch (IOException e) {
         throw e;
      }
      catch (Exception e) {
         e.printStackTrace();
         throw e;
      }
      finally {
         synchronized (iSynch) {
            iHttpCurrentRequest = null;
         }
      }
   }
}
