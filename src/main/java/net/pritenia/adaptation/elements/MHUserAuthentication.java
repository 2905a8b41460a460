/*
 * Authenticates the app's user once per process by choosing a strategy helper from the
 * authentication type, then either reusing a stored server response that is still fresh or posting
 * credentials to a server and saving the verified response in preferences. authenticateUser
 * creates the single shared instance, asks its helper for stored credentials, and starts either
 * the login activity (after the helper fills the shared required-field table) or the main
 * activity. The helpers differ in request format (a key/value map or nested XML), in how responses
 * are parsed and checked, in reauthentication period, and in whether a login screen may be shown.
 * Static readers then pull book entitlements and usage-log settings out of the same stored
 * credentials map.
 */
package net.pritenia.adaptation.elements;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.ccal.MHEventLogNUpload;
import net.pritenia.adaptation.ccal.MHHttpClient;
import net.pritenia.adaptation.sal.MHLauncher;
import net.pritenia.adaptation.sal.MHSystem;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;

/**
 * User authentication against a registration or validation server.
 */
public class MHUserAuthentication {
    
    /**
     * Passing this type to authenticateUser skips authentication entirely, because no instance is
     * created for it.
     */
    public static final int NONE = 0;
    /**
     * Shared table of login-form fields, keyed by view id, that the active helper refills just
     * before the login activity starts; destroy empties it.
     */
    public static MHMetadata.RequiredFields iRequiredFields = new MHMetadata.RequiredFields();
    /**
     * Preferences key under which the whole credentials map is saved, including the verified
     * server response nested under JSON_RESPONSE_CONFIG_OBJECT.
     */
    public static final String AUTH_CREDENTIALS_PROPERTY_KEY = "auth_credentials";
    /**
     * Credentials entry that, when it holds a nonzero number and no server response is stored,
     * lets authenticateUsingCredentials succeed without contacting the server.
     */
    static final String AUTH_SKIPPED_PROPERTY_KEY = "auth.skipped"; 
    /**
     * Single shared instance; non-null means authenticateUser has already run, and later calls
     * only log until destroy resets it.
     */
    private static MHUserAuthentication iMHUserAuthentication = null;
    /**
     * Strategy chosen in the constructor from the authentication type; every server, storage and
     * login-screen decision is delegated to it.
     */
    private HelperIntf iHelper = null;
    private int iAuthenticationType;
    /**
     * DEFAULT has the same value as INSTITUTIONAL, so the constructor treats both identically.
     */
    public static final int DEFAULT = 1;
    public static final int INSTITUTIONAL = 1;
    public static final int PDR_FREE = 2;
    public static final int INSTITUTIONAL_KEYINCSTM = 3;
    /**
     * Activity classes handed to MHLauncher: the login view when credentials are missing or
     * rejected, the main view otherwise.
     */
    Class<?> iLoginViewActivity;
    Class<?> iMainActivity;
    
    /**
     * Keys read from the server response map once it is stored under JSON_RESPONSE_CONFIG_OBJECT;
     * "books" maps book IDs to per-book maps that may carry expiration_date.
     */
    public static final String JSON_BOOKS_OBJECT = "books";
    public static final String JSON_RESPONSE_CONFIG_OBJECT="response_config";
    public static final String JSON_SERVER_BOOK_OBJECT = "book";
    public static final String JSON_EXPIRESAT = "expiration_date";
    public static final String JSON_SECRET_TOKEN_RESPONSE = "secret_response_token";
    /**
     * Written locally into the response map on each successful server authentication, then
     * compared with today to decide whether to reauthenticate.
     */
    public static final String JSON_LAST_REAUTHENTICATION_TIME = "last_reauthentication_time";
    public static final String JSON_USAGELOG_URL = "usagelog_url"; 
    public static final String JSON_USAGELOG_LOGIN = "usagelog_login";
    public static final String JSON_USAGELOG_PASSWD = "usagelog_passwd";
    public static final String JSON_ID = "institutional_id";
    
    /**
     * Construction is reached only through authenticateUser, which also guarantees the type is not
     * NONE.
     */
    protected MHUserAuthentication(Class<?> aLoginViewActivity, Class<?> aMainActivity,
            int aAuthenticationType) {
        iLoginViewActivity = aLoginViewActivity;
        iMainActivity = aMainActivity;
        iAuthenticationType = aAuthenticationType;
        switch(iAuthenticationType) {
            case INSTITUTIONAL :
                iHelper = new InstitutionalHelper();
                break;
            case PDR_FREE:
                iHelper = new PDRFreeHelper();
                break;
            case INSTITUTIONAL_KEYINCSTM :
                iHelper = new InstitutionalKeyInCstmHelper();
                break;
            default:
                // assertFalse with a true condition always throws, so an unknown type fails
                // construction instead of leaving iHelper null.
                Assert.assertFalse("MHUserAuthentication - not recognised authentication method", true);
                break;
        }
    }
    
    public final boolean isInstitutional() {
        return iAuthenticationType == INSTITUTIONAL;
    }
    
