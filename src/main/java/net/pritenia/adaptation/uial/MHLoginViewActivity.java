/*
 * Shows a login form whose text fields are the view ids in MHUserAuthentication.iRequiredFields,
 * and keeps their values in the iUserCredentials map. readFields copies the views into the map
 * through each FieldInfo, writeFields copies them back, and updateControls enables the
 * authenticate button only while every field meets its conditions. The map is first filled from
 * the "auth_credentials" preference in onCreate, then MHPersistence is given this object in
 * onResume and onPause to restore and keep the form. Pressing authenticate stores the map,
 * authenticates with it and, on success, starts the class lAuth.maniActivity() returns.
 */
package net.pritenia.adaptation.uial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import net.pritenia.adaptation.R;
import net.pritenia.adaptation.elements.MHMetadata.RequiredFields;
import net.pritenia.adaptation.elements.MHPersistence;
import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHSystem;

public class MHLoginViewActivity extends Activity implements MHPersistence.MHPersistenceIntf {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout choice and the field list both depend on the shared authentication object, so
		// without it the process exits before super.onCreate runs.
		if(MHUserAuthentication.UserAuthentication()==null) {
			// static variables got nuked
			MHUtils.MHLog.i(getClass().getSimpleName(),"static variables wiped=>bailing out");
			MHSystem.exit(1);
		}else {
			super.onCreate(savedInstanceState);
			// Both layouts must contain btnAuthenticate, btnCancel and every id in
			// iRequiredFields, because those lookups are used without null checks.
			setContentView(
					MHUserAuthentication.UserAuthentication().isInstitutional()?R.layout.loginview:
						R.layout.pdrfree_loginview
					);
			MHSystem.MHPreferences lPrefs = MHSystem.MHPreferences.create();
			// Credentials saved by an earlier authenticate press prefill the form, with the
			// response_config key removed from the map held here.
			iUserCredentials = lPrefs.getMap("auth_credentials");
			lPrefs.destroy();
			if(iUserCredentials!=null)
				iUserCredentials.remove(
						"response_config"
					);
			
			Button btnAuthenticate = (Button)findViewById(R.id.btnAuthenticate);
			btnAuthenticate.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The map is rebuilt from the current views first, so what is stored and
						// sent matches the screen.
						readFields();
						MHWidget.MHBubble.showText(MHSystem.MHResources.AUTHENTICATING_USER);
					    // A failure to store the credentials is ignored, and authentication still
					    // goes ahead with the map in memory.
					    try {
					    	MHSystem.MHPreferences lPrefs = MHSystem.MHPreferences.create();
							Object o = lPrefs.openEdit();
							lPrefs.putMap(o, "auth_credentials", iUserCredentials);
							lPrefs.closeEdit(o);
							lPrefs.destroy();
						}catch (Exception e) {} 
					    MHUserAuthentication lAuth = MHUserAuthentication.UserAuthentication();
					    // Any exception shows its message, or its class name when it has none, and
					    // returns with the login screen still open.
					    try {
					    	lAuth.authenticateWithServerUsingCredentials(iUserCredentials);
					    }catch (Exception x) {
							MHWidget.MHBubble.showText("Authentication Error: "+
									(x.getLocalizedMessage()!=null?x.getLocalizedMessage():
															x.getClass().getSimpleName()
								)
							);
							return;
						}
					    
					    MHWidget.MHBubble.showText(R.string.authentication_success); 
						startActivity(
							new Intent(
									MHSystem.getContext(), 
									lAuth.maniActivity()
								)
						);
						// Finishing removes the login screen from the back stack once the next
						// activity has been started.
						finish();
					}
				});
			Button btnCancel = (Button)findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					// Cancel ends the whole process with -1 rather than only closing the screen.
					MHSystem.exit(-1);
				}
			});
		}
	}
	
	/**
	 * Field values under the keys each FieldInfo writes in put2JSONMap; null until onCreate,
	 * loadState, onResume or readFields creates it.
	 */
	Map<String, Object> iUserCredentials = null;

	@Override
	public void loadState(Map<String, Object> aBndl) {
		if(iUserCredentials==null)
			iUserCredentials = new HashMap<String, Object>();
		// Persisted values fill the map only when it is empty, so credentials already read from
		// preferences in onCreate win over the bundle.
		if(iUserCredentials.isEmpty())
			iUserCredentials.putAll(aBndl);
		
		writeFields();
	}

	@Override
	public void saveState(Map<String, Object> aBndl) {
		// Reading the views first gives the bundle what is on screen now, not the map from the
		// last load.
		readFields();
		aBndl.putAll(iUserCredentials);
	}

	@Override
	public String scopeId() {
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When nothing was loaded, a map from onCreate is shown in the views; otherwise an empty
		// map is made so later code can use it.
		if(!MHPersistence.load(this)) {
			if(iUserCredentials==null)
				iUserCredentials = new HashMap<String, Object>();
			else
				writeFields();
		}
		// Sets the button state for the restored values before any typing happens.
		updateControls();
		
		// onResume runs on every return to the screen, so the watcher is attached only once per
		// instance; a second listener would run updateControls twice per edit.
		if(iFieldsWatcher==null) {
			iFieldsWatcher = new FieldsWatcher();
			for (Iterator<Entry<Integer, RequiredFields.FieldInfo>> i = MHUserAuthentication.iRequiredFields.entrySet().iterator(); i.hasNext(); ) {
				Entry<Integer, RequiredFields.FieldInfo> lEntry = i.next();
				TextView tv = (TextView)findViewById(lEntry.getKey());
				tv.addTextChangedListener(iFieldsWatcher);					
			}		
		}
	}

	@Override
	protected void onPause() {
		MHPersistence.save(this);
		super.onPause();
	}

	
	String readField(int aId){
		TextView tv = (TextView)findViewById(aId);
		// A missing view reads as an empty string, so every field still gets a value.
		return  tv!=null?
					tv.getText().toString()
				:
					"";
	}
	
	void writeField(int aId, Object aVal) {
		TextView tv = (TextView)findViewById(aId);
		if(tv!=null)
			tv.setText(aVal instanceof String?(String)aVal:"");
	}
	
	void updateControls() {
		boolean lbEnableOk = true;
		
		// First pushes each view's text into its FieldInfo, so the checks below see current input.
		for (Iterator<Entry<Integer, RequiredFields.FieldInfo>> i = MHUserAuthentication.iRequiredFields.entrySet().iterator(); i.hasNext(); ) {
			Entry<Integer, RequiredFields.FieldInfo> lEntry = i.next();
			RequiredFields.FieldInfo lFi = lEntry.getValue();
			lFi.setValue(readField(lEntry.getKey()));
		}		
		
		// Stops at the first field that fails, leaving the button disabled; with no required
		// fields the button stays enabled.
		for (Iterator<Entry<Integer, RequiredFields.FieldInfo>> i = MHUserAuthentication.iRequiredFields.entrySet().iterator(); lbEnableOk&&i.hasNext(); ) {
			Entry<Integer, RequiredFields.FieldInfo> lEntry = i.next();
			RequiredFields.FieldInfo lFi = lEntry.getValue();
			lbEnableOk = lFi.meetsConditions();
		}
		
		Button btnAuthenticate = (Button)findViewById(R.id.btnAuthenticate);
		btnAuthenticate.setEnabled(lbEnableOk);
	}
	
	void readFields() {
		// Clearing rather than reusing the old contents drops any key that no field writes now.
		if(iUserCredentials==null)
			iUserCredentials = new HashMap<String, Object>(); 
		else
			iUserCredentials.clear();
			
		for (Iterator<Entry<Integer, RequiredFields.FieldInfo>> i = MHUserAuthentication.iRequiredFields.entrySet().iterator(); i.hasNext(); ) {
			Entry<Integer, RequiredFields.FieldInfo> lEntry = i.next();
			RequiredFields.FieldInfo lFi = lEntry.getValue();
			lFi.put2JSONMap(lEntry.getKey(), readField(lEntry.getKey()), iUserCredentials);
		}		
	}

	void writeFields() {
		if(iUserCredentials!=null)
			for (Iterator<Entry<Integer, RequiredFields.FieldInfo>> i = MHUserAuthentication.iRequiredFields.entrySet().iterator(); i.hasNext(); ) {
				Entry<Integer, RequiredFields.FieldInfo> lEntry = i.next();
				RequiredFields.FieldInfo lFi = lEntry.getValue();
				writeField(lEntry.getKey(), lFi.get4mJSONMap(lEntry.getKey(), iUserCredentials));
			}
	}
	
	@Override
	public void onBackPressed() {
		finish();
		// Back behaves like cancel and ends the process with -1.
		MHSystem.exit(-1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		iFieldsWatcher = null;
	}

	FieldsWatcher iFieldsWatcher = null;

	/**
	 * Re-evaluates the authenticate button after each edit to a required field; the other two
	 * callbacks do nothing.
	 */
	class FieldsWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {updateControls();}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {}
	}

}
