/*
 * Android helpers grouped as static nested classes that share one application Context in iCtx. The
 * context is assigned only by the private MHSystem constructor, so it has to be set before any
 * helper that reads it is called. The top level picks and remembers the private storage directory,
 * and copies and deletes files. The nested classes cover camera access, screen metrics,
 * reference-counted preferences and resources, a File subclass that keeps modification times in
 * ".mt" side files, Handler and Message wrappers, a static UI-thread handler slot, clipboard,
 * asset copying, the soft keyboard, filename filters and a thread that runs its own Looper.
 * MHPreferences.create and MHResources.create hand out one shared instance each, and each create
 * is meant to be matched by a destroy.
 */
package net.pritenia.adaptation.sal;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import junit.framework.Assert;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHJSON;
import net.pritenia.adaptation.elements.MHRefCount;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.elements.Singleton;
import net.pritenia.adaptation.uial.MHWidget;

import org.json.JSONException;

public class MHSystem {
	
    /**
     * Read by nearly every helper in this file, directly or through getContext; while it is still
     * null, those calls throw NullPointerException.
     */
    private static Context iCtx = null;  
	
	public static Singleton<MHSystem> iSingleton = new Singleton<MHSystem>();
	public static final Context getContext() {		
		return iCtx;
	}
	
    /**
     * Codes used as Message.what values; MSG_CUSTOM_BASE comes right after the last predefined
     * code.
     */
    public static final int MSG_SHOW_NOT_FOUND = 101;
    public static final int MSG_SHOW_PAGE = 102;
    public static final int MSG_SHOW_DECRYPTION_ERROR = 103;
    public static final int MSG_SWITCH_CONTENT = 104;
    public static final int MSG_BOOK_OPEN_START = 105;
    public static final int MSG_BOOK_CLOSED = 106;
    public static final int MSG_SHOW_DECRYPTIONKEY_NOTFOUND = 107 ;
    public static final int MSG_SIMPLEREQUEST_FAILED = 108;
    public static final int MSG_ON_CHILD_RESULT = 109;
    public static final int MSG_ON_CHILD_RESULT_CANCEL = 110;
    public static final int MSG_UPDATESTATE = 111;
    public static final int MSG_ACTIVITY_STARTED = 112;
    public static final int MSG_ACTIVITY_DISMISSED = 113;
    public static final int MSG_GOING2BACKGROUND = 114;
    public static final int MSG_GOING2FOREGROUND = 115;
    public static final int MSG_STOPLOOPER = 116;
    public static final int MSG_ATTACHEMENT_GALLERY_CHANGED = 117;
    public static final int MSG_CUSTOM_BASE = 118;

    /**
     * The two values getSizeEnum can return.
     */
    public static final int SMALL_SCREEN = 1;
    public static final int BIG_SCREEN = 2;     
    
    private MHSystem(Context ctx) {
    	iCtx = ctx;
    }
        
    /**
     * Preference key for the storage choice: 1 means external storage, 0 means the internal files
     * directory, and a missing key reads as -1 in initiatePrivateFileDir.
     */
    private static String STORAGE_KEY = "app_private_dir";
    private static boolean iStorageChanged = false;
    /**
     * Starts as true, so confirmStorage saves 1 unless initiatePrivateFileDir has run first and
     * chosen internal storage.
     */
    private static boolean iStorageUsingExt=true;
    
    
    /**
     * Informs if the storage changed with returned value of initiatePrivateFileDir(), call initiatePrivateFileDir() at least ones 
     * @return
     */
    public static boolean hasStorageChanged() {
    		return iStorageChanged;
    }
    
    /**
     * Saves the current choice under STORAGE_KEY and clears the changed flag. It opens and commits
     * an editor, then releases its MHPreferences reference with destroy.
     */
    public static void confirmStorage() {
    		iStorageChanged=false;
		MHPreferences pref = MHPreferences.create();
		Object e = pref.openEdit();
		pref.putInt(e, STORAGE_KEY, (iStorageUsingExt ? 1:0));
		pref.closeEdit(e);
		pref.destroy();
    }
    
    /**
     * Returns the private directory path, which always ends with "/". Example: on a first run with
     * the card mounted, ext is -1, so the external path is used and 1 is saved. On a first run
     * without a card, internal storage is used and 0 is saved, and it stays internal even after a
     * card later appears.
     */
    public static String initiatePrivateFileDir() {
    		String path;
    		
    		MHPreferences pref = MHPreferences.create();
    		int ext = pref.getInt(STORAGE_KEY, -1);
    		String extState = Environment.getExternalStorageState();
    		pref.destroy();    		
    		// A stored 0 always leads to the else branch, so once internal storage is confirmed,
    		// external storage is never chosen again.
    		if((ext == 1 || ext == -1) && extState.equals(Environment.MEDIA_MOUNTED))
    		{
    			path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + iCtx.getPackageName()+"/files/";
    			iStorageChanged = ext == 0;
    			iStorageUsingExt = true;
    			
    		}else {
    			File f = getContext().getFilesDir();
    			path = f.getAbsolutePath() + "/";
    			// The change is flagged only when external storage was saved but is not mounted
    			// now. In that case confirmStorage is skipped, so 1 stays saved and the external
    			// path returns once the card is mounted again.
    			iStorageChanged = ext == 1;
    			iStorageUsingExt = false;
    		}

    		if(false == iStorageChanged) {
    			confirmStorage();
    		}
		
    		return path;
    }
    
    /**
     * Recurses into subdirectories before deleting them. The &= keeps deleting after a failure, so
     * the result is true only if every delete succeeded. A missing directory gives true.
     */
    public static boolean deleteContentOfDirectory(File aDir) {
    		boolean b = true;
    		if (aDir.exists()) {
    			for(File f : aDir.listFiles()) {
    				if (f.isDirectory())
					b &= deleteContentOfDirectory(f);
    				// Runs for directories too, which are empty by this point, so a subdirectory
    				// is removed after its contents.
    				b &= f.delete();
    			}
    		}
    		return b;
    }
    
    /**
     * When aDir still exists, the result is that of its own delete, which replaces the result of
     * emptying it. When aDir did not exist, the result of emptying it (true) is returned.
     */
    public static boolean deleteDirectory(File aDir) {
    		boolean b = deleteContentOfDirectory(aDir);
    		if (aDir.exists()) {
    			b = aDir.delete();
    		}
    		return b;
    }
    
    /**
     * Removes only plain files at the top level. Subdirectories and their contents are kept, and
     * the result of each delete is ignored.
     */
    public static void deleteFilesInDirectory(File aDir) {
		for(File f : aDir.listFiles()) {
			if(f.isFile()) f.delete();
		}
    }
    
