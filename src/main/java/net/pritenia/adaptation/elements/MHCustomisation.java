/*
 * Holds app-wide settings as a table of typed entries, each with a JSON key, a default and a
 * current value, which typed accessors read back through the k* index constants. create() lists
 * the cstm asset subfolders as id prefixes, loads the cstm/cstm JSON into the table and into
 * resource overrides, then calls MHConstants.create(). Per-id lookups for splash, help, intro,
 * EULA and email-registration files try a matching cstm asset subfolder first, then the book's own
 * folder on disk. The email-registration URL is assembled by reflection on a throwaway instance,
 * and externalDwnlDir caches a directory found on external storage in preferences.
 */
package net.pritenia.adaptation.elements;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Vector;

import net.pritenia.adaptation.sal.MHSystem;

/**
 * Application customisation, read from the cstm assets folder
 * 
 */
public class MHCustomisation 
{	
    /**
     * Default for the storePrefix key; storeIDPrefix() returns it until the cstm file gives a
     * string.
     */
    static final String StoreID_PREFIX="id.";
	
	final static String SUPPORT_EMAIL = "support@app.example";
	final static String BOOK_SERVER_URL = "https://books.example";
	final static String BOOK_SERVER_URL_PLAIN = "http://books.example";
	final static String REGISTER_SERVER = "https://register.example";
	final static String REGISTER_INSTITUTIONAL_SERVER = "https://register-institutional.example";

	final static String heartIcon = "heart.clr.ic.png";
	final static String mainLocalisedSection = "DrCompanion";
	final static String mainSupportEmail="main-support@app.example";

	final static String iSplashImg = "splash.png";
	final static String iIntroHtml = "intro.html";
	final static String iHelpHtml = "help.html";
	final static String iEULA = "EULA";
	final static String iEmailRegistration = "emailRegistration";// file name

	/**
	 * Used both as the asset folder name and as the schema file name inside it, so create() reads
	 * "cstm/cstm" when the separator is "/".
	 */
	static final String CSTM = "cstm";
	private static final String EXTERNAL_DWNL_DIR_KEY = "externalDwnlDir";

	/**
	 * HSV with hue 98 degrees, saturation 0.9 and value 0.74; converted with alpha 255 to the ARGB
	 * default of storeTintRGBA.
	 */
	final static float[] hsvGreeTint=new float[]{98,0.9f,0.74f};
	static final Integer kGreenTintColor= Color.HSVToColor(255,hsvGreeTint);

	// Simple support for book specific customisation
	
	static cstmValue[] cstmSchema = {  
		new cstmValue(String.class,BOOK_SERVER_URL,BOOK_SERVER_URL,"booksSrv"),
		new cstmValue(String.class,BOOK_SERVER_URL_PLAIN,BOOK_SERVER_URL_PLAIN,"booksSrvPlain"),
		new cstmValue(String.class,REGISTER_SERVER,REGISTER_SERVER,"registerSrv"),
		new cstmValue(String.class,REGISTER_INSTITUTIONAL_SERVER,REGISTER_INSTITUTIONAL_SERVER,"registerInstitutionalSrv"),                             
		new cstmValue(String.class,SUPPORT_EMAIL,SUPPORT_EMAIL,"supportEmail"),
		new cstmValue(String.class,mainSupportEmail,mainSupportEmail,"mainSupportEmail"),
		new cstmValue(String.class,heartIcon,heartIcon,"heartIcon"),
		new cstmValue(String.class,mainLocalisedSection,mainLocalisedSection,"mainLabel"),
		new cstmValue(String.class,null,null,"viewerTitle"),
		new cstmValue(String.class,StoreID_PREFIX,StoreID_PREFIX,"storePrefix"),
		new cstmValue(Number.class,kGreenTintColor,kGreenTintColor,"storeTintRGBA"),
		new cstmValue(Vector.class,null,null,"bookListBckgrRGBA"),
		new cstmValue(Vector.class,null,null,"storeBckgrRGBA"),
		new cstmValue(Vector.class,null,null,"helpBckgrRGBA"),
		new cstmValue(Number.class,null,null,"runUpdates4All"),
		new cstmValue(String.class,null,null,"logPostfix"),
		new cstmValue(String.class,null,null,EXTERNAL_DWNL_DIR_KEY)
		};