    public final boolean isPDRFree() {
        return iAuthenticationType == PDR_FREE;
    }
    
    /**
     * Returns null before authenticateUser has created an instance and after destroy.
     */
    public static MHUserAuthentication UserAuthentication() {
        return iMHUserAuthentication;
    }    
    
    /**
     * Clearing the shared instance lets a later authenticateUser call build a fresh helper and run
     * the whole flow again.
     */
    public void destroy() {
        MHUtils.MHLog.i(getClass().getSimpleName(), "destroy");
        iMHUserAuthentication = null;
        iRequiredFields.clear();
    }
    
    /**
     * In the case when we can't authenticate and when developer 
     * did not allow to show of login window means that applications have
     * to exit.
     * 
     * @return true when we will fail to authenticate and when developers
     *         code has to exit application. Otherwise return false.
     */
    public boolean shouldExit() {
        // Only InstitutionalKeyInCstmHelper can answer true, and only after authenticateUser found
        // no usable credentials and asked whether to show the login screen.
        return iHelper.shouldExit();
    }

    public Class<?> maniActivity() {
        return iMainActivity;
    }
    
    /**
     * The helper must fill iRequiredFields before the login activity starts, since that table
     * tells the login screen which fields to show and how to validate them.
     */
    void showUserLoginViewActivity(Object aContext) {
        iHelper.fillRequiredFields();
        MHLauncher.startActivity(aContext, iLoginViewActivity);
    }
    
    /**
     * Posts credentials to the helper's URL and, on a verified response, stamps it with today's
     * date, nests it inside aCredentials and saves the whole map to preferences; any failure
     * throws IOException. aCredentials is changed in place in both outcomes.
     */
    public void authenticateWithServerUsingCredentials(Map<String, Object> aCredentials) throws Exception {
        String pageDownloadedAsString = null;
        // The request body is built before the connection is opened; for institutional auth it is
        // a copy of the credentials plus vendor token and device id, for PDR free auth an XML
        // document.
        Object reqObject = iHelper.fillPostRequestObject(aCredentials);
        HttpPost postRequest = null;
        postRequest = MHHttpClient.openPOST(iHelper.getAuthenticationUrl());
        int httpErr = HttpStatus.SC_OK;
        // An HTTP error status is caught and kept rather than rethrown, so the 402 case below can
        // still drop a stored response; other exceptions propagate to the caller.
        try {
            pageDownloadedAsString = MHHttpClient.downloadStringPOSTReq(postRequest, reqObject);
        } catch(HttpResponseException resEx) {
            httpErr = resEx.getStatusCode();
        }

        if(pageDownloadedAsString != null) {
            // Leading whitespace is stripped so that JSON, plist or XML detection and parsing see
            // the document's first real character.
            pageDownloadedAsString = pageDownloadedAsString.replaceAll("^\\s+","");
            Map<String, Object> map = iHelper.extractResponseMap(pageDownloadedAsString);
            String errMsg = iHelper.verifyResponse(map);            
            if(errMsg == null) {
                Date today = new Date();
                String sToday = MHUtils.MHDate.formatToServer(today);
                // The timestamp is stored in server date format so authenticateUsingCredentials
                // can parse it back with parseFromServer.
                map.put(JSON_LAST_REAUTHENTICATION_TIME, sToday);
                aCredentials.put(JSON_RESPONSE_CONFIG_OBJECT, map);
                MHSystem.MHPreferences defaults = MHSystem.MHPreferences.create();
                Object editor = defaults.openEdit();
                // Saving the whole credentials map, not just the response, lets
                // getStoredCredentials return everything needed to reauthenticate later without
                // the login screen.
                defaults.putMap(editor, MHUserAuthentication.AUTH_CREDENTIALS_PROPERTY_KEY, aCredentials);
                defaults.closeEdit(editor);
                defaults.destroy();
                // Event logging starts only after credentials are saved, since
                // getEventLogInfoFromCredentials reads the usage-log settings from those stored
                // preferences.
                MHEventLogNUpload.start(MHUrlBuilder.getPersistentStoreDirPath());
                MHEventLogNUpload.log(new MHEventLog.MHLaunchEvent());
                return;
            } else {
                // A 402 Payment Required status removes any previously stored response from the
                // in-memory credentials, so the caller's final check sees no response and reports
                // failure.
                if(httpErr == HttpStatus.SC_PAYMENT_REQUIRED) {
                	aCredentials.remove(JSON_RESPONSE_CONFIG_OBJECT);
                }
                errMsg = "Authentication Error: " + errMsg;
                throw new IOException(errMsg);
            }            
        }
    	// Reached when no body was downloaded, for example after an HTTP error status; the same
    	// 402 rule applies before throwing.
    	if(httpErr == HttpStatus.SC_PAYMENT_REQUIRED) {
    		aCredentials.remove(JSON_RESPONSE_CONFIG_OBJECT);
    	}
        throw new IOException("Authentication Error: missing server response");
    }

    
    /**
     * Returns true without a server call when a stored response still verifies and is younger than
     * the helper's period, or when no response is stored and the skipped flag is nonzero.
     * Otherwise it reauthenticates, shows any error as text, and reports whether a response object
     * is present afterwards.
     */
    boolean authenticateUsingCredentials(Map<String, Object> aCredentials) {        
        Object responseMap = aCredentials.get(JSON_RESPONSE_CONFIG_OBJECT);
        // A response that is not a Map is treated like a missing one and falls through to the
        // skipped-flag check.
        if(responseMap != null && Map.class.isInstance(responseMap)) {
            Map<String, Object> map = (Map<String, Object>)responseMap;
            String errMsg = iHelper.verifyResponse(map);
            if(errMsg == null) {
                Date lastAuth = null;
                long daysPast = -1;
                Object dt = map.get(JSON_LAST_REAUTHENTICATION_TIME);
                if(dt != null && dt instanceof String) {
                    lastAuth = MHUtils.MHDate.parseFromServer((String)dt);
                    if(lastAuth != null) {
                        // Passing null as the second date measures against the present; with the
                        // institutional period of 3, a response stamped two days ago is reused and
                        // one stamped three days ago forces a server call.
                        daysPast = MHUtils.MHDate.calcDayDifference(lastAuth, null);
                        // With PDR free auth the period is Integer.MAX_VALUE, so a stored response
                        // that verifies is reused regardless of its age.
                        if(daysPast < iHelper.getReauthenticationPeriodInDays()) {
                            MHEventLogNUpload.start(MHUrlBuilder.getPersistentStoreDirPath());
                            MHEventLogNUpload.log(new MHEventLog.MHLaunchEvent());
                            return true;
                        }
                    }                
                }
            }
        } else {      
            responseMap = aCredentials.get(AUTH_SKIPPED_PROPERTY_KEY);
            if(responseMap != null && Number.class.isInstance(responseMap)) {
                if(((Number)responseMap).intValue() != 0) {                    
                    return true;
                }
            }
        }
        MHSystem.UIThreadMessageHandler.showText(MHSystem.MHResources.AUTHENTICATING_USER);
        // The skip flag is removed before contacting the server so a skip recorded earlier cannot
        // outlive a fresh authentication attempt.
        aCredentials.remove(AUTH_SKIPPED_PROPERTY_KEY);
        try {
            authenticateWithServerUsingCredentials(aCredentials);
        } catch (UnknownHostException e) {
            MHSystem.UIThreadMessageHandler.showText(AUTHENTICATION_ERROR + ": Unknow Host:" + e.getLocalizedMessage());
        } catch(IOException e) {
            MHSystem.UIThreadMessageHandler.showText(AUTHENTICATION_ERROR + ": " + e.getLocalizedMessage());
        } catch (Exception e) {
            MHSystem.UIThreadMessageHandler.showText(AUTHENTICATION_ERROR + ": " + e.getLocalizedMessage());
        }        

        // After a failed server call a response stored earlier is still in the map, so this
        // returns true unless that response was removed because of a 402 status.
        return (aCredentials.get(JSON_RESPONSE_CONFIG_OBJECT) != null);
    }    
    