    private static final int COPY_BUFFER_SIZE = 2048;
    public static boolean copyFile(String aFrom, String aTo) {
    		boolean b = false;
    		FileOutputStream out = null; 
    		FileInputStream in = null;
    		try {
    			// aFrom is opened before aTo is created or truncated, so a missing source leaves aTo
    			// as it was. The result tells whether the whole copy succeeded.
    			in = new FileInputStream(new File(aFrom));
    			out = new FileOutputStream(new File(aTo));
    			ReadableByteChannel bch = Channels.newChannel(in);
    			FileChannel fch = out.getChannel();
    			long pos = 0;
    			// transferFrom returns the number of bytes moved, and a short chunk ends the loop.
    			// Example: a 5000-byte file moves 2048, 2048 and then 904, so pos reaches 4096 and
    			// the loop stops. If the size is an exact multiple of 2048, one extra call returns
    			// 0.
    			while (fch.transferFrom(bch, pos, COPY_BUFFER_SIZE) == COPY_BUFFER_SIZE) {
    				pos += COPY_BUFFER_SIZE;
    			}
    			out.flush();
    			b = true;
    		}catch(Exception e) {
    			MHUtils.MHLog.i(MHSystem.class.getSimpleName(),e.getLocalizedMessage());
    		}finally {
    			MHUtils.closeNignoreException(out);
    			MHUtils.closeNignoreException(in);
    		}
    		return b;
    }
    
    /**    
     * May not return
     */
    public static void exit(int aCode) {
    		System.exit(aCode);
    }
    
    
    /**
     * Tries the telephony device id, then the device software version, then the SIM serial number,
     * and falls back to the Wi-Fi MAC address when all of these are null. The result can still be
     * null. A SecurityException from the system services passes to the caller.
     */
    public static String deviceUUID() throws SecurityException {
    		TelephonyManager tManager = 
		(TelephonyManager) iCtx.getSystemService(Context.TELEPHONY_SERVICE); 
		
    		String uuid = null;
    		if(tManager != null) {
    			uuid = tManager.getDeviceId();
    			if(uuid == null)
    				uuid = tManager.getDeviceSoftwareVersion();
    			if(uuid == null)
    				uuid = tManager.getSimSerialNumber();
    		}
    		
    		if(uuid == null && iCtx != null) {
    			WifiManager wifiMgr = (WifiManager) iCtx.getSystemService(Context.WIFI_SERVICE);
    			uuid = wifiMgr.getConnectionInfo().getMacAddress();
    		}
		return uuid;
    }

    public static class MHCamera {

    	/**
    	 * Returns null when the device reports no camera feature or when findRearCamera finds no
    	 * back-facing camera. A returned camera has been opened through Camera.open.
    	 */
    	public static Camera openRear() {
    		Context ctx = getContext();
    		Camera camera = null;
    		if (ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
    			int cameraId = findRearCamera();
    			if (cameraId >= 0) {
    				camera = Camera.open(cameraId);
    			}
    		}
    		return camera;
    	}

    	//returns id of the first camera with given facing or -1
    	private static int findCamera(int aFacing) {
    		int cameraId = -1;
    		int numberOfCameras = Camera.getNumberOfCameras();
    		// Stops at the first match, so when several cameras share a facing, the lowest id
    		// wins.
    		for (int i = 0; i < numberOfCameras; i++) {
    			Camera.CameraInfo info = new Camera.CameraInfo();
    			Camera.getCameraInfo(i, info);
    			if (info.facing == aFacing) {
    				cameraId = i;
    				break;
    			}
    		}
    		return cameraId;
    	}

    	public static int findFrontCamera() {
    		return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    	}

    	public static int findRearCamera() {
    		return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    	}

    	/**
    	 * Creates an empty file in the public Pictures directory, named "j", the yyyyMMdd_HHmmss
    	 * time stamp, "_", a random part added by createTempFile, and ".jpeg". Returns null when
    	 * the directory cannot be created or createTempFile throws.
    	 */
    	public static File createImageFile() {
    		File imgDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    		File file;
    		if (!imgDir.exists() && !imgDir.mkdirs()) {
    			file = null;
    		} else {
    			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    			String imageFileName = "j" + timeStamp + "_";
    			file = null;
    			try {
    				file = File.createTempFile(imageFileName, ".jpeg", imgDir);
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    		return file;
    	}

    	//decodes the captured image and removes its file
    	public static Bitmap getCapturedImage(String fullName) {
    		Bitmap bitmap = null;
    		if (fullName != null) {
    			bitmap = BitmapFactory.decodeFile(fullName);
    			// The file is deleted whether or not decoding succeeded, so a null bitmap still
    			// means the file is gone.
    			new File(fullName).delete();
    		}
    		return bitmap;
    	}
    }
    
    @SuppressLint("NewApi")
	public static class MHScreen {        
    	    /**
    	     * These values match, in order, the rotation numbers 0 to 3 that Display.getRotation
    	     * returns, which getOrientation passes on.
    	     */
    	    public static final int O_0 =0;
    	    public static final int O_90 =1;
    	    public static final int O_180 =2;
    	    public static final int O_270 =3;
    	    /**
    	     * Both reference sizes are in the pixel units that getSize reports.
    	     */
    	    private static final int REFERENCE_WIDTH = 350;
    	    private static final int REFERENCE_HEIGHT = 550;


        public static Point getSize() {
        		    WindowManager m = (WindowManager) iCtx.getSystemService(Context.WINDOW_SERVICE);
        		    Display d = m.getDefaultDisplay();
        		    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        		    Point pt = new Point();
        		    // Display.getSize needs API 13 (HONEYCOMB_MR2); on older systems the separate
        		    // width and height getters are used.
        		    if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
        		    			d.getSize(pt);
        		    }
        		    else{
        		    			pt.x = d.getWidth();
        		    			pt.y = d.getHeight();
        		    }
        		    
        		    return pt;
        }
        
        /**
         * Both dimensions must exceed the reference sizes. Example: 480x800 gives BIG_SCREEN,
         * while 320x480 gives SMALL_SCREEN because 320 is not above 350. The same screen in
         * landscape, 800x480, also gives SMALL_SCREEN, so the result depends on the current
         * orientation.
         */
        public static int getSizeEnum() {
        		    WindowManager m = (WindowManager) iCtx.getSystemService(Context.WINDOW_SERVICE);
    		    Display d = m.getDefaultDisplay();
    		    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
    		    		    	Point pt = new Point();
    		    		    	d.getSize(pt);
    		    		    	return (pt.x > REFERENCE_WIDTH && pt.y > REFERENCE_HEIGHT ? BIG_SCREEN : SMALL_SCREEN); 
    		    }
    		    else {
    		    		    	return (d.getWidth() > REFERENCE_WIDTH && d.getHeight() > REFERENCE_HEIGHT 
    		    		    			? BIG_SCREEN : SMALL_SCREEN);
    		    }
        }
        
   	/**
   	 * Scale from density-independent units to pixels. It is computed on first use and never
   	 * recomputed, and 0 means not yet computed.
   	 */
   	private static float DPI_FACTOR = 0;
        public static final int getDpi() {
        		    DisplayMetrics dm = new DisplayMetrics();
        		    WindowManager m = (WindowManager) iCtx.getSystemService(Context.WINDOW_SERVICE);
        		    Display d = m.getDefaultDisplay();
        		    d.getMetrics(dm); 	        	
        		    return dm.densityDpi;
        }
        
        public static float dpi2px(float val) {
        		    // 160 is Android's baseline density. Example: densityDpi 240 gives a factor of
        		    // 1.5, so dpi2px(10) returns 15.
        		    if(DPI_FACTOR == 0) DPI_FACTOR =((float)getDpi())/160.0f;
        		    return DPI_FACTOR*val;
        }