	/**
	 * These indices must follow the order of cstmSchema exactly: kExternalDwnlDir is 16, the last
	 * entry, and kSchemaCount is 17, the array's length.
	 */
	static final int kBookServerUrl=0;
	static final int kBookServerUrlPlain=kBookServerUrl+1;
	static final int kRegisterServerUrl=kBookServerUrlPlain+1;
	static final int kRegisterInstitutionalServerUrl=kRegisterServerUrl+1;

	static final int kSupportEmail=kRegisterInstitutionalServerUrl+1;
	static final int kMainSupportEmail=kSupportEmail+1;
	static final int kHeartIcon=kMainSupportEmail+1;
	static final int kMainLocalisedSection=kHeartIcon+1;
	static final int kFixedViewerTitle=kMainLocalisedSection+1;
	static final int kStoreIDPrefix=kFixedViewerTitle+1;
	static final int kStoreTintColour=kStoreIDPrefix+1;
	static final int kbookListBckgrColour=kStoreTintColour+1;
	static final int kstoreBckgrColour=kbookListBckgrColour+1;
	static final int khelpBckgrColour=kstoreBckgrColour+1;
	static final int kRunUpdate4All=khelpBckgrColour+1;
	static final int kLogPostfix=kRunUpdate4All+1;
	static final int kExternalDwnlDir=kLogPostfix+1;
	static final int kSchemaCount=kExternalDwnlDir+1;
	// resource ids which may be overridden from the cstm schema
	static int[] cstmResourceIds={MHSystem.MHResources.BRAND_NAME,MHSystem.MHResources.BOOK_LIST_EMPTY_MSG,
		MHSystem.MHResources.BOOK_LIST_EMPTY_1ST_LAUNCH_MSG,MHSystem.MHResources.BOOK_STORE_EMPTY_MSG,
		MHSystem.MHResources.BOOK_LIST_TITLE,MHSystem.MHResources.BOOK_STORE_TITLE,MHSystem.MHResources.SEARCH_HINT,
		MHSystem.MHResources.AUTHENTICATION_HELP_TEXT};
	
	/**
	 * One schema entry: iKey is the JSON key looked up, iClass the type a file value must have to
	 * be kept, iDefault the value restored by destroyCstmSchema, and iValue what the accessors
	 * return, equal to iDefault until a file overrides it.
	 */
	public static class cstmValue
	{
		public cstmValue(Class aC,Object aV,Object aD,String aK)
		{
			iClass=aC;
			iValue=aV;
			iDefault=aD;
			iKey=aK;
		}
		public Class iClass;
		public Object iValue;
		public Object iDefault;
		public String iKey;
	}
	