    /**
     * Allows letters, digits, hyphen, dot, apostrophe and space; it checks the first-name field on
     * both login forms.
     */
    public static final String NAMEVALIDATIONREGEX = "^[A-Za-z0-9-\\.\\' ]+$";
    /**
     * Begin authenticate user process. When satisfied calls activity 
     * aMainActivity otherwise shows login UI set as aLoginViewActivity
     * 
     * @param aContext  Activity context when start call from Activity. In 
     *                  other cases (when call startActivity
     *                  from not Activity derived class) use null.
     * @param aLoginViewActivity Login activity View name.
     * @param aMainActivity      Main activity View. 
     */
    public static void authenticateUser(Object aContext, 
            Class<?> aLoginViewActivity, Class<?> aMainActivity, 
            int aAuthenticationType) {
        // The institutional URLs are static and must be set before the helper is used, because
        // InstitutionalHelper.getAuthenticationUrl returns REGISTER_POST_URL.
        if(iMHUserAuthentication == null && aAuthenticationType != NONE) {
            Institutional.REGISTER_SERV_NAME = MHCustomisation.registerInstitutionalServerUrl();
            Institutional.REGISTER_POST_URL = Institutional.REGISTER_SERV_NAME + "/users/"
                + "institutional_register_device.plist?";
            iMHUserAuthentication = new MHUserAuthentication(aLoginViewActivity, aMainActivity, aAuthenticationType);
            Map<String, Object> map = iMHUserAuthentication.iHelper.getStoredCredentials(); 
            // The login screen is shown only when credentials are missing or rejected and the
            // helper allows it; the short-circuit means shouldShowUserLoginViewActivity is asked
            // only on failure, which is when InstitutionalKeyInCstmHelper marks its pending exit.
            if((map == null || !iMHUserAuthentication.authenticateUsingCredentials(map)) &&
               iMHUserAuthentication.iHelper.shouldShowUserLoginViewActivity()) {
                iMHUserAuthentication.showUserLoginViewActivity(aContext);
            } else {
                // Also reached when authentication failed but the helper refused the login screen;
                // the main activity is then expected to check shouldExit.
                MHLauncher.startActivity(aContext, aMainActivity);
            }
        } else {
            MHUtils.MHLog.i("authentication", String.format("authenticateUser again %s, %d", iMHUserAuthentication != null? "not null":"null",
                    aAuthenticationType));
        }
    }
    

    
    