        public static float px2dpi(float val) {
        		    // The inverse of dpi2px. With a factor of 1.5, px2dpi(15) returns 10.
        		    if(DPI_FACTOR == 0) DPI_FACTOR =((float)getDpi())/160.0f;
        		    return val/DPI_FACTOR;
        }
        
        
        /**
         * Returns the raw rotation of the default display, one of the O_ values.
         */
        public static int getOrientation() {
        	    	WindowManager m = (WindowManager) iCtx.getSystemService(Context.WINDOW_SERVICE);
    		Display d = m.getDefaultDisplay();
    		
    		return d.getRotation();
        }
        
    }        

    public static class MHPreferences {
    
    	    public static final String USERID_REGISTERED = "userIdRegistered";
    	    private static final String userDefaults = "userDefaults";
    	    private SharedPreferences iPref = null;
    	    public static MHPreferences iMHPref = null;
    	    /**
    	     * Counts outstanding create calls. Together with iMHPref, it decides whether create
    	     * builds a new instance and whether destroy drops the shared one.
    	     */
    	    private static MHRefCount iRef = new MHRefCount(); 
	    
        private MHPreferences() {
        		    	Assert.assertTrue("Preferences objcte already exist", iPref==null);
	    	    	iPref = iCtx.getSharedPreferences(userDefaults, Context.MODE_PRIVATE);
        }

        /**
         * Builds a new instance only when iRef.ct() returns true and otherwise returns the shared
         * one. It is synchronized so that concurrent callers update the count and iMHPref
         * together.
         */
        public synchronized static MHPreferences create() {
        		iMHPref = iRef.ct() ? new MHPreferences() : iMHPref;
        		return iMHPref;
    	    }  
    	    
    	    public int getInt(String aKey, int aDefault) {
    	    		    return iPref.getInt(aKey, aDefault);
    	    }
    	    public boolean getBoolean(String aKey) {
    	    		    return iPref.getBoolean(aKey, false);
    	    }
    	    public String getString(String aKey) {
    	    		    return iPref.getString(aKey, null);
    	    }
    	    public boolean contains(String aKey) {
    	    		    return iPref.contains(aKey);
    	    }
    	    
    	/**
    	 * Returns null when the key is missing or the stored string does not parse as a JSON map;
    	 * parse errors are swallowed.
    	 */
    	public Map<String, Object> getMap(String aKey) {
    		    String json = getString(aKey);
    		    Map<String, Object> map = null;
            try {
        			map =(Map<String, Object>) new MHJSON.JSON2Java().getMap(json);
        		} catch (Exception e) {
        		} 
    		    return map;
    	}  
    	    
    	    /**
    	     * The returned token is a SharedPreferences.Editor. It must be passed to the put and
    	     * remove methods and finally to closeEdit, and nothing is stored until closeEdit
    	     * commits.
    	     */
    	    public Object openEdit() {
    	    		    return iPref.edit();
    	    }
    	    
    	    /**
    	     * Any token not obtained from openEdit causes a ClassCastException here and in the
    	     * other editing methods.
    	     */
    	    public void remove(Object aToken, String aKey) {
    	    		    ((SharedPreferences.Editor)aToken).remove(aKey);
    	    }
    	    public void putInt(Object aToken, String aKey, int aVal) {
    	    		    ((SharedPreferences.Editor)aToken).putInt(aKey, aVal);
    	    }
    	    public void putBoolean(Object aToken, String aKey, boolean aVal) {
    	    		    ((SharedPreferences.Editor)aToken).putBoolean(aKey, aVal);
    	    }
    	    public void putString(Object aToken, String aKey, String aVal) {
    	    		    ((SharedPreferences.Editor)aToken).putString(aKey, aVal);
    	    }
    	    
    	/**
    	 * Stores the map as a JSON string under aKey, the form getMap reads back. The write
    	 * happens only when closeEdit commits.
    	 */
    	public void putMap(Object aToken, String aKey, Map<String, Object> aVal) throws JSONException {
    		    String json = (new MHJSON.Java2JSON()).getJstrFrom(aVal);
    		    ((SharedPreferences.Editor)aToken).putString(aKey, json); 
    	}  
    	    /**
    	     * commit writes synchronously and blocks the calling thread until the write finishes.
    	     */
    	    public void closeEdit(Object aToken) {
    	    		    ((SharedPreferences.Editor)aToken).commit();
    	    }  
    	    
        /**
         * Clears the shared instance only when iRef.dt() returns true, so every create is matched
         * by one destroy.
         */
        public synchronized void destroy() {
        		if(iRef.dt()) {
        			iMHPref = null;
        		}
    	    }      
    }
    
    public static class MHFile extends File {
	    /**
	     * Only paths ending in .html, .plist or .zip get a ".mt" side file that can hold their
	     * modification time. The match is case-sensitive.
	     */
	    private final static String ext2applyModifiedTimeWorkaroundRegex ="\\.(html|plist|zip)$";
	    private final static String mtExt = ".mt";
	    
	    public MHFile(String path) {
	    		    	super(path); 
	    }
	    public MHFile(File path) {
	    		    	super(path.getAbsolutePath()); 
	    }
	    
	    public static boolean exists(String aFilename) {
	    		    	return new File(aFilename).exists();	
	    }
	    
	/**
	 * Depth-first search that matches aRegex against the full absolute path of every entry, files
	 * included, and returns the first match in listFiles order. Returns null when nothing matches
	 * or aDir cannot be listed.
	 */
	public static String findFirstDir(String aRegex, File aDir) {
			String ap = null;
			
			File[] list = aDir.listFiles();
			if(null == list)
				return ap;
			
		for(File f: list) 
		{
	    			ap = f.getAbsolutePath();
	    			if(ap.matches(aRegex)) {
	    				return ap;
	    			}
	    			if(f.isDirectory()) {
	    				ap = findFirstDir(aRegex , f);
	    				if(ap != null) 
	    					return ap;
	    			}
	    			ap = null;
		}
		return ap;
	}
	    
	    /**
	     * Replaces a matching extension with ".mt". Example: "/d/page.html" gives "/d/page.mt".
	     * Any other path, such as "/d/notes.txt", gives null because nothing was removed and the
	     * length did not change.
	     */
	    private String getModifiedTimeFilename() {
	    		    	String n = getAbsolutePath();
	    		    	String name = n.replaceFirst(ext2applyModifiedTimeWorkaroundRegex, "");
	    		    	if(name.length() < n.length()) {
	    		    		    name = name+mtExt;
	    		    	}
	    		    	else {
	    		    		    name = null;
	    		    	}
	    		    	return name;
	    }
	    
	    /**
	     * The side file name is worked out before the file is deleted. The side file is removed
	     * only when the main delete succeeds.
	     */
	    @Override
	    public boolean delete() {
	    	    	String name = getModifiedTimeFilename();
	    	    	boolean b = super.delete();            
	    	    	if(b && name != null) {
	    	    		    new File(name).delete();	    
	    	    	}
	    	    	return b;
	    }
	    /**
	     * Moves the side file along with the file. If the new name has no side-file form, for
	     * example a rename from a.zip to a.bin, the old side file is deleted instead.
	     */
	    @Override	    
	    public boolean renameTo(File newPath) {
	    	    	String name = getModifiedTimeFilename();
	    	    	boolean b = super.renameTo(newPath);
	    	    	if(b) {
	    	    		    String newName = new MHFile(newPath).getModifiedTimeFilename();
	    	    		    if(name != null) {	    	    		    
	    	    			    File oldFile = new File(name);
	    	    			    if(newName != null) {
	    	    				    oldFile.renameTo(new File(newName));
	    	    			    }
	    	    			    else {
	    	    				    oldFile.delete();
	    	    			    }
	    	    		    }
	    	    	}
	    	    	return b;
	    }
	    
