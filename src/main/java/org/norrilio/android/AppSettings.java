/*
 * Holds app-wide settings in one shared instance that reads them from the settings database on
 * first use and then serves them from memory. The values fall into groups: server and proxy
 * settings, credentials, integer options, server-provided meta variables, and a few cached flags.
 * Server settings, credentials and options each have a load method guarded by a flag or a null
 * check, plus a dirty flag that setters raise. Setters change only memory, and a group reaches the
 * database only when its save or persist method runs. Credentials and proxy logins are stored
 * encrypted through KeyCipher, and reads prefer the encrypted key.
 */
package org.norrilio.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class AppSettings {
	
	/**
	 * The shared instance, created by the first getInstance call and returned unchanged
	 * afterwards.
	 */
	private static AppSettings instance;
	private Context context=null;
	/**
	 * Source of every database read and write in this class.
	 */
	private DatabaseHelper dbHelper=null;
	
	private String hostname="";
	private String service="";
	private String hostOverride=null; //this needs never to be saved
	private String proxyUrl="";
	private String proxyPort="";
	private String proxyUsername="";
	private String proxyPassword="";
	/**
	 * The loaded flag keeps loadServerSettings to a single database read. The dirty flag is raised
	 * by the server setters and cleared by saveServerSettings or by the load itself.
	 */
	private boolean serverSettingsLoaded=false;
	private boolean serverSettingsDirty=false;
	
	KeyCipher crypto;
	private String uname = "";
	private String username = "";
	private String password = "";
	private Integer userId=null;
	private Boolean offline=null;
	/**
	 * The same loaded and dirty pair as for server settings, serving loadCredentials and
	 * persistCredentials.
	 */
	private boolean credentialsLoaded=false;
	private boolean credentialsDirty=false;

	/**
	 * In-memory copy of the token. It is filled from the database by the first getCachedToken
	 * call, and setCachedToken changes only this copy.
	 */
	private String cachedToken=null;
	
	/**
	 * Null means the helpdesk state is not yet known. isHelpdeskEnabled and setCachedHelpdesk keep
	 * it in step with the stored 0/1/2 code.
	 */
	private Boolean cachedHelpdeskEnabled=null;
	
	private String iconsPath=null;
		
	/**
	 * Stays null until loadOptions runs. An entry is null when its stored text is missing or not
	 * an integer, and getOption then falls back to the caller's default.
	 */
	private HashMap<String,Integer> options=null;
	private boolean optionsDirty=false;

	/**
	 * Meta variables keyed by Asset.specialKeys, holding String or Integer values. It stays null
	 * until first read, and clearSettings sets it back to null to force a re-read.
	 */
	private Map<String,Object> settings = null;
	
	/**
	 * Permission results keyed by permission name, filled by setPermissionResults and by granted
	 * checks in getPermission.
	 */
	private Map<String,Boolean> permissions = null;
	
	protected AppSettings(Context context){
		super();
		// Keeps the application context, because the shared instance outlives any single Activity
		// passed in.
		this.context=context.getApplicationContext();
		dbHelper= new DatabaseHelper(this.context);
	}
		
	/**
	 * Reads the credential keys once, decrypting where an encrypted copy exists. It sets the
	 * credential fields from those values and marks them clean.
	 */
	private synchronized void loadCredentials(){
		
		if(credentialsLoaded){
			return;
		}
		
		HashMap<String, String> values = new HashMap<>();
		
		// Each key is seeded with the value that stands if the read leaves it unchanged, so
		// offline falls back to false and the rest to null.
		values.put("uname", null);
		values.put("uname_enc", null);
		values.put("username", null);
		values.put("username_enc", null);
		values.put("password", null);
		values.put("password_enc", null);
		values.put("offline", "false");
		values.put("userid", null);
		SettingsDatabase.readSettingsViaHelper(dbHelper, values);

		uname = readCredential(values, "uname_enc", "uname", "");
		
		username = readCredential(values, "username_enc", "username", "");
		
		password = readCredential(values, "password_enc", "password", "");

		offline=Boolean.parseBoolean(values.get("offline"));
		
		// An empty or non-numeric userid becomes null. This matches persistCredentials, which
		// writes "" for a null userId, so the round trip returns null.
		String userIdString=values.get("userid");
		userId=null;
		if((userIdString!=null)&&(!userIdString.isEmpty())){
			try{
				userId=Integer.parseInt(userIdString);
			}catch(NumberFormatException nfe){
				//silently swallow this
				userId=null;
			}
		}
		
		credentialsLoaded=true;
		credentialsDirty=false;
	}

	/**
	 * Reads the server and proxy keys once. Hostname and service pass through the SettingsDatabase
	 * normalizers so later comparisons in the setters see the same form.
	 */
	private synchronized void loadServerSettings(){

		if (serverSettingsLoaded) {
			return;
		}

		HashMap<String,String> values = new HashMap<>();

		values.put("hostname", "https://app.assethub.example");
		values.put("service", "/service/mobile");
		values.put("proxy_url", "");
		values.put("proxy_port", "");
		values.put("proxy_username", null);
		values.put("proxy_username_enc", null);
		values.put("proxy_password", null);
		values.put("proxy_password_enc", null);
		SettingsDatabase.readSettingsViaHelper(dbHelper, values);

		hostname = SettingsDatabase.normalizeHostname(values.get("hostname"));
		service = SettingsDatabase.normalizeServicePath(values.get("service"));
		// The override is never read from storage and starts empty on the first load.
		hostOverride=null;
		proxyUrl = values.get("proxy_url");
		proxyPort = values.get("proxy_port");
		proxyUsername=readCredential(values, "proxy_username_enc", "proxy_username", "");
		proxyPassword=readCredential(values, "proxy_password_enc", "proxy_password", "");

		serverSettingsLoaded=true;
		serverSettingsDirty=false;

	}

	/**
	 * Creates the instance lazily under the class lock. The context passed on later calls is
	 * ignored.
	 */
	public synchronized static  AppSettings getInstance(Context context){

		if(instance==null){
			instance=new AppSettings(context);
		}

		return instance;
	}
	
	/**
	 * Has no loaded flag of its own, so a reload would drop unsaved puts. Callers therefore run it
	 * only while options is null.
	 */
	private synchronized void loadOptions(){
		
		HashMap<String,String> values = new HashMap<>();
		
		values.put("opt_thumbnails_with_account", null);
		values.put("opt_thumbnails_with_asset", null);
		values.put("opt_images_when_clicked", null);
		values.put("opt_localise_costs", null);
		values.put("opt_warn_when_repairing", null);
		values.put("opt_camera_state", null);
		values.put("opt_image_size", null);
		values.put("opt_helpdesk_enable", null);

		SettingsDatabase.readSettingsViaHelper(dbHelper, values);
		
		options=new HashMap<>();
		// Converts each stored string to an Integer. For example, "3" becomes 3, while null or "x"
		// becomes null.
		for(Entry<String, String> e: values.entrySet()){
			if(e.getValue()==null){
				options.put(e.getKey(), null);
				continue;
			}
			
			try{
				options.put(e.getKey(), Integer.valueOf(e.getValue()));
			}catch(NumberFormatException e2){
				options.put(e.getKey(), null);
			}
		}
		
		optionsDirty=false;
		
	}
	public synchronized String getProxyPort() {
		loadServerSettings();
		return proxyPort;
	}
	
	public synchronized String getProxyUrl() {
        loadServerSettings();
		return proxyUrl;
	}

	public synchronized String getProxyUsername() {
        loadServerSettings();
		return proxyUsername;
	}

	public synchronized String getService() {
        loadServerSettings();
		return service;
	}
	
	/**
	 * Joins host and service with nothing in between, so host "h" with service "/svc" gives
	 * "h/svc". hostOverride plays no part here.
	 */
	public synchronized String getBaseUrl(){
        loadServerSettings();
		return this.hostname+this.service;
	}
	
	public synchronized Integer getUserId(){
		loadCredentials();
		return userId;
	}
	
	public synchronized String getUsername(){
		loadCredentials();
		return username;
	}
	
	/**
	 * Maps iKind to a key through Asset.specialKeys, then returns either the stored string or a
	 * label chosen by a stored index. It returns null for an out-of-range kind, a missing value or
	 * an unreadable meta table.
	 */
	public synchronized String getSettingString(int iKind){
		
		if(settings==null){
			settings=SettingsDatabase.readMetaVariablesViaHelper(dbHelper);
		}

		if(settings==null){
			return null;
		}

		String key=null;
		
		if((iKind>=0)&&(iKind<Asset.specialKeys.length)){
			key=Asset.specialKeys[iKind];
		}

		if(key==null){
			return null;
		}
		
		Object value=settings.get(key);
		
		if(value==null){
			return null;
		}
		if(value instanceof String){
			return (String)value;
		}
		if(value instanceof Integer){
			
			Integer iResId=null;
			
			// An index outside the label table falls back to the first label. For example, value 7
			// with three labels resolves to labels[0].
			if((((Integer)value).intValue()>=0)&&(((Integer)value).intValue()<VarMetaResources.labelResources[iKind].length)){
				iResId=VarMetaResources.labelResources[iKind][((Integer)value).intValue()];
			}else if(VarMetaResources.labelResources[iKind].length>0){
				iResId=VarMetaResources.labelResources[iKind][0];
			}
			
			if(iResId==null){
				return null;
			}
			
			return context.getString(iResId);
		}
		
		return null;
	}
	
	/**
	 * Requires the camera feature, at least one camera and a granted CAMERA permission. A
	 * permission that has not been decided yet counts as unavailable.
	 */
	public synchronized boolean isCameraAvailable(){
		
		// Does the device have a camera?
	    if (!context.getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA)){
	    	return false;
	    }
	    
	    // Are there any cameras?
	    if(Camera.getNumberOfCameras()<=0){
	    	return false;
	    }
	    
	    // Has the user granted camera permission?
		Boolean permGranted= getPermission(Manifest.permission.CAMERA);
		if(permGranted==null){
			return false;
		}
		
	    return permGranted;
	}
	
	public synchronized boolean hasCredentials() {
		loadCredentials();
		// Both username and password must be non-empty; uname and userId are not checked.
		return !(username==null || username.isEmpty() ||password==null || password.isEmpty());
	}
	
	public synchronized boolean isOffline(){
		loadCredentials();
		return (offline!=null)?offline:false;
	}
	
	/**
	 * Reads the cache directly without loading it, so settings must already have been read through
	 * getSettingString or saveSettings.
	 */
	public synchronized boolean hasSetting(String key){
		return settings.get(key)!=null;
	}
	
	/**
	 * Encodes null, true and false as 0, 1 and 2, and writes at once, unlike the other setters,
	 * which wait for a save.
	 */
	public synchronized void setCachedHelpdesk(Boolean enabled) {
		this.cachedHelpdeskEnabled=enabled;
		int value=0;
		if(enabled!=null){
			value=enabled?1:2;
		}
		SettingsDatabase.insertSettingViaHelper(dbHelper, "cachedhelpdeskenabled", Integer.toString(value));
	}
	
	public synchronized void setHostname(String hostname) {

        loadServerSettings();

		// The raw comparison skips normalization for an identical value. The second comparison
		// keeps an equivalent spelling from marking the settings dirty.
		if(this.hostname.equals(hostname)){
			return;
		}

		String newHostname=SettingsDatabase.normalizeHostname(hostname);

		if(this.hostname.equals(newHostname)){
			return;
		}

		this.hostname = newHostname;
		serverSettingsDirty=true;


	}
	
	public synchronized void setHostOverride(String hostOverride) {
		this.hostOverride = hostOverride;
	}
	
	public synchronized void setOffline(boolean offline) {
		loadCredentials();
		
		// offline is never null here, because loadCredentials always sets it from parseBoolean.
		if(this.offline.booleanValue()==offline){
			return;
		}
		
		this.offline = offline;
		credentialsDirty=true;
	}
	
	/**
	 * Stores the value in memory and marks options dirty. It loads the stored options first so
	 * that a later saveOptions writes them back alongside this one.
	 */
	public synchronized void putOption(String key, int value){
		
		if(options==null){
			loadOptions();
		}
		
		if(options==null){
			options=new HashMap<>();
		}
		
		options.put(key, value);
		
		optionsDirty=true;
	}

	public synchronized void setCameraState(int cameraState) {
		putOption("opt_camera_state", cameraState);
	}
	
	public synchronized void setImageSize(int size) {
		putOption("opt_image_size", size);
	}
	
	public synchronized void setImagesWhenClicked(int option) {
		putOption("opt_images_when_clicked", option);
	}
	
	public synchronized void setLocaliseCosts(int option) {
		putOption("opt_localise_costs", option);
	}
	
	public synchronized void setThumbnailsWithAccount(int option) {
		putOption("opt_thumbnails_with_account", option);
	}
	
	public synchronized void setThumbnailsWithAsset(int option) {
		putOption("opt_thumbnails_with_asset", option);
	}
	
	public synchronized void setWarnWhenRepairing(int option) {
		putOption("opt_warn_when_repairing", option);
	}
	
	/**
	 * persistCredentials returns early when none of these values changed, so the helpdesk state is
	 * reset only when something actually changed.
	 */
	public synchronized void updateCredentials(String uname, String username, String password, Integer userId) {
		setUname(uname);
		setUsername(username);
		setPassword(password);
		setUserIdValue(userId);
		setOffline(false);
		persistCredentials(true);
	}

	public synchronized void setPassword(String password) {
		loadCredentials();

		if(this.password.equals(password)){
			return;
		}

		this.password = password;
		credentialsDirty=true;
	}
	
	public synchronized void clearSettings() {
		settings=null;
	}
	
	/**
	 * The two arrays are parallel, and results must be at least as long as permissions. A denied
	 * result is cached as false.
	 */
	public synchronized void setPermissionResults(String[] permissions, int[] results) {
		
		if(this.permissions==null){
			this.permissions=new HashMap<>();
		}
		
		for(int i=0;i<permissions.length;i++){
			this.permissions.put(permissions[i], (results[i]==PackageManager.PERMISSION_GRANTED));
		}
	}
	
	public synchronized void setCachedToken(String cachedToken) {
		this.cachedToken=cachedToken;
	}

	public synchronized void setProxyPassword(String proxyPassword) {
        loadServerSettings();

        if(this.proxyPassword.equals(proxyPassword)){
			return;
		}

		this.proxyPassword = proxyPassword;
		serverSettingsDirty=true;

	}
	
	public synchronized void setHelpdeskOption(int option) {
		putOption("opt_helpdesk_enable", option);
	}
	
	public synchronized void setProxyPort(String proxyPort) {

        loadServerSettings();

        if(this.proxyPort.equals(proxyPort)){
			return;
		}

		this.proxyPort = proxyPort;
		serverSettingsDirty=true;

	}
	
	/**
	 * A value read once, even an empty one, counts as cached, and the database is not queried
	 * again until the field is null.
	 */
	public synchronized String getCachedToken() {
		if(cachedToken==null){
			cachedToken=SettingsDatabase.getSettingViaHelper(dbHelper, "cachedtoken", "");
		}
		return cachedToken;
	}

	public synchronized void setProxyUrl(String proxyUrl) {

        loadServerSettings();

        if (this.proxyUrl.equals(proxyUrl)) {
			return;
		}

		this.proxyUrl = proxyUrl;
		serverSettingsDirty=true;

	}
	
	public synchronized KeyCipher getCrypto(){
		if(crypto==null){
			crypto= new KeyCipher();
		}
		return crypto;
		
	}
	
	public synchronized void setProxyUsername(String proxyUsername) {

	    loadServerSettings();

		if(this.proxyUsername.equals(proxyUsername)){
			return;
		}

		this.proxyUsername = proxyUsername;
		serverSettingsDirty=true;
	}

	/**
	 * Prefers the encrypted key, falls back to the clear-text key, and returns sDefault when both
	 * are absent.
	 */
	protected String readCredential(Map<String,String> credentials, String sEncryptedKey, String sClearTextKey, String sDefault) {
		
		String value=null;
		
		String encrypted=credentials.get(sEncryptedKey);
		if(encrypted!=null){
			value=getCrypto().decrypt(encrypted);
		}else{
			value=credentials.get(sClearTextKey);
		}
		
		if(value==null){
			value=sDefault;
		}
		
		return value;
	}

	public synchronized void setService(String service) {

        loadServerSettings();

        if (this.service.equals(service)) {
			return;
		}

		String newService=SettingsDatabase.normalizeServicePath(service);

		if (this.service.equals(newService)) {
			return;
		}

		this.service = newService;
		serverSettingsDirty = true;
	}
	
	/**
	 * Reads the stored code only while the cache is null. A stored 0 leaves the cache null, so the
	 * next call reads the database again.
	 */
	public synchronized boolean isHelpdeskEnabled(){
		
		if(cachedHelpdeskEnabled==null){
			int value=0;
			String sValue=SettingsDatabase.getSettingViaHelper(dbHelper,"cachedhelpdeskenabled","");
			try{
				// For example, "1" caches true, "2" caches false, and "" or any non-number caches
				// false.
				value=Integer.parseInt(sValue);		
				if(value==0){
					cachedHelpdeskEnabled=null;
				}else{
					cachedHelpdeskEnabled=(value==1);
				}
			}catch(NumberFormatException nfe){
				cachedHelpdeskEnabled=false;
			}
		}
		
		return cachedHelpdeskEnabled==Boolean.TRUE;
	}
	
	public synchronized void setUname(String uname) {
		loadCredentials();
		
		if (this.uname.equals(uname)) {
			return;
		}
		
		this.uname = uname;
		credentialsDirty=true;
	}
	
	public synchronized String getHostname() {
        loadServerSettings();
		return hostname;
	}
	
	public synchronized void setUserIdValue(Integer userId) {
		loadCredentials();
		
		// Both null, or both equal, counts as no change.
		if((this.userId==null)&&(userId==null)){
			return;
		}
		
		if((this.userId!=null)&&(userId!=null)&&(this.userId.equals(userId))){
			return;
		}
		
		this.userId = userId;
		credentialsDirty=true;
		
	}
	
	public synchronized String getHostOverride() {
		return hostOverride;
	}
	
	public synchronized void setUsername(String username) {
		loadCredentials();

		if (this.username.equals(username)) {
			return;
		}

		this.username = username;
		credentialsDirty=true;
	}

	/**
	 * Compares the caller's values with the cached meta variables, key by key over
	 * Asset.specialKeys. It writes them in one transaction only when something differs, returning
	 * true after a write and false otherwise.
	 */
	public synchronized boolean saveSettings(Map<String,Object> values) {

		if(settings==null){
			settings=SettingsDatabase.readMetaVariablesViaHelper(dbHelper);
		}

		if(settings == null){
			settings=new HashMap<>();
		}

		Map<String,Object> newSettings=new HashMap<>();
		boolean bAnythingChanged=false;
		for(String sKey:Asset.specialKeys) {
			Object newValue=values.get(sKey);
			Object oldValue=settings.get(sKey);

			boolean bChanged=false;

			// A key that drops to null where a value existed counts as a change.
			if(newValue==null){
				if(oldValue==null){
					continue;
				}
				bChanged=true;
			}else if(newValue instanceof String){
				newSettings.put(sKey,newValue);
				if((oldValue==null)||(!(oldValue instanceof String))||(!((String)oldValue).equals(newValue))){
					bChanged=true;
				}else{
					continue;
				}
			}else if(newValue instanceof Integer){
				newSettings.put(sKey,newValue);
				if((oldValue==null)||(!(oldValue instanceof Integer))||(!((Integer)oldValue).equals(newValue))){
					bChanged=true;
				}else{
					continue;
				}
			}else {
				// Only String, Integer or null values are accepted.
				throw (new IllegalArgumentException());
			}

			bAnythingChanged=bAnythingChanged||bChanged;
		}

		if(bAnythingChanged==false){
			return false;
		}

		SQLiteDatabase db = null;
		try {

			db=dbHelper.getWritableDatabase();

			if(db==null){
				return false;
			}

			// The meta write and the cached-version reset commit together. The in-memory cache is
			// replaced only after the transaction is marked successful, so a failure leaves
			// settings as it was.
			db.beginTransaction();
			// Writes the caller's map as given, while newSettings keeps only the String and
			// Integer entries for the special keys.
			SettingsDatabase.writeMetaVariables(db, values);
			SettingsDatabase.resetCachedVersion(db);

			db.setTransactionSuccessful();

			settings=newSettings;

		} finally {
			if(db!=null){
				if(db.inTransaction())db.endTransaction();
				db.close();		
			}
		}

		return true;
	}
	
	/**
	 * Returns the icons folder under the app files directory. On first use, if that folder is
	 * missing, it moves an older enterprise folder there when one exists, or creates the folder
	 * otherwise.
	 */
	@SuppressLint("SdCardPath")
	public synchronized String getIconsDir(){
		
		if(iconsPath==null){
			String sDesiredPath=context.getFilesDir().getPath()+"/enterprise/icons";
			
			File desiredPath=new File(sDesiredPath);
			
			if(!desiredPath.isDirectory()){
				String sOldPath="/data/data/"+context.getPackageName()+"/enterprise";
				File oldPath=new File(sOldPath);
				if(oldPath.isDirectory()){
					desiredPath.getParentFile().mkdirs();
					oldPath.renameTo(desiredPath);
				}else{
					desiredPath.mkdirs();
				}
			}

            // The path is cached, so the folder check and move run at most once per instance.
            iconsPath=sDesiredPath;

		}
		
		return iconsPath;
	}
	
	/**
	 * Writes the credentials when they are dirty, each encrypted value next to a null for its
	 * clear-text key. Passing true also stores helpdesk code 0 and clears the cached flag, so the
	 * helpdesk state is found again.
	 */
	public synchronized void persistCredentials(boolean bResetHelpdeskState) {

		if(!credentialsDirty){
			return;
		}

		HashMap<String,String> values = new HashMap<>();

		if (uname != null) {
			values.put("uname", null);
			values.put("uname_enc", getCrypto().encrypt(uname));
		}

		if(username!=null){
			values.put("username", null);
			values.put("username_enc",getCrypto().encrypt(username));
		}

		if(password!=null){
			values.put("password", null);
			values.put("password_enc",getCrypto().encrypt(password));
		}

		if(offline!=null){
			values.put("offline",offline.toString());
		}

		// A null userId is stored as "", which loadCredentials reads back as null.
		values.put("userid",(userId==null)?"":userId.toString());
		
		if(bResetHelpdeskState){
			values.put("cachedhelpdeskenabled", Integer.toString(0));
			cachedHelpdeskEnabled=null;
		}

		SettingsDatabase.insertSettingsViaHelper(dbHelper, values);

		credentialsDirty=false;
	}
	
	/**
	 * Loads options on first use and returns defValue for a key that is missing or null. For
	 * example, a stored "abc" yields defValue.
	 */
	public synchronized int getOption(String key, int defValue){
		
		if(options==null){
			loadOptions();
		}
		
		if(options==null){
			return defValue;
		}
		
		Integer value=options.get(key);
		if(value==null){
			return defValue;
		}
		
		return value.intValue();
	}

	/**
	 * options is never null while optionsDirty is true, because putOption creates the map before
	 * raising the flag.
	 */
	public synchronized void saveOptions() {
		
		if (!optionsDirty){
			return;
		}
		
		HashMap<String,String> values = new HashMap<>();
		
		for(Entry<String,Integer> e: options.entrySet()){
			if(e.getValue()==null){
				values.put(e.getKey(), null);
				continue;
			}
			
			values.put(e.getKey(), e.getValue().toString());
		}
		
		SettingsDatabase.insertSettingsViaHelper(dbHelper, values);	
		optionsDirty=false;
	}

	/**
	 * Returns 0 when no camera is usable or permission is denied, and 5 while permission is
	 * undecided. Otherwise it returns the stored camera option, seeding that option from
	 * SettingsDatabase.getCameraQuality the first time.
	 */
	public synchronized int getCameraState() {
		
		// Does the device have a camera?
	    if (!context.getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA)){
	    	return 0;
	    }
	    
	    // Are there any cameras?
	    if(Camera.getNumberOfCameras()<=0){
	    	return 0;
	    }
	    
	    // Has the user granted camera permission?
		Boolean permGranted=getPermission(Manifest.permission.CAMERA);
		if(permGranted==null){
			return 5;
		}
		
		if(permGranted==false){
			return 0;
		}
		    
		// 5 means the camera state has not been determined yet
		int defValue=5;
		
		int optCamState=getOption("opt_camera_state", defValue);
		// A stored 5 is treated as undetermined. The quality found here is put into the options in
		// memory and reaches the database only on saveOptions.
		if(optCamState==defValue){
			optCamState=SettingsDatabase.getCameraQuality();
			setCameraState(optCamState);
		}
		
		return optCamState;
	}

	/**
	 * Writes only fields that are non-null, with proxy credentials encrypted. hostOverride is
	 * never written.
	 */
	public synchronized void saveServerSettings() {
		
		if(!serverSettingsDirty){
			return;
		}
		
		HashMap<String,String> values = new HashMap<>();
				
		if(hostname!=null){
			values.put("hostname", hostname);
		}
		if(service!=null){
			values.put("service", service);
		}
		if(proxyUrl!=null){
			values.put("proxy_url", proxyUrl);
		}
		if(proxyPort!=null){
			values.put("proxy_port", proxyPort);
		}
		if(proxyUsername!=null){
			values.put("proxy_username", null);
			values.put("proxy_username_enc",getCrypto().encrypt(proxyUsername));
		}
		if(proxyPassword!=null){
			values.put("proxy_password", null);
			values.put("proxy_password_enc",getCrypto().encrypt(proxyPassword));
		}
					
		SettingsDatabase.insertSettingsViaHelper(dbHelper, values);
		serverSettingsDirty=false;
	}

	/**
	 * Like getCameraState, but it skips the camera-count check and ignores the stored option,
	 * always asking SettingsDatabase.getCameraQuality when permission is granted.
	 */
	public synchronized int getDefaultCameraState() {
		
		// Does the device have a camera?
	    if (!context.getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA)){
	    	return 0;
	    }
	    
	    // Has the user granted camera permission?
		Boolean permGranted=getPermission(Manifest.permission.CAMERA);
		if(permGranted==null){
			return 5;
		}
		
		if(permGranted==false){
			return 0;
		}
		    
		return SettingsDatabase.getCameraQuality();
	}

	public synchronized int getHelpdeskOption()
	{
		return getOption("opt_helpdesk_enable", 0);
	}
	
	public synchronized int getImageSize() {
		return getOption("opt_image_size", 2);
	}
	
	/**
	 * Maps image size 1, 2 and 3 to 640, 1024 and 2480, and any other size to 0. With no stored
	 * option, size 2 gives 1024.
	 */
	public int getImageMaxDimension(){
		int imageSize=getImageSize();
		switch(imageSize){
		case(2):{
			return 1024;
		}
		case(1):{
			return 640;
		}
		case(3):{
			return 2480;
		}
		default:{
			return 0;
		}
		}
	}
	
	public synchronized int getImagesWhenClicked() {
		return getOption("opt_images_when_clicked", 0);
	}
	
	public synchronized int getLocaliseCosts() {
		return getOption("opt_localise_costs", 0);
	}
	
	public synchronized int getThumbnailsWithAccount() {
		return getOption("opt_thumbnails_with_account", 0);
	}
	
	public synchronized int getThumbnailsWithAsset() {
		return getOption("opt_thumbnails_with_asset", 0);
	}
	
	public synchronized int getWarnWhenRepairing() {
		return getOption("opt_warn_when_repairing", 1);
	}

	public synchronized String getPassword() {
		loadCredentials();
		return password;
	}
	
	/**
	 * Returns the cached result when there is one. Otherwise it asks the platform and caches only
	 * a grant, so a not-granted permission returns null until setPermissionResults records it.
	 */
	public synchronized Boolean getPermission(String sPermission) {
		
		if (permissions==null){
			permissions=new HashMap<>();
		}
		Boolean granted=permissions.get(sPermission);
		
		if((granted==null)&&(ContextCompat.checkSelfPermission(context, sPermission)==PackageManager.PERMISSION_GRANTED)){
			permissions.put(sPermission, true);		
			granted=true;
		}

		return granted;
	}
	
	public synchronized String getProxyPassword() {
		loadServerSettings();
		return proxyPassword;
	}
}