    /**
     * Reads the saved credentials and returns the "books" entry of the nested response map; if the
     * response entry is missing or not a Map, "books" is looked up in the top-level credentials
     * map instead. Returns null when nothing is stored.
     */
    public static Object getBooksObjectFromCredentials() {
         MHSystem.MHPreferences defaults = MHSystem.MHPreferences.create();
         Map<String, Object> map = defaults.getMap(AUTH_CREDENTIALS_PROPERTY_KEY);
         defaults.destroy();
         Object books = null;
         if(map != null) {
             books = map.get(MHUserAuthentication.JSON_RESPONSE_CONFIG_OBJECT);
             if(books != null && books instanceof Map<?,?>) {
                 map = (Map<String, Object>)books;
             }
             books = map.get(MHUserAuthentication.JSON_BOOKS_OBJECT);
         }
         return books;
    }
    
    
    /**
     * Joins the short form of every book ID with commas, in the map's key iteration order; for
     * book keys A and B it yields shortBookIDFor(A) + "," + shortBookIDFor(B). Returns null when
     * there are no books or the books object is not a Map.
     */
    public static String booksListFromCredentials() {
        String list = null;
        Object books = getBooksObjectFromCredentials();
        if(books != null && Map.class.isInstance(books)) {
            Map<String, Object> myMap = (Map<String, Object>)books;
            Set<String> books_keys_set 	= myMap.keySet();
            for(String key:books_keys_set) {
            	if(list == null) {
            		list = MHUrlBuilder.shortBookIDFor(key);
            	} else {
            		list += ",";
            		list += MHUrlBuilder.shortBookIDFor(key);
            	}
            }
        }
        return list;
    }
    
    /**
     * Copies a book's expiration date from a books map into the entry; a null map means the stored
     * credentials are read instead. The entry is left unchanged when the book, its map or a usable
     * date is missing.
     */
    public static void completeForBook(MHMetadata.BookListEntry aBookListEntry, Map<String, Object> map) {
    	if(map == null) {
    		Object books = getBooksObjectFromCredentials();
            if(books == null) return;
            if(Map.class.isInstance(books)) {
                map = (Map<String, Object>)books;
            }
            else {
                return;
            }
    	}
        Object obook = null;	
        if(Map.class.isInstance(obook = map.get(aBookListEntry.bookID))) {
            Map<String, Object> mObook = (Map<String, Object>)obook;
            Object t = null;
            if((t = mObook.get(JSON_EXPIRESAT)) != null) {
                // The date may come as a server-format string (parsed here) or as a Date object,
                // depending on how the response was decoded.
                if(String.class.isInstance(t)) {
                    aBookListEntry.expiresAt = MHUtils.MHDate.parseFromServer((String)t);
                } else {
                    if(Date.class.isInstance(t)) {
                        aBookListEntry.expiresAt = (Date)t;
                    }
                }
            }
        }
   }
     
    
    /**
     * True only when the stored books object is a Map with at least one entry.
     */
    public static boolean userHasSubscribedBooks() {
    	Object books = getBooksObjectFromCredentials();
    	if(books != null && Map.class.isInstance(books)) {
    		Map<String, Object> myMap = (Map<String, Object>)books;
    		return myMap.size() > 0;
    	}
    	return false;
    }
    
    /**
     * Usage-log settings for event upload; fields stay null when the stored response carries no
     * usage-log URL.
     */
    public static class EventLogInfo {
        public String iUrl = null;
        public String iUserName = null;
        public String iPassword = null;
        public String iUserId = null;
    }
    
    /**
     * Returns null when no credentials are stored; otherwise always returns an object with the
     * user id, and adds URL, login and password only when a user id exists and the stored response
     * includes usagelog_url.
     */
    public static EventLogInfo getEventLogInfoFromCredentials() {
    	MHSystem.MHPreferences defaults = MHSystem.MHPreferences.create();
        Map<String, Object> credentials = defaults.getMap(AUTH_CREDENTIALS_PROPERTY_KEY);
        defaults.destroy();
        EventLogInfo eli = null;
        if(credentials != null) {
            // The user id is taken from the license key first, then the institutional email, then
            // the PDR free email, so the first present key wins.
            String userId = (String)credentials.get("license_key");
            if(userId == null) {
                userId = (String) credentials.get(Institutional.JSON_EMAIL);
                if(userId == null) {
                    userId = (String) credentials.get(PDRFree.JSON_XML_EMAIL);
                }
            }
            eli = new EventLogInfo();
            eli.iUserId = userId;
            Object responseObj = credentials.get(MHUserAuthentication.JSON_RESPONSE_CONFIG_OBJECT);
            if (userId != null && responseObj != null && Map.class.isInstance(responseObj)) {
                Map<String, Object> response = (Map<String, Object>)responseObj;
                String urlStrings = (String) response.get(MHUserAuthentication.JSON_USAGELOG_URL);
                if(urlStrings != null) {
                    eli.iUrl = urlStrings;
                    eli.iUserName = (String)response.get(MHUserAuthentication.JSON_USAGELOG_LOGIN); 
                    eli.iPassword = (String)response.get(MHUserAuthentication.JSON_USAGELOG_PASSWD);
                }
            }
        } 
        return eli;
    }