	    /**
	     * Writes the time into the side file only when the file system refuses the native time.
	     * For a path without a side-file form, the failure is returned.
	     */
	    @Override
	public boolean setLastModified(long time) {
	    	    	boolean b =  super.setLastModified(time);
	    	    	if(!b) {
	    	    		    String name = getModifiedTimeFilename();
	    	    		    if(name != null) {
	    	    			    String val = String.valueOf(time);
	    	    			    b = MHUtils.MHString.writeStringToFile(val, name);
	    	    		    }
	    	    	}
	    	    	return b;
	    }
	    
	    /**
	     * A side file takes precedence over the file system time. Its content must be a plain
	     * long, or Long.valueOf throws NumberFormatException.
	     */
	    @Override
	public long lastModified() {
	    	    	String name = getModifiedTimeFilename();
	    	    	long time;
	    	    	if(name != null && new File(name).exists()){	    		    
	    	    		    String s = MHUtils.MHString.readStringFromFile(name);
	    	    		    time = Long.valueOf(s);
	    	    	}    	    	
	    	    	else {
	    	    		    time = super.lastModified();
	    	    	}
	    	    	return time;
	    }
	    
	    public long lastModificationGmt() {
	    	    	long time = lastModified();
	    	    	// ZONE_OFFSET is the raw zone offset in milliseconds and leaves out daylight
	    	    	// saving. Example: a time of 1000000000000 ms with an offset of 3600000 gives
	    	    	// 1000003600 seconds.
	    	    	long offset = (new GregorianCalendar()).get(Calendar.ZONE_OFFSET);
	    	    	return (time+offset) / 1000; //adjusted time converted to seconds
	    }
	    
	    public static long getLastModificationGmtFor(String file) {
	    	    	MHFile f = new MHFile(file);
	    		return f.lastModificationGmt();
	    }
	    
	    public boolean setLastModificationGmt(long lastModified) {
	    	    	long offset = (new GregorianCalendar()).get(Calendar.ZONE_OFFSET);
	    	    	// Inverse of lastModificationGmt. Example: 1000003600 seconds with an offset
	    	    	// of 3600000 gives 1000000000000 ms. Sub-second precision is lost in a round
	    	    	// trip.
	    	    	long newTime = lastModified*1000 - offset;
	    	    	return setLastModified(newTime);
	    }
	    
	    //lastAccess is not applied, only the modification time is set
	    public static boolean setLastAccessGmt(long lastAccess, long lastModified, String file) {
	    		    	MHFile f = new MHFile(file);
	    	return f.setLastModificationGmt(lastModified);
	    }
	    
	}
    
    public static class MHNetwork {
    	    /**
    	     * Counts a connection that is still being set up as online. Returns false when there
    	     * is no active network.
    	     */
    	    public static boolean isOnline() {
    	    		    ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    	    		    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    	    		    return netInfo != null && netInfo.isConnectedOrConnecting();
    	    }
    }
    /**
     * Handler whose subclasses override handleMHMessage to receive each message wrapped in an
     * MHMessage.
     */
    public static class MHHandler extends Handler {

        public MHHandler(){
        		    super();
        }
        public MHHandler(Looper aLooper){
        		    super(aLooper);
        }

        /**
         * The base Handler implementation runs first; the return value of handleMHMessage is
         * ignored here.
         */
        @Override
        public void handleMessage(Message msg) {
        		super.handleMessage(msg);
        		handleMHMessage(new MHMessage(msg));
        }

        public boolean handleMHMessage(MHMessage aMsg) {
        		return false;
        }        
        
        /**
         * True when this handler is bound to the main Looper, so its messages run on the UI
         * thread.
         */
        public boolean onUIThread() {
    			return Looper.getMainLooper() == getLooper();
        }

        public MHMessage obtainMHMessage(int what) {
        		return new MHMessage(obtainMessage( what) );
    	}
    	
    	/**
    	 * aInt goes into arg1, arg2 is 0, and aData becomes obj, so MHMessage.getInt and getObj
    	 * read them back.
    	 */
    	public MHMessage obtainMHMessage(int what, Object aData, int aInt) {
    			return new MHMessage(obtainMessage(what, aInt, 0, aData));
    	}
    	    
    	    public void sendMHMessage(MHMessage aMsg) {
    	    		    sendMessage(aMsg.getMessage());
    	    }
    	    
        public void sendEmptyMHMessage(int what) {
        		    sendEmptyMessage(what);
        }  
        
        /**
         * Same as sendEmptyMHMessage.
         */
        public void send(int what) {
        		sendEmptyMessage(what);
        }
    }
    
    /**
     * Wraps a Message without copying it, so every setter changes the wrapped Message directly.
     */
    public static class MHMessage {    	
    	private Message iMessage = null;
    	public MHMessage(Message aMsg) {
    		    iMessage = aMsg;
    	}
    	
    	public int what()
    	{
    		    return iMessage.what;
    	}
    	
    	public MHUtils.MHBundle getBundle()
    	{
    		    return new MHUtils.MHBundle(iMessage.getData());    	
    	}
    	
    	public Message getMessage() {
	    	    	return iMessage;
    	}
    	
    	public void setInt(int obj) {
	    	    	iMessage.arg1 = obj;
    	}
    	
    	public int getInt() {
	    	    	return iMessage.arg1;
    	}
    	
    	public void setObj(Object obj) {
	    	    	iMessage.obj = obj;
    	}
    	
    	public Object getObj() {
	    	    	return iMessage.obj;
	    	 }
	    	 
	    	 /**
	    	  * Returns obj only when it is a Map, and null otherwise, including when obj is null.
	    	  */
	    	 public Map<String, Object> getData() {
	    	    	return iMessage.obj instanceof Map ? (Map)iMessage.obj  : null;
	 	}
    }
    
    /**
     * Holds one process-wide Handler and main Context in static fields. The static helpers post to
     * that handler, and they silently drop the work when the handler, or for showAlert and run the
     * main context, is not set.
     */
    public static class UIThreadMessageHandler {
        protected static Handler iHandler = null;
        protected static Context iMain = null;
        
        public UIThreadMessageHandler(){
        }
        public final static Handler getHandler(){
        		return iHandler;
        }
        public static void setHandler(Handler aMessageHandler) {
        		iHandler = aMessageHandler;
        }
        
        /**
         * Clears the slot only if aMessageHandler is still the registered one, so a handler being
         * torn down cannot remove one registered after it.
         */
        public static void clearHandler(Handler aMessageHandler) {
        		if (aMessageHandler == iHandler) {
        			iHandler = null;       			
        		}
        }
        
        public static void setMainContext(Context aContext) {
			iMain = aContext;
        }
        
		public static Context getMainContext() {
			return iMain;
		}
                