    @SuppressWarnings("unchecked")
	public static void readCstmSchemeFrom(String aFileName,cstmValue[] aCstmSchema,int aCnt,int[] aCstmResourceIds,int aResCtn,boolean fromAssets)
    {
        // A missing or unparsable file gives null, so every value keeps its default and no
        // resource is overridden.
        Map<String,Object> dict=(Map<String,Object>)MHJSON.loadMapFrom(aFileName,fromAssets); 
        if(dict==null)
        	return;
        
        for(int i=0;i<aCnt;i++)
        {
            cstmValue val=aCstmSchema[i];
            
            Object schemaVal=dict.get(val.iKey);
            if(schemaVal==null)
                continue;
            
            // Any 4-element array is turned into an ARGB Integer whatever the entry's iClass, e.g.
            // [255,0,0,50] gives alpha 50*255/100=127 by integer division, i.e. 0x7FFF0000; arrays
            // of other sizes go on to the type check below.
            if(schemaVal instanceof Vector)
            {
                Vector<Integer> rgba=(Vector<Integer>)schemaVal;
                if(rgba.size()==4)
                {
                	// alpha is given in percent
                	Integer argb=Color.argb(rgba.get(3)*255/100,rgba.get(0), rgba.get(1), rgba.get(2));
                    val.iValue=argb;
                    continue;
                }
            }
            
            // A null iClass accepts any value; otherwise a value of the wrong type, such as a
            // string for runUpdates4All, is ignored and the previous value stays.
            if(val.iClass==null || val.iClass.isInstance(schemaVal))
            {
                val.iValue=schemaVal;
                continue;
            }
            
        }
        
		MHSystem.MHResources res=MHSystem.MHResources.get();
		// Only the first aResCtn ids are looked at; each one found in the file replaces that
		// resource's value.
		for(int i=0;i<aResCtn;i++)
		{
			int key=aCstmResourceIds[i];
			// The file's keys are strings: the resource id written out.
			Object val=dict.get(String.valueOf(key));
			if(val!=null)
				res.setObject(val,aCstmResourceIds[i]);
		}
    }
    