    public static final String AUTHENTICATION_ERROR = "Authentication Error"; 
    
    /**
     * One implementation per authentication type; MHUserAuthentication calls these methods in the
     * order getStoredCredentials, verifyResponse, fillPostRequestObject, getAuthenticationUrl,
     * extractResponseMap, with fillRequiredFields only before showing the login screen.
     */
    private interface HelperIntf {
        Map<String, Object> getStoredCredentials();
        void fillRequiredFields();
        // return null means there is no error 
        // in response
        String verifyResponse(Map<String, Object> aRespMap);
        Map<String, Object> extractResponseMap(String aResponse) throws Exception;
        /**
         * The returned object becomes the POST body passed to MHHttpClient.downloadStringPOSTReq,
         * either a Map or an MHXml document.
         */
        Object fillPostRequestObject(Map<String, Object> aCredentials);
        /**
         * Number of whole days a stored, verified response may be reused before the server must be
         * asked again.
         */
        int  getReauthenticationPeriodInDays();
        String getAuthenticationUrl();
        boolean shouldShowUserLoginViewActivity();
        
        /**
         * In the case when we can't authenticate and when developer 
         * did not allow to show of login window means that applications have
         * to exit.
         * 
         * @return true when we will fail to authenticate and when developers
         *         code has to exit application. Otherwise return false.
         */
        boolean shouldExit();
    }
    
    /**
     * Shared defaults: stored credentials come from preferences, the login screen is always
     * allowed, and exit is never requested.
     */
    private abstract static class Helper implements HelperIntf {
        @Override
        public Map<String, Object> getStoredCredentials() {
            MHSystem.MHPreferences defaults = MHSystem.MHPreferences.create();
            Map<String, Object> map = defaults.getMap(AUTH_CREDENTIALS_PROPERTY_KEY);
            // The preferences wrapper is released right after reading; the returned map is all the
            // caller needs.
            defaults.destroy();
            return map;
        }
        
        @Override
        public boolean shouldShowUserLoginViewActivity() {
            return true;
        }
        
        @Override
        public boolean shouldExit() {
            return false;
        }
    }
    
    /**
     * Institutional authentication posts the credentials as a key/value map and accepts a JSON or
     * plist response that echoes the expected secret token.
     */
    private static class InstitutionalHelper extends Helper {
        @Override
        public void fillRequiredFields() {
            iRequiredFields.clear();
            // Institutional login allows the form to be skipped when its fields are blank, unlike
            // PDR free login.
            iRequiredFields.ibAllowsSkipWhenFieldsBlank = true;
            iRequiredFields.put(R.id.edt_name, new MHMetadata.RequiredFields.FieldInfo(NAMEVALIDATIONREGEX, 
                    Institutional.JSON_FIRSTNAME));
            // An empty pattern is passed for surname and license key instead of a validation
            // expression, while the name and email fields get real expressions.
            iRequiredFields.put(R.id.edt_surname, new MHMetadata.RequiredFields.FieldInfo("", Institutional.JSON_LASTNAME));
            iRequiredFields.put(R.id.edt_email, new MHMetadata.RequiredFields.FieldInfo("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}$", Institutional.JSON_EMAIL));
            iRequiredFields.put(R.id.edt_key, new MHMetadata.RequiredFields.FieldInfo("", Institutional.JSON_LICENSEKEY));
        }
        
        @Override
        public Object fillPostRequestObject(Map<String, Object> aCredentials) {
            // The caller's map is copied so the vendor token and device id added here are sent but
            // never saved with the credentials.
            Map<String, Object> map = new HashMap<String, Object>();
            map.putAll(aCredentials);
            if(map.get(Institutional.JSON_VENDORTOKEN) == null) {
                map.put(Institutional.JSON_VENDORTOKEN, Institutional.secretToken());
            }
            if(map.get(Institutional.JSON_DEVICEID) == null) {
                map.put(Institutional.JSON_DEVICEID, MHSystem.deviceUUID());
            }
            return map;
        }

        @Override
        public Map<String, Object> extractResponseMap(String aResponse) throws Exception {
            Map<String, Object> map;
            // The response format is detected from its content, so the server may answer in either
            // JSON or an Apple plist.
            if(MHJSON.isJSONString(aResponse)) {
                MHJSON.JSON2Java json2Java = new MHJSON.JSON2Java();
				map = json2Java.getMap(aResponse);
			} else {
				map = MHXml.plist2Map(aResponse);
			}
            return map;
        }