        // The handler is read once, as the UI thread may clear it meanwhile.
        public static void sendEmptyMessage(int aId) {
        		Handler h = iHandler;
        		if (null != h) {
        			h.sendEmptyMessage(aId);
        		}
        }
        /**
         * The message carries aId as what and aData as obj.
         */
        public static void sendMessageWithData(int aId, Object aData) {
        		Handler h = iHandler;
    			if(null != h) {
				Message msg = h.obtainMessage(aId, aData);
    				h.sendMessage(msg);
    			}
        }
		/**
		 * Posts a bubble that shows the given text; the 0 passed as the id goes with a text
		 * bubble. The overload below passes null text and a resource id.
		 */
		public static void showText(String aTxt) {
			if(null != iHandler) {
				iHandler.post(new MHWidget.MHBubble.RunBubble(aTxt, 0));
			}
		}        
		public static void showText(int aId) {
			if(null != iHandler) {
				iHandler.post(new MHWidget.MHBubble.RunBubble(null, aId));
			}
		}
		
		/**
		 * Unlike showText, this also needs the main context to be set before it posts anything.
		 */
		public static void showAlert(DialogInterface.OnClickListener clickListener, String text) {
			if(null != iHandler && null != iMain) {
				iHandler.post(new MHWidget.MHRunAlert(clickListener, text));
			}
		}
                		
		public static void run(Runnable aRun) {
			if(null != iHandler && null != iMain) {
				iHandler.post(aRun);
			}
		}
		
        public static Thread getUIThread() {
            return Looper.getMainLooper().getThread();
        }

        public static boolean isUIThread() {        	
        		return Looper.getMainLooper() == Looper.myLooper();
    }  
        	        
    }
    
    /**
     * Wraps whichever clipboard service fits the API level; only one of the two fields is non-null
     * after construction.
     */
    @SuppressLint("NewApi")
	public static class MHClipboard {
    	    ClipboardManager iClipboardManagerApi11On = null;
    	    android.text.ClipboardManager iClipboardManagerApi10 = null;
    	    
    	    public MHClipboard() {
    	    		    // API 11 (HONEYCOMB) and later use the content clipboard; older systems
    	    		    // use the text-only one.
    	    		    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    	    		    	iClipboardManagerApi11On = 
    	    		    		(ClipboardManager) iCtx.getSystemService(Context.CLIPBOARD_SERVICE);
    	    		    else
    	    		    	iClipboardManagerApi10 =
        	    		    (android.text.ClipboardManager) iCtx.getSystemService(Context.CLIPBOARD_SERVICE);
    	    }
    	    