	/**
	 * Names of the subfolders of the cstm assets, matched as id prefixes by getPathForId; null
	 * before create() and after destroy(), which makes lookups go straight to the book's folder.
	 */
	static String[] prefixes=null;
    public static void create()
    {
        try
        {
	    	// Set before the schema is read, so the prefixes are known even if reading the schema
	    	// throws afterwards.
	    	prefixes=MHSystem.MHResources.getAssetsOnPath(CSTM);	
            String path=String.format("%s%s%s",CSTM,File.separator,CSTM);
            readCstmSchemeFrom(path,cstmSchema,cstmSchema.length,cstmResourceIds,cstmResourceIds.length,true); // read constants from schema
            
            // Runs only after the schema and resources have been read; any exception stops the
            // sequence here and leaves whatever was already loaded.
            MHConstants.create();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

	/**
	 * Puts every entry back to its default; the test compares references, so a file value equal to
	 * but distinct from the default is also reset.
	 */
	public static void destroyCstmSchema(cstmValue[] aCstmSchema, int aCnt)
	{
        for(int i=0;i<aCnt;i++)
        {
            cstmValue val=aCstmSchema[i];
            if(val.iValue!=val.iDefault)
            {
                val.iValue=null;
                val.iValue=val.iDefault;
            }
        }
	}

	public static void destroy()
    {
    	prefixes=null;
    }

	static Vector<Object> iDirectoryAndFileNames=null;  
    static String iCurrentIdtf=null;
    /**
     * Returns the joined asset path only when that asset exists, else null; a null folder gives
     * null without a lookup.
     */
    private static String exists(String aPath,String aAsset) 
    {
    	if(aPath!=null)
    	{
            String s=aPath+aAsset;
            if(MHSystem.MHResources.assetExists(s))
            	return(s);
    	}
    	return(null);
    }
    
    /**
     * Returns an asset-relative path when a cstm subfolder whose name starts the id holds the
     * file, e.g. id "abc.x" with prefix "abc" checks "cstm/abc/splash.png"; otherwise the book's
     * customisation path on disk if the file is there, else null.
     */
    private static String getPathForId(String id,String el) 
    {
    	if(id!=null)
    	{
        	if(prefixes!=null)
        	{
        		for(String prefix : prefixes)
        		{
        			if(id.startsWith(prefix))
        			{
            			String s=exists(CSTM+File.separator+prefix+File.separator,el);
            			if(s!=null)
            				return s;
        				// Only the first matching prefix is tried; if its folder lacks the file,
        				// the search moves to the disk path instead of trying later prefixes.
        				break;
        			}
        		}
        	}
        	String path=MHUrlBuilder.getBookCstmPath(id);
        	String ret=path+el;
        	File f=new File(ret);
        	if(f.exists())
        		return ret;
    	}
        return null;
    }    
    
    /**
     * Gives dflt when neither the assets nor the book's folder has the splash image.
     */
    public static String splashImgForId(String id,String dflt) 
    {
        String path=getPathForId(id, iSplashImg);
        if(path==null)
            return dflt;
        return path;
    }
    
    /**
     * Any failure to open or decode the image leaves the view as it was; the stream is closed in
     * both cases.
     */
    public static void setSplashForId(String id,ImageView imgv) 
    {
        String splash=splashImgForId(id, null);
        if(splash!=null)
        {
        	InputStream in=null;
        	try
            {
        		in=MHSystem.MHResources.openInputStream(splash);
        		BitmapDrawable d=new BitmapDrawable(MHSystem.MHResources.get().getNative(),in);
        		imgv.setImageDrawable(d);
            }
        	catch(Exception ex)
        	{}
        	MHUtils.closeNignoreException(in);
        }
    }

    public static String helpHtmlForId(String id,String dflt) 
    {
        String path=getPathForId(id, iHelpHtml);
        if(path==null)
            return dflt;
        return path;
    }

    public static String introHtmlForId(String id,String dflt) 
    {
        String path=getPathForId(id, iIntroHtml);
        if(path==null)
            return dflt;
        return path;
    }

    public static String EULAForId(String id,String dflt) 
    {
        String path=getPathForId(id, iEULA);
        if(path==null)
            return dflt;
        return path;
    }
    
    /**
     * True when no registration file exists; false only when one exists with 3 or fewer characters
     * or bytes, e.g. a file holding just "{}".
     */
    public static boolean haveEmailRegistrationUrlForId(String idtf) 
    {
    	boolean ret=true;
        String path=getPathForId(idtf, iEmailRegistration);
        if(path!=null)
        {
        	File f=new File(path);
        	// A file in the assets has no length of its own; its text is measured instead.
        	if((f.exists()?f.length():assetLength(path))<=3)
        		ret=false;
        }
        return ret;
    }

    /**
     * An asset that cannot be read counts as length 0, so haveEmailRegistrationUrlForId treats it
     * as empty.
     */
    private static long assetLength(String aPath)
    {
    	InputStream in=null;
    	try
    	{
    		in=MHSystem.MHResources.openInputStream(aPath);
    		return MHUtils.MHStream.stringFrom(in).length();
    	}
    	catch(Exception ex)
    	{
    		return 0;
    	}
    	finally
    	{
    		MHUtils.closeNignoreException(in);
    	}
    }

    /**
     * URL built up on the instance made inside emailRegistrationUrlForId; every append is skipped
     * while it is null, so a file without a "url" value produces no URL.
     */
    private String iUrl=null;
    private void setEmailUrl(String url)
    {
    	iUrl=url;    
    }

    private String iBookId=null;
    private String iEmail=null;
    /**
     * The argument is the query parameter name from the JSON; the value appended is this
     * instance's iEmail.
     */
    private void appendEmail(String eemail)
    {
    	if(iUrl!=null)
    		iUrl=iUrl.concat(String.format("&%s=%s",eemail,iEmail));    
    }

    private void appendBookID(String aBookID)
    {
    	if(iUrl!=null)
    		iUrl=iUrl.concat(String.format("&%s=%s",aBookID,iBookId));    
    }

    /**
     * Fixed values sent for the first and last name parameters, which are only added when the JSON
     * names them.
     */
    final static String FirstName="NA";
    final static String LastName="NA";
    private void appendFirstName(String firstName)
    {
    	if(iUrl!=null && firstName!=null)
    		iUrl=iUrl.concat(String.format("&%s=%s",firstName,FirstName));    
    }

    private void appendLastName(String lastName)
    {
    	if(iUrl!=null && lastName!=null)
    		iUrl=iUrl.concat(String.format("&%s=%s",lastName,LastName));    
    }

    /**
     * The device id is read from MHSystem at each call, not stored on the instance.
     */
    private void appendDeviceID(String deviceID)
    {
    	if(iUrl!=null)
    	{
    		String deviceId=MHSystem.deviceUUID();
    		iUrl=iUrl.concat(String.format("&%s=%s",deviceID,deviceId));    
    	}
    }

    final static String OS="Android";
    private void appendDeviceOS(String deviceOS)
    {
    	if(iUrl!=null)
    		iUrl=iUrl.concat(String.format("&%s=%s",deviceOS,OS));    
    }
    
    /**
     * Key names looked up in the registration JSON.
     */
    final private static  String KEYS[]={"url","email","bookID","firstName","lastName","deviceID","deviceOS"};
    
    /**
     * Falls back to MHConstants.REGISTER_4_INFO_URL_FORMAT filled with email, idtf, two empty
     * strings and the device id when no file is found, the file does not parse, reflection fails
     * or the file gives no "url".
     */
    public static String emailRegistrationUrlForId(String idtf,String email) 
    {
    	String url=null;
    	
        String path=getPathForId(idtf, iEmailRegistration);
        if(path!=null)
        {
            try
            {
            	// A book's own file is read from its folder, a customisation's from the assets.
    			Map<String,Object> map=MHJSON.loadMapFrom(path,!new File(path).exists());
    			if(map!=null)
    			{
    				// each JSON key is handled by the method at the same index
    				Class[] signature={String.class};
    				// Each KEYS[i] is passed to selectors[i], so the two arrays must stay in the
    				// same order. setEmailUrl comes first so the appends have a base. The JSON
    				// values are parameter names and the values come from this instance, e.g. url
    				// "U", email "e", bookID "b" gives "U&e=<email>&b=com.example.books.<idtf>".
    				Method[] selectors={MHCustomisation.class.getDeclaredMethod("setEmailUrl",signature),
    						             MHCustomisation.class.getDeclaredMethod("appendEmail",signature),
    					                 MHCustomisation.class.getDeclaredMethod("appendBookID",signature),
    						             MHCustomisation.class.getDeclaredMethod("appendFirstName",signature),
    						             MHCustomisation.class.getDeclaredMethod("appendLastName",signature),
    						             MHCustomisation.class.getDeclaredMethod("appendDeviceID",signature),
    						             MHCustomisation.class.getDeclaredMethod("appendDeviceOS",signature)};
    				// The one-element argument array is reused; each invoke receives the value for
    				// the current key, or null when the key is absent.
    				Object[] args=new Object[1];
    				// A fresh instance per call keeps the URL, email and book id of one call out
    				// of another.
    				MHCustomisation cstm= new MHCustomisation();
    				cstm.iBookId="com.example.books."+idtf;   
    				cstm.iEmail=email;   
    				for(int i=0;i<selectors.length;i++)
    				{
    					String key=KEYS[i];
    					Method sel=selectors[i];
    					args[0]=map.get(key);
    					sel.invoke(cstm,args);
    				}
    				url=cstm.iUrl;
    			}
            }
            catch(Exception ex)
            {
            	ex.printStackTrace();
            	url=null;
            }
        }
        
        if(url==null)
        	url=String.format(MHConstants.REGISTER_4_INFO_URL_FORMAT,email, idtf,"","",MHSystem.deviceUUID());
        // The full URL is logged, including the email and device id.
        MHUtils.MHLog.i("MHCustomisation","email reg: "+url);
        
        return url;
    }


    /**
     * Each accessor returns the entry's current value, the default until readCstmSchemeFrom
     * replaces it.
     */
    public static final String bookServerUrl()
    {
    	return (String)cstmSchema[kBookServerUrl].iValue;
	}

    public static final String bookServerUrlPlain()
    {
    	return (String)cstmSchema[kBookServerUrlPlain].iValue;
	}
    public static final String registerServerUrl()
    {
    	return (String)cstmSchema[kRegisterServerUrl].iValue;
	}

	public static final String registerInstitutionalServerUrl()
	{
		return (String)cstmSchema[kRegisterInstitutionalServerUrl].iValue;
	}

	public static final String supportEmail()
	{
		return (String)cstmSchema[kSupportEmail].iValue;
	}

	public static final String mainSupportEmail()
	{
		return (String)cstmSchema[kMainSupportEmail].iValue;
	}

	public static final String heartIcon()
	{
		return (String)cstmSchema[kHeartIcon].iValue;
	}

	public static final String mainLocalisedSection()
	{
		return (String)cstmSchema[kMainLocalisedSection].iValue;
	}

	public static final String fixedViewerTitle()
	{
		return (String)cstmSchema[kFixedViewerTitle].iValue;
	}

	public static final String storeIDPrefix()
	{
		return (String)cstmSchema[kStoreIDPrefix].iValue;
	}
    
	/**
	 * Unboxes directly; the default is the green tint, and a 4-element RGBA array in the file
	 * becomes an ARGB Integer at load time.
	 */
	public static int storeTintColour()
	{
		return (Integer)cstmSchema[kStoreTintColour].iValue;
	}

	/**
	 * These colours have no default, so a value comes only from a 4-element RGBA array in the cstm
	 * file, which is stored as an ARGB Integer.
	 */
	public static int bookListBckgrColour()
	{
		return ((Number)cstmSchema[kbookListBckgrColour].iValue).intValue();
	}

	public static int storeBckgrColour()
	{
		return ((Number)cstmSchema[kstoreBckgrColour].iValue).intValue();
	}

	public static int helpBckgrColour()
	{
		return ((Number)cstmSchema[khelpBckgrColour].iValue).intValue();
	}
	
	/**
	 * 0 when the file gives no runUpdates4All number.
	 */
	public static int runUpdate4All()
	{
		Number nr=((Number)cstmSchema[kRunUpdate4All].iValue);
		return (nr!=null)?nr.intValue():0;
	}

	public static final String logPostfix()
	{
		return (String)cstmSchema[kLogPostfix].iValue;
	}

	/**
	 * Returns null unless the file gives an externalDwnlDir suffix; the directory path saved in
	 * preferences is reused while it exists, otherwise external storage is searched again and the
	 * preference updated or removed.
	 */
	public static final String externalDwnlDir()
	{
		String pfix=(String)cstmSchema[kExternalDwnlDir].iValue;
		String dir=null;
		if(pfix!=null)
		{
		String extSDCard=Environment.getExternalStorageDirectory().getAbsolutePath();
		MHSystem.MHPreferences pref = MHSystem.MHPreferences.create();
        /* path to external directory is searched for on external storage and saved to preferences */
        dir=pref.getString(EXTERNAL_DWNL_DIR_KEY);
		if(dir==null || !new File(dir).exists())
		{
    		// The suffix becomes a regex for the directory name with one trailing separator
    		// dropped, e.g. "Books/" searches for ".*Books$" below the external storage root.
    		dir=MHSystem.MHFile.findFirstDir(".*"+(pfix.endsWith(File.separator)?pfix.substring(0,pfix.length()-1):pfix)+"$",new File(extSDCard));
    		// openEdit and closeEdit bracket the change so the removal or the new path is written
    		// once.
    		Object t=pref.openEdit();
	        if(dir==null)
        	{
        		pref.remove(t,EXTERNAL_DWNL_DIR_KEY);
        	}
	        else
	        {
	        	// Stored with a trailing separator so callers can append file names directly.
	        	if(!dir.endsWith(File.separator))
	        		dir+=File.separator;
	        	pref.putString(t,EXTERNAL_DWNL_DIR_KEY,dir);
	        }
	        pref.closeEdit(t);
		}
		}
        return dir;
	}
}