        @Override
        public String verifyResponse(Map<String, Object> aRespMap) {
            Object token  = aRespMap.get(JSON_SECRET_TOKEN_RESPONSE);
            String errMsg = null;
            // The response is accepted only if it contains the expected secret token as an exact
            // string match; any other value, a missing key or a non-string yields the error
            // message.
            if(token != null && token instanceof String &&
                    token.equals(Institutional.secretTokenResponse())) {
                
            } else {
                errMsg = "An invalid token in authentication response";
            }
            return errMsg;
        }

        @Override
        public String getAuthenticationUrl() {
            return Institutional.REGISTER_POST_URL;
        }

        @Override
        public int getReauthenticationPeriodInDays() {
            // A stored institutional response is reused for up to three days before the server is
            // contacted again.
            return 3;
        }        
    }
    
    /**
     * Institutional authentication with no login screen: when nothing is stored it makes up
     * credentials from fixed values and a key derived from the customisation postfix, and on
     * failure it asks the app to exit.
     */
    private static class InstitutionalKeyInCstmHelper extends InstitutionalHelper {
        
        /**
         * Set once the flow asks whether to show the login screen, which only happens after
         * authentication failed; shouldExit reports it.
         */
        private boolean ibPendingExit = false;
        
        @Override
        public Map<String, Object> getStoredCredentials() {
            Map<String, Object> map = super.getStoredCredentials();
            if(map == null) {
                // The postfix must be non-null and at least 33 characters long, because characters
                // at positions up to 32 are read from it below.
                String pfix = MHCustomisation.logPostfix();
                Assert.assertTrue("pfix has to be != null in InstitutionalKeyInCstmHelper::getStoredCredentials", pfix != null);
                map = new HashMap<String, Object>();
                map.put(Institutional.JSON_FIRSTNAME, "LogIn");
                map.put(Institutional.JSON_LASTNAME, "Cstm");
                map.put(Institutional.JSON_EMAIL, MHConstants.SUPPORT_EMAIL);
                // The key is the fixed prefix followed by seven characters picked from fixed
                // positions of the postfix, so the same postfix always produces the same key.
                String key = new String("H_P-");
                key += pfix.charAt(3);
                key += pfix.charAt(20);
                key += pfix.charAt(8);
                key += pfix.charAt(32);
                key += pfix.charAt(15);
                key += pfix.charAt(0);
                key += pfix.charAt(27);                
                // These made-up credentials are saved to preferences only after the server accepts
                // them in authenticateWithServerUsingCredentials.
                map.put(Institutional.JSON_LICENSEKEY, key);
            }
            return map;
        }
        
        @Override
        public boolean shouldShowUserLoginViewActivity() {
            // Refusing the login screen is the failure signal here, so the pending exit is
            // recorded at the same moment.
            ibPendingExit = true;
            return false;
        }
        
        @Override
        public boolean shouldExit() {
            return ibPendingExit;
        }        
    }
     
   
    /**
     * PDR free authentication sends the practitioner's details as a nested XML validation request
     * and accepts a response whose validationStatus is "validated".
     */
    private static class PDRFreeHelper extends Helper {
        private static final String PDRFREE_AUTHENTICATE_PDRVENDOR_LICENSEKEY = "VENDOR_LICENSE_KEY_PLACEHOLDER";
        
        @Override
        public void fillRequiredFields() {
            PDRFree.DeaNpiCheck deaCheck = new PDRFree.DeaNpiCheck();
            PDRFree.DeaNpiCheck npiCheck = new PDRFree.DeaNpiCheck();
            
            iRequiredFields.clear();
            // Blank fields cannot be skipped here, so the practitioner must complete the form.
            iRequiredFields.ibAllowsSkipWhenFieldsBlank = false;
            iRequiredFields.put(R.id.edt_name, new MHMetadata.RequiredFields.FieldInfo(NAMEVALIDATIONREGEX, 
                    PDRFree.JSON_XML_FIRSTNAME));
            iRequiredFields.put(R.id.edt_surname, new MHMetadata.RequiredFields.FieldInfo("", PDRFree.JSON_XML_LASTNAME));
            iRequiredFields.put(R.id.edt_email, new MHMetadata.RequiredFields.FieldInfo("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}$", PDRFree.JSON_XML_EMAIL));
            iRequiredFields.put(R.id.edt_address, new MHMetadata.RequiredFields.FieldInfo("", PDRFree.JSON_XML_ADDRESSLINE1));
            iRequiredFields.put(R.id.edt_address2, new MHMetadata.RequiredFields.FieldInfo(null, PDRFree.JSON_XML_ADDRESSLINE2));
            iRequiredFields.put(R.id.edt_city, new MHMetadata.RequiredFields.FieldInfo("", PDRFree.JSON_XML_CITY));
            iRequiredFields.put(R.id.edt_state, new MHMetadata.RequiredFields.FieldInfo(PDRFree.STATEVALIDATIONREGEX, PDRFree.JSON_XML_STATE));
            iRequiredFields.put(R.id.edt_zipcode, new MHMetadata.RequiredFields.FieldInfo(PDRFree.ZIPCODEVALIDATIONREGEX, PDRFree.JSON_XML_ZIPCODE));
            iRequiredFields.put(R.id.edt_specialty, new MHMetadata.RequiredFields.FieldInfo(null, PDRFree.JSON_SPECIALTY));
            // DEA and NPI checks are cross-linked: each field's check holds the other field's
            // FieldInfo, assigned inline here, so at least one of the two numbers must be filled
            // in.
            iRequiredFields.put(R.id.edt_deaNo, deaCheck.iPair = new MHMetadata.RequiredFields.FieldInfo(PDRFree.DEAVALIDATIONREGEX, PDRFree.JSON_XML_DEA, npiCheck));
            iRequiredFields.put(R.id.edt_npiNo, npiCheck.iPair = new MHMetadata.RequiredFields.FieldInfo(null, PDRFree.JSON_XML_NPI, deaCheck));        
        }
        