    	    	public void putTextWithLabel(String aText, String aLabel, String aMimeType) {
    	    		   	String plainText=aText;
    	    		  	if(aMimeType!=null && aMimeType.equals("text/html")) {
					 // Tags are stripped for the plain-text form, so "<b>Hi</b> there" becomes "Hi
					 // there". Entities such as &amp; stay as they are.
					 Pattern pt = Pattern.compile("<[^<>]+>", Pattern.DOTALL);
					 plainText = pt.matcher(aText).replaceAll("");
    	    		   	}
    	    		    // The text-only clipboard receives aText unchanged and ignores the label
    	    		    // and MIME type.
    	    		    if(iClipboardManagerApi10 != null)
    	    		    		iClipboardManagerApi10.setText(aText);
    	    		    else {
    	    		    	ClipData clip;
    	    		    	if(aMimeType!=null && aMimeType.equals("text/html")) {
    	    		    		// HTML clips need API 16 (JELLY_BEAN) and carry both the stripped
    	    		    		// text and the original markup. Between API 11 and 15, only the
    	    		    		// stripped text is stored.
    	    		    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	    	    		    		clip = ClipData.newHtmlText(aLabel, plainText, aText);
    	    		    		}else {
    	    		    			clip = ClipData.newPlainText(aLabel, plainText);    	    		    			
    	    		    		}	    	    		
    	    		    	}else {
	    	    		    		clip = ClipData.newPlainText(aLabel, plainText);
    				}
    	    		    	// Set the clipboard's primary clip.
    	    		    	iClipboardManagerApi11On.setPrimaryClip(clip);
    	    		    }    	    
    	    }
    }

    /**
     * String, drawable, layout and view ids used in the UI, plus a reference-counted wrapper
     * around the app's Resources. It also provides helpers that read assets and copy them into the
     * file system.
     */
    public static class MHResources {	    
    		/**
    		 * Resources Ids to get book specific strings	
    	 	 */
    		public static final int BOOK_LIST_TITLE=53;
    		/**
    		 * Some constants here are small numbers rather than R ids. getString translates them
    		 * through cstmIdMap before resolving them.
    		 */
    		public static final int BOOK_STORE_TITLE=54;
		public static final int BOOK_LIST_EMPTY_MSG = 47;
		public static final int BOOK_LIST_EMPTY_1ST_LAUNCH_MSG = 48;
		public static final int BOOK_STORE_EMPTY_MSG = 49;
	    
		public static final int SEARCH_HINT=55;

    		public static final int BRAND_NAME=43;
    		public static final int CHECKING_ENV = R.string.checking_env;
    		public static final int AUTHENTICATING_USER = R.string.authenticating_user;    		
    		public static final int COULDNT_ADD_BKM = R.string.couldntAddBookmark;
    		public static final int BKM_ADDED  = R.string.BookmarkAdded;
    		public static final int BKM_ALREADY_EXISTS  = R.string.BookmarkAlreadyExists;
    		public static final int AUTHENTICATION_HELP_TEXT = 56;
		   		
    		/**
    		 * Task ids
    		 */
    	    public static final int TASK_AUTHENTICATE = R.string.authenticating_user_indicator;
    	    public static final int TASK_UNPACK = R.string.books_unpacking_indicator;
    	    public static final int TASK_REMOTE_NOTIFICATION = R.string.setup_remote_notification_indicator;
    	    public static final int TASK_INDEXING = R.string.book_idxInfo;
    	    public static final int TASK_BOOKS_LIST_DOWNLOAD = R.string.books_list_download_task;
    	    public static final int TASK_BOOK_DOWNLOAD = R.string.book_download_task;
    	    public static final int TASK_BOOKS_LIST = R.string.books_list_task;
        
    	    /**
    	     * Task labels
    	     */
    	    public static final int TASK_UNPACK_FINISHED = R.string.books_unpacking_finished;
    	    public static final int TASK_UNPACK_NOT_FINISHED = R.string.books_unpacking_not_finished;
    	    public static final int TASK_INSTALLING_FIRSTTIME = R.string.books_unpacking_firsttime;
    	    public static final int TASK_UNPACK_LABEL = R.string.books_unpacking_label;
    	    public static final int TASK_BOOKS_LIST_DOWNLOAD_LABEL = R.string.books_list_download_label;
    	    public static final int TASK_BOOKS_LIST_LABEL = R.string.books_list_label;
    	    public static final int TASK_BOOK_INSTALLING_LABEL = R.string.book_installing;
    		public static final int TASK_SUBSCRIPTION_EXPIERY_CHECK = R.string.task_subscription_expiery_check;

    	    
    	    /**
    		 * Book management menu options
    		 */
    	    public static final int MENU_BOOK_DOWNLOAD = R.string.books_downloadbookOpt;
    	    public static final int MENU_BOOK_UPDATE = R.string.books_updatebookOpt;
    	    public static final int MENU_BOOK_REINSTALL = R.string.books_reinstallbookOpt;
    	    public static final int MENU_BOOK_DOWNLOAD_RESUME = R.string.books_downloadbookResumeOpt;
    	    public static final int MENU_BOOK_DOWNLOAD_PAUSE = R.string.books_downloadbookPauseOpt;
    	    public static final int MENU_BOOK_OPEN = R.string.books_openbookOpt;
    	    public static final int MENU_BOOK_REMOVE = R.string.books_removebookOpt;
    	    public static final int MENU_BOOK_REPAIR = R.string.books_repairbookOpt;
    	    public static final int MENU_BOOK_REMOVE_PARTIAL_DOWNLOAD = R.string.books_removepartialDwnlOpt;    

    	     /**
 			* Book relate dialog texts
 			*/
    	    public static final int MENU_BOOK_REMOVE_Q = R.string.books_removebookOpt_question;    
    	     public static final int MENU_BOOK_DOWNLOAD_Q = R.string.books_downloadbookOpt_question;
    	    
    	    public static final int BOOK_DOWNLOADING_KEY = R.string.books_loading_key;
    	    
    		public static final int ALERT_DIALOG_UPDATENOW = -1;   
    	    	
    	    public static final String RESOURCE_PATH ="file:///android_asset/"; 
    		public static final int TASK_BOOKS_UPDATE = R.string.task_books_update;
    		public static final int TASK_ANNOTATIONS_THREAD = R.string.task_annotations_thread;
    		
    		/**
    		 * Alert dialog strings - dynamic out of box or update, need use string common function to format output or to chose respective string format
    		 */
    		public static final int BOOKS_SUBSCRIPTION_EXPIRED_REMOVE_FORMAT = R.string.book_expired_format;
    		public static final int BOOK_UPDATE_NEWREVISION_AVAILABLE_FORMAT = R.string.book_newrevision_available_format;
    		public static final int BOOK_UPDATE_NEWMINORREVISION_AVAILABLE_FORMAT = R.string.book_newminorrevision_available_format;
    		public static final int BOOK_UPDATE_NEWCONTENT_AVAILABLE_FORMAT = R.string.book_newcontent_available_format;
    		public static final int BOOK_UPDATE_OF_CURRENTBOOK_START = R.string.book_update_of_currentbook_start;
    		public static final int BOOK_UPDATE_OF_CURRENTBOOK_FINISH = R.string.book_update_of_currentbook_finish;
    		public static final int BOOK_UPDATE_ERROR_NEWCONTENT_AVAILABLE_FORMAT = R.string.book_update_error_newcontent_avaiable_format;
    		public static final int BOOKS_FOUND_NEITHER_SUBSCRIBED_NOR_BOUGHT_REMOVE_FORMAT = R.string.books_found_neither_subscribed_nor_bought_remove_format;
    		public static final int FIXED_BOOK_INASSETS_STORE_EMPTY_MSG = R.string.fixed_book_inassets_store_empty_msg;

        /*Menu icons*/
    		/**
		* Book management menu options icons
		*/
        public static final int MENU_BOOK_DOWNLOAD_IC = R.drawable.download_book_ic;
        public static final int MENU_BOOK_RESUME_DOWNLOAD_IC = R.drawable.download_book_ic;
        public static final int MENU_BOOK_PAUSE_DOWNLOAD_IC = R.drawable.pause_book_download_ic;
        public static final int MENU_BOOK_CANCEL_DOWNLOAD_IC = R.drawable.cancel_book_download_ic;
        public static final int MENU_BOOK_OPEN_IC = R.drawable.open_book_ic;
        public static final int MENU_BOOK_REPAIR_IC = R.drawable.repair_book_ic;
        public static final int MENU_BOOK_REINSTALL_IC = R.drawable.download_book_ic;
        public static final int MENU_BOOK_UPDATE_IC = R.drawable.download_book_ic;
        public static final int MENU_BOOK_REMOVE_IC = R.drawable.remove_book_ic;
        
        /**
         * Maps the small custom ids to real string resources. Example: getString(BRAND_NAME)
         * resolves R.string.brand_name.
         */
        @SuppressLint("UseSparseArrays")
		private static Map<Integer, Integer> cstmIdMap = new HashMap<Integer, Integer>(); 
        
        static {
        		cstmIdMap.put(MHResources.BRAND_NAME, R.string.brand_name);
        		cstmIdMap.put(MHResources.BOOK_LIST_EMPTY_MSG, R.string.book_list_empty_msg);
        		cstmIdMap.put(MHResources.BOOK_LIST_EMPTY_1ST_LAUNCH_MSG, R.string.book_list_empty_1st_launch_msg);
        		cstmIdMap.put(MHResources.BOOK_STORE_EMPTY_MSG, R.string.book_store_empty_msg);        
        		cstmIdMap.put(MHResources.BOOK_LIST_TITLE, R.string.book_list_title);
        		cstmIdMap.put(MHResources.BOOK_STORE_TITLE, R.string.book_store_title);
        		cstmIdMap.put(MHResources.SEARCH_HINT, R.string.search_hint);
        		cstmIdMap.put(MHResources.AUTHENTICATION_HELP_TEXT, R.string.authentication_help_text);        		
        }

        public static final int STATUS_BAR_PROGRESS_NTF = R.layout.status_bar_progress_ntf;
        public static final int SEARCHID_1             = R.id.radio_Monograph;
        public static final int SEARCHID_2             = R.id.radio_Index;
        public static final int SEARCHID_3             = R.id.radio_Preparation;
        public static final int SEARCHID_4             = R.id.radio_Interaction;

        public static final int SEARCH_SINGLE_BOOK    = R.id.radio_searchSingleBook;
        public static final int SEARCH_MULTIPLE_BOOKS = R.id.radio_searchMultipleBooks;
        public static final int SEARCH_NOTES          = R.id.radio_searchNotes;

        public static final int LOCAL_BOOKS_TITLE = R.string.local_books_title;
        public static final int REMOTE_BOOKS_TITLE = R.string.remote_books_title;

        public static final int EMAIL_REGISTRATION_SUBJECT = R.string.registration_mail_subject;
        public static final int EMAIL_REGISTRATION_MESSAGE = R.string.registration_mail_message;
        public static final int EMAIL_REGISTRATION_INPROGRESS = R.string.register_inprogress;
        public static final int EMAIL_REGISTRATION_SUCCESS = R.string.register_success;
        public static final int EMAIL_REGISTRATION_FAILURE = R.string.register_failure;
        private MHResources() {
        		    	Assert.assertTrue("Resource object already exist", iRsc==null);
	    	    	iRsc = iCtx.getResources();	
        }
        
	    public Resources getNative() {
    		    	return iRsc;	    
    		}

	    private Resources iRsc = null;
	    static private MHResources iMHRsc = null;
	    private static MHRefCount iRef = new MHRefCount(); 
	    
        /**
         * Returns the live instance, or calls create when there is none. Only the create path goes
         * through the reference count.
         */
        public synchronized static MHResources get() {        	
        		return (iMHRsc != null ? iMHRsc :MHResources.create());
        }
        /**
         * Builds a new instance only when iRef.ct() returns true; the constructor reads Resources
         * from iCtx.
         */
        public synchronized static MHResources create() {        	
    		iMHRsc = iRef.ct() ? new MHResources() : iMHRsc;
    		return iMHRsc;
    	}               
        
        public static InputStream openInputStream(String aPathName) throws Exception {
			return iCtx.getAssets().open(aPathName, AssetManager.ACCESS_STREAMING);
	}
    
    public static InputStream openInputStream(int aId) throws Exception {
			return iCtx.getResources().openRawResource(aId);
    }
    
    /**
     * Static, so objects set through any instance are visible to all of them. destroy resets it
     * once the count drops.
     */
    @SuppressLint("UseSparseArrays")
	private static Map<Integer, Object>  iMHDynamicResources = null; 
    
  
    public void setObject(Object aObj, int aId)
    {
      if (iMHDynamicResources == null)  iMHDynamicResources = new HashMap<Integer, Object>();
        iMHDynamicResources.put(aId, aObj);
    }
    
    private Object getObjectFor(int aId) {
    		return (iMHDynamicResources != null ? iMHDynamicResources.get(aId) : null);
    }
    
    /**
     * A String stored with setObject for the id comes first. Otherwise a custom id is translated
     * through cstmIdMap, and any other id is passed straight to Resources. A non-String object
     * stored for an id is ignored.
     */
    public String getString(int aId) {
    		Object s = getObjectFor(aId);
    		if(!(s instanceof String)) {       	
			Number customId = cstmIdMap.get(aId);
			s = iRsc.getString(customId != null ? customId.intValue() : aId);
		}
		return (String)s;
    }
    public int getInteger(int aId) {
     		return iRsc.getInteger(aId);
    }

   public Drawable getImage(int aId) {
    		return iRsc.getDrawable(aId);    	
    }

    /**
     * When iRef.dt() returns true, drops both the shared instance and all objects stored with
     * setObject.
     */
    public synchronized void destroy() {
    		if(iRef.dt()) {
			iMHRsc = null;
			iMHDynamicResources = null;
    		}
    }
    
    /**
     * Resets the count and drops the instance regardless of outstanding creates; objects stored
     * with setObject are kept.
     */
    public synchronized static void clean() {    	
    		iRef.clear();
    		iMHRsc = null;    
    }
    //assets folder resources
    //No check for correctnes of aUrl, NULL or "" will give strange result
    public static String urlPath(String aUrl) {    	
	    	  return RESOURCE_PATH+aUrl;
    }
    
    
    /**
     * Recursively displays content of assets folder
     * @param mgr
     * @param path
     */
    static void displayFiles(AssetManager mgr, String path) {
        // Logs each entry and recurses on it. An empty path stands for the assets root, so no "/"
        // is added before the first level. A file lists no children, which ends the recursion, and
        // IOExceptions are ignored.
        try {
            String list[] = mgr.list(path);
            if (list != null)
                for (int i=0; i<list.length; ++i)
                {
                    MHUtils.MHLog.i("Assets:",path +"/" + list[i]);
                    displayFiles(mgr, path.length() == 0 ? list[i] : path + "/" + list[i]);
                }
        } catch (IOException e) {
        }
    }

    /**
     * Private function should be called recursively
     * @param aAssetDir
     * @param aDir
     * @param aExcept
     * @param am
     * @return
     * @throws Exception
     */
    private static boolean deepCopy(String aAssetDir , String aDir, String aExcept, AssetManager am) throws Exception {
	    	// Returns true only when aAssetDir lists entries, meaning it is a directory, or when
	    	// it is a split searchDB.sql folder that gets joined. Returns false for a plain file
	    	// or an empty listing, and the caller then copies it as a single file.
	    	boolean isFile = true;
	    	String[] names=null;
	    	try {
	    		    names = am.list(aAssetDir);	        	    
	    	}catch(Exception e) {
	    		    
	    	}
	    	if(names == null || names.length == 0) {
	    		    isFile= false;
	    	}else {
			// A folder whose name ends in searchDB.sql holds the parts of one file. They are
			// joined into aDir by copySplitFileFromAssetsTo and not copied one by one.
			if(aAssetDir.endsWith("searchDB.sql"))
			{
				MHResources.copySplitFileFromAssetsTo(aAssetDir, aDir);
				return true;
			}
	    		    for(String s : names) {
	    			    String fullName =aAssetDir+"/"+s; 
	    			    // aExcept is compared with the full asset path, such as "book/skip.zip",
	    			    // so it skips only that one entry and its subtree.
	    			    if(fullName.equals(aExcept))continue;
	    			    // The child destination is aDir plus the child name plus "/", so aDir must
	    			    // end with a separator; a split searchDB.sql is joined into aDir itself.
	    			    if(!deepCopy(fullName, s.endsWith("searchDB.sql") ? aDir : aDir+s+"/", aExcept ,am)) {
						// A file that already exists with non-zero length is not copied again, so
						// a repeated copy only fills in missing or empty files. Example:
						// "book/a.html" into "/x/" is copied only if "/x/a.html" is absent or
						// empty.
						File f = new File(aDir+s);
						if(!f.exists() || f.length() == 0)
							copyFileFromAssetsTo(fullName, aDir);
					}
						
	    		    }
	    	}
	    	return isFile;
    }
    
    /**
     * The boolean from deepCopy is discarded; failures surface only as exceptions.
     */
    public static void recursiveCopyDirFromAssetsTo(String aAssetDir , String aDir, String aExcept) throws Exception {
	    	AssetManager am = iCtx.getAssets();
	    	deepCopy(aAssetDir,aDir,aExcept,am);
    }
    	    	

    /**
     * Copies only the top level and treats every entry as a file. An exception from
     * copyFileFromAssetsTo stops the loop and is passed on.
     */
    public static void copyDirFromAssetsTo(String aAssetDir , String aDir) throws Exception {
	    	AssetManager am = iCtx.getAssets();
	    	String[] names = am.list(aAssetDir);
	    	for(String s : names) {
	    		    copyFileFromAssetsTo(aAssetDir+"/"+s, aDir);
	    	}        
    }
    
	public static String[] getAssetsOnPath(String aAssetDir) throws Exception {
		AssetManager am = iCtx.getAssets();
		return am.list(aAssetDir);
	}
    
	/**
	 * Returns null rather than an empty Vector when nothing matches or listing fails. The match is
	 * a case-sensitive suffix test on the bare names.
	 */
	public static Vector<String> getAssetsWithExtensionOnPath(String aExt, String aPath) {
		AssetManager assets = iCtx.getAssets();
		Vector<String> as = null;
		try {
			String[] names = assets.list(aPath);
			if(null == names) return as;
			for(String s :names) {
				if(s.endsWith(aExt)) {
					if (null == as) {
						as = new Vector<String>();
					}
					as.add(s);
				}
			}
		}catch (IOException e) {
		}
		return as;
	};
    
	/**Calls list on assets object and returns the names found, null on exception
	 * @param aPath
	 * @return
	 */
	public static String[] assetsExistOnPath(String aPath) {
		AssetManager am = iCtx.getAssets();
		String[] names = null;
		try{
			names = am.list(aPath);
		}catch (IOException e) {
		}
		return names;
	}

    public static void copyFileFromAssetsTo(String aFileName, String aDir) throws Exception {
			File d = new File(aDir);
			if (!d.exists()) {
				if (!d.mkdirs()) throw new IOException(String.format("could not create %s", aDir));
			}
        
	    	// The destination is aDir plus the base name, so aDir must end with "/". Example:
	    	// "book/img/a.png" into "/x/" gives "/x/a.png".
	    	String fileName = aFileName.substring(aFileName.lastIndexOf("/")+1);
	    	File f = new File(aDir + fileName);
	    	InputStream in=null; FileOutputStream out = null;
		// Any failure is logged and rethrown. A destination already created or truncated by this
		// point is left in place.
		try {
		    		    in = iCtx.getAssets().open(aFileName, AssetManager.ACCESS_STREAMING	);
		    		    ReadableByteChannel bch = Channels.newChannel(in);
		    		    out = new FileOutputStream(f);
			    		FileChannel fch = out.getChannel();
			    		long pos = 0;
			    		while (fch.transferFrom(bch, pos, COPY_BUFFER_SIZE) == COPY_BUFFER_SIZE) {
			    			pos += COPY_BUFFER_SIZE;
			    		}
			    		out.flush();
		}catch(Exception e) {
    			MHUtils.MHLog.i(MHSystem.class.getSimpleName(),e.toString());
    			throw e;
    		}finally{
    			try {if(out != null)out.close(); if(in != null) in.close(); }catch(Exception e) {};	    			
    		}
    }
    
	/**Calls open on assets object but do nothing with result except checks for exception
	 * @param aPathName
	 * @return
	 */
	public static boolean assetExists(String aPathName) {
		AssetManager am = iCtx.getAssets();
		InputStream in=null;
		try {
			in = am.open(aPathName);
		}catch(Exception e) {
			
		}finally{
			MHUtils.closeNignoreException(in);
		}
		// in stays null when open throws, so the result reflects whether the asset could be
		// opened. The stream is closed right away.
		return in != null;
	}
	
    //Joins the parts stored in the asset folder aFileName (e.g. searchDB.sql) into a single file in aDir
    public static void copySplitFileFromAssetsTo(String aFileName, String aDir) throws Exception {
			File d = new File(aDir);
			if (!d.exists()) {
				if (!d.mkdirs()) throw new IOException(String.format("could not create %s", aDir));
			}
        
	    	String fileName = aFileName.substring(aFileName.lastIndexOf("/")+1);
	    	File f = new File(aDir + fileName);
	    	InputStream in=null; FileOutputStream out = null;
	    	try {
		AssetManager am = iCtx.getAssets();
		    		out = new FileOutputStream(f);
			    FileChannel fch = out.getChannel();
			    // The parts are appended in the order AssetManager.list returns them, and that
			    // order decides the byte order of the joined file.
			    String[] names = am.list(aFileName);
			    long pos = 0;
			    for(String name : names) {
				    in = am.open(aFileName+"/"+name, AssetManager.ACCESS_STREAMING	);	        	        
				    ReadableByteChannel bch = Channels.newChannel(in);
				    			    		
				    			    long written;
			while ((written = fch.transferFrom(bch, pos, COPY_BUFFER_SIZE)) == COPY_BUFFER_SIZE) {
				    		pos += COPY_BUFFER_SIZE;
				    }
				    // Adds the final short chunk so the next part starts right after this one.
				    // Example: parts of 3000 and 1000 bytes leave pos at 3000, then at 4000.
				    pos += written;
				    in.close();
				    in = null;
			    }
			    out.flush();
		}catch(Exception e) {
    			MHUtils.MHLog.i(MHSystem.class.getSimpleName(),e.toString());
    			throw e;
    		}finally{
    			try {if(out != null)out.close(); if(in != null) in.close(); }catch(Exception e) {};	    			
    		}
    } 
        
    
}    
    
    public static class MHKeyboard {
    	    	
    	/**
    	 * Logs both keyboard flags. Returns true for any reported keyboard type except
    	 * KEYBOARD_NOKEYS, even when the hardware keyboard is hidden.
    	 */
    	public static boolean hasHWKeyboard() {
    		Configuration config = MHSystem.getContext().getResources().getConfiguration();
    		MHUtils.MHLog.i(MHSystem.class.getSimpleName(), "Keyboard flags: hwHidden:" + config.hardKeyboardHidden + "keyboard attached:"+ config.keyboard);
    		return config.keyboard != Configuration.KEYBOARD_NOKEYS;
    	}
    	/**
    	 * aView is not used; the toggle goes through the input method service only.
    	 */
    	public static void toggleSoftKeyboard(Object aView) {        	
        		InputMethodManager imm = (InputMethodManager)MHSystem.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

             // Toggles the soft keyboard 
        		if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    	}	
    	/**
    	 * aView must be a View, since its window token identifies the window whose soft keyboard
    	 * is hidden; any other object causes a ClassCastException.
    	 */
    	public static void hideSoftKeyboard(Object aView) {    		
	    		InputMethodManager imm = (InputMethodManager)MHSystem.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

             // Hides the soft keyboard
	    		if (imm != null) imm.hideSoftInputFromWindow(((View)aView).getWindowToken(), 0);
    	}
    }
    
    /**
     * A case-sensitive suffix test on the bare file name; dir is ignored.
     */
    public static class ExtensionFilter implements FilenameFilter {
	     private String iExt;
	     
	     public ExtensionFilter(String aExt) {
	    	 		iExt = aExt;
	     }
	     
	     public boolean accept(File dir, String filename) {
	    	 return filename.endsWith(iExt);
	     }
	}
    
    public static class RegexFileFilter implements FilenameFilter {    	
	     private String iRegex;
	     
	     public RegexFileFilter(String aRegex) {
	    	 iRegex = aRegex;
	     }
	     
		public boolean accept(File dir, String filename) {
			// String.matches tests the whole name, so "a\\.zip" accepts "a.zip" but not "ba.zip".
			return filename != null && filename.matches(iRegex);
		}
	}
    
    /**
     * Leaves out the ".mt" side files that MHFile writes, so listings show only the real files.
     */
    public static class NoMtFilter implements FilenameFilter {
    		public boolean accept(File dir, String filename) {
    			return !filename.endsWith(MHFile.mtExt);
    		}
    }
    
    
    /**
     * Thread that can prepare, run and quit its own message loop
     */
    public static class MHThread extends Thread {

    	/**
    	 * Looper.prepare binds the Looper to the calling thread, so this must be called from
    	 * inside the running thread and only once, before runLooper.
    	 */
    	public void createLooper() {
    		Looper.prepare();
    	}
    	
    	/**
    	 * Quits the Looper of the calling thread, so it works only when called from within this
    	 * thread, for example from a message it handles.
    	 */
    	public void exitLooper() {
    		Looper l = Looper.myLooper();
    		if (l != null)
    			l.quit();
   	}
    	
    	/**
    	 * Blocks and handles messages until the Looper quits; it needs a prior createLooper on the
    	 * same thread.
    	 */
    	public void runLooper() {
    		Looper.loop();
    	}
    	
    	public MHThread(Runnable aRun, String aName) {
    		super(aRun, aName);
    	}
    	
    	public MHThread(Runnable aRun) {
    		super(aRun);
    	}
    	
    	/**
    	 * Hides Thread.currentThread. It returns null on any thread that is not an MHThread,
    	 * including the main thread.
    	 */
    	public static Thread currentThread() {
    		return MHThread.currentMHThread();
    	}
    	
    	public static MHThread currentMHThread() {
    		Thread t = Thread.currentThread();
    		if(t instanceof MHThread) {
    			return (MHThread)t;
    		}
    		return null;
    	}
    };
}