        /**
         * Element names in output order: the two wrapper elements, the license key, three personal
         * fields, then AddressBlock at index 6 with its five children, then DEA and NPI. The index
         * constants below depend on this order.
         */
        private static final String[] soapTags = {
            "IsValidatedPractitioner",
            "validationRequest",
            PDRFree.JSON_XML_LICENSEKEY,
            PDRFree.JSON_XML_FIRSTNAME,
            PDRFree.JSON_XML_LASTNAME,
            PDRFree.JSON_XML_EMAIL,            
            PDRFree.XML_ADDRESS_BLOCK,
            PDRFree.JSON_XML_ADDRESSLINE1,
            PDRFree.JSON_XML_ADDRESSLINE2,
            PDRFree.JSON_XML_CITY,
            PDRFree.JSON_XML_STATE,
            PDRFree.JSON_XML_ZIPCODE,
            PDRFree.JSON_XML_DEA,
            PDRFree.JSON_XML_NPI
        };
        /**
         * Index of the AddressBlock element and of its last child (Zip); changing soapTags
         * requires updating both.
         */
        private static final int ADDRESS_BLOCK_IDX_START = 6;
        private static final int ADDRESS_BLOCK_IDX_END   = 11;
        
        
        
        @Override
        public Object fillPostRequestObject(Map<String, Object> aCredentials) {
            // idx walks soapTags in order; the first three elements are written unconditionally
            // before the loop handles the optional fields.
            int idx=0;
            MHXml xml = new MHXml(1);
            xml.start();
            xml.startTag(soapTags[idx++]);
            xml.writeAttributes("xmlns=\"https://soap.example/\"");
            xml.startTag(soapTags[idx++]);
            xml.writeAttributes(null);
            xml.startTag(soapTags[idx++]);
            xml.writeValue(PDRFREE_AUTHENTICATE_PDRVENDOR_LICENSEKEY);
            xml.endTag();
            
            // tags between ADDRESS_BLOCK_IDX_START and ADDRESS_BLOCK_IDX_END are nested in the address block
            while(idx < soapTags.length) {                
                if(idx == ADDRESS_BLOCK_IDX_START) {
                    xml.startTag(soapTags[idx++]);
                    xml.writeAttributes(null);
                } else {
                    // Credentials are looked up by the same names used as XML element names, which
                    // is why the form fields above are keyed with the JSON_XML constants.
                    String val = (String)aCredentials.get(soapTags[idx]);
                    if(val != null && val.length() > 0) {
                        xml.startTag(soapTags[idx]);
                        xml.writeValue(val);
                        xml.endTag();
                    }
                    // The comparison uses idx before it is incremented, so the address block is
                    // closed right after processing index 11 (Zip), whether or not Zip had a
                    // value.
                    if(idx++ == ADDRESS_BLOCK_IDX_END) {
                        xml.endTag();
                    }
                }
            }                    
            xml.stop();
            
            return xml;
        }

        @Override
        public Map<String, Object> extractResponseMap(String aResponse) throws Exception {
            // The response is treated as XML only, unlike the institutional helper, which also
            // accepts JSON and plist.
            Map<String, Object> map = MHXml.xml2Map(aResponse);
            return map;
        }
        
        @SuppressLint("DefaultLocale")
		private static String verify(Map<String, Object> aRespMap) {
            Object status = aRespMap.get("validationStatus");            
            String errMsg = "";
            if(status == null || !(status instanceof String)) {
                // Each nested map is searched in turn and the loop stops at the first null
                // (validated) result; otherwise errMsg keeps the last nested result, so with two
                // nested maps returning "Denied" and then "" the result is "".
                for (Map.Entry<String, Object> entry : aRespMap.entrySet()) {
                    status = entry.getValue(); 
                    if(status != null && status instanceof Map) {
                        errMsg = verify((Map<String, Object>)status);
                        if(errMsg == null) break;
                    }
                }
            } else {
                // toLowerCase makes the match case-insensitive, so "Validated" and "VALIDATED" are
                // both accepted.
                if(((String) status).toLowerCase().equals("validated")) {
                    errMsg = null;
                } else {
                    errMsg = (String)aRespMap.get("message");
                    if(errMsg == null) {
                        errMsg = "User couldn't be validated";
                    }
                }
            }
            return errMsg; 
        }

        @Override
        public String verifyResponse(Map<String, Object> aRespMap) {
            String errMsg = verify(aRespMap);
            // An empty string from verify means no validationStatus was found anywhere, which is
            // reported as an invalid response rather than as success.
            if(errMsg != null && errMsg.length() == 0) {
                errMsg = "Invalid server's response";
            }
            return errMsg;            
        }

        @Override
        public String getAuthenticationUrl() {
            return PDRFree.VALIDATION_SERV_URL;
        }

        @Override
        public int getReauthenticationPeriodInDays() {
            // A verified PDR free response never expires by age, because the day difference cannot
            // reach Integer.MAX_VALUE.
            return Integer.MAX_VALUE;
        }
    }
     
    
    /**
     * Constants and accessors for institutional registration; the two URL fields are filled by
     * authenticateUser from MHCustomisation before any institutional request is made.
     */
    public static class Institutional {
        private static final String SECRET_TOKEN_RESPONSE = "SERVER_RESPONSE_TOKEN_PLACEHOLDER";
        private static final String SECRET_TOKEN_POST = "VENDOR_TOKEN_PLACEHOLDER";
        private static final String  JSON_FIRSTNAME="first_name";
        private static final String  JSON_LASTNAME = "last_name";
        protected static final  String JSON_EMAIL = "email";
        private static final String  JSON_LICENSEKEY = "license_key";
        private static final String JSON_VENDORTOKEN= "vendor_token";
        private static final String JSON_DEVICEID = "device_id";
        private static String REGISTER_SERV_NAME;
        private static String REGISTER_POST_URL;

        static String secretTokenResponse() {
            return SECRET_TOKEN_RESPONSE;
        }
        public static String secretToken() {
            return SECRET_TOKEN_POST;
        }
        /**
         * Returns the same token that is sent with registration requests.
         */
        public final static String getPurchaseToken() {
            return secretToken();
        }
        
    }
        
    /**
     * Element names, validation patterns and endpoints for PDR free validation; the element names
     * also serve as keys of the credentials map and of the form fields.
     */
    public static class PDRFree {
        private static final String JSON_XML_FIRSTNAME = "FirstName";
        private static final  String JSON_XML_LASTNAME = "LastName";
        private static final  String JSON_XML_EMAIL = "EmailAddress";
        private static final  String JSON_XML_LICENSEKEY = "LicenseKey";
        private static final  String JSON_XML_ADDRESSLINE1 = "AddressLine1";
        private static final  String JSON_XML_ADDRESSLINE2 = "AddressLine2";
        private static final  String JSON_XML_CITY = "City";
        private static final  String JSON_XML_STATE = "State";
        /**
         * Two letters for state and exactly five digits for zip code; the DEA pattern accepts any
         * non-empty run of letters and digits.
         */
        private static final  String STATEVALIDATIONREGEX = "^[A-Za-z]{2}$";
        private static final  String JSON_XML_ZIPCODE = "Zip";
        private static final  String ZIPCODEVALIDATIONREGEX = "^[0-9]{5}$";
        private static final  String DEAVALIDATIONREGEX = "^[A-Za-z0-9]+$";
        private static final  String XML_ADDRESS_BLOCK = "AddressBlock"; 
        private static final  String JSON_SPECIALTY = "primarySpecialty"; 
        private static final  String JSON_XML_DEA = "Dea";
        private static final  String JSON_XML_NPI = "Npi";
        public static final String VALIDATION_SERV_URL = "https://validate.example/mobile/Validate.asmx";
        public static final String VALIDATION_SERV_URL_TEST= "https://validate-test.example/mobile/validate.asmx"; 
        
        public static final String REGISTER_SERV_NAME = "http://register.example/users/register_device";
        
        /**
         * Validates one of the paired DEA and NPI fields against the other: it fails when both are
         * blank, passes when only this one is blank, and otherwise applies this field's own
         * pattern check.
         */
        private static class DeaNpiCheck implements MHMetadata.RequiredFields.FieldInfo.FieldInfoIntf {
            private MHMetadata.RequiredFields.FieldInfo iPair = null; 

            @Override
            public boolean meetsConditions(MHMetadata.RequiredFields.FieldInfo aThisInfo) {
                // iPair is assigned when the form is built in fillRequiredFields, so this check
                // must not run before that.
                String pair = iPair.getValue();
                String val = aThisInfo.getValue();
                if((pair == null || pair.length() == 0) &&
                   (val == null || val.length() == 0)) {
                    return false;
                }
                // Example: DEA "AB12" with NPI blank gives the DEA field its own meets() check,
                // while the NPI field passes because its value is empty.
                return val == null || val.length() == 0 || aThisInfo.meets(); 
            }
        }
    }
    
}
