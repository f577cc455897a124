/*
 * Runs the app's home screen, a two-page pager of shortcut buttons plus message and subscription
 * badges that reflect the current login. onCreate restores the BMWService session fields saved by
 * onSaveInstanceState, prepares cookies, the stored account and push registration, then builds the
 * pager from the stored LoginElement. Button taps check connectivity and login, refresh the login
 * through BMWService and open a URL either in WebViewController or in an external viewer. The
 * loginElement field is the shared state: reloads, the login activity and logout replace it, and
 * it is mirrored into BMWAccount storage and the PageAdapter. The isActivityResult flag links
 * onActivityResult to the following onResume.
 */
package de.quarotor.bmw_syndikat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import de.quarotor.bmw_syndikat.Daten.BMWAccount;
import de.quarotor.bmw_syndikat.Daten.PersistentCookieStore;
import de.quarotor.bmw_syndikat.Service.BMWService;
import de.quarotor.bmw_syndikat.Service.LoginElement;
import de.quarotor.bmw_syndikat.Service.NetworkConnection;

import java.util.ArrayList;

/**
 * Acts as its own listener twice: DialogInterface clicks come from the logout confirmation, and
 * View clicks come from the settings button and the two badge layouts wired in onCreate.
 */
public class Home extends Activity implements DialogInterface.OnClickListener, View.OnClickListener {
	
	ViewPager mViewPager;
    PageAdapter adapter;
    
    /**
     * Current login state, read from BMWAccount in onCreate and replaced by reloads, the login
     * activity result and logout; several paths check it for null before use.
     */
    LoginElement loginElement;
    TextView txtPNCount,txtAboCount;
    private BroadcastReceiver mReceiver;
    /**
     * Page the pager toggle button assumes is visible, 0 or 1; the button handler, the page-scroll
     * listener and setPagePosition all write it.
     */
    private int position;
    /**
     * Set in onActivityResult and cleared at the end of onResume; Android calls onActivityResult
     * before onResume, so the automatic login reload is skipped exactly once after a child
     * activity returns.
     */
    private boolean isActivityResult = false;
    Button btnLogin;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Restores the static BMWService session values written in onSaveInstanceState, so a
        // recreated activity keeps its session; the keys here must match those written there.
        if(savedInstanceState != null){
        	
        	BMWService.AUTH = savedInstanceState.getString("AUTH");
        	BMWService.F_TYPE = savedInstanceState.getString("F_TYPE");
        	BMWService.MEMBER_ID = savedInstanceState.getString("MEMBER_ID");
        	BMWService.TOPIC_ID = savedInstanceState.getString("TOPIC_ID");
        	BMWService.TSTAMP = savedInstanceState.getString("TSTAMP");
        	BMWService.token = savedInstanceState.getString("token");
        }
        
        setContentView(R.layout.activity_home);
        Log.i("HOMESCREEN", "");
        // BMWService gets its context and a persistent cookie store before any BMWService call in
        // this class runs.
        BMWService.setContext(this);
        BMWService.setCookieStore(new PersistentCookieStore(this));
        // createInstance must run before any getInstance call, including the one in onResume, or
        // CookieSyncManager throws.
        CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		// The account store is initialised before the saved login is loaded from it.
		BMWAccount.init(this);
		BMWAccount.loadLogin(this);
		
		loginElement = BMWAccount.getLogin();
		
		GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        // An empty registration id means the device has no push registration yet; registration
        // then proceeds asynchronously, so BMWService.token is set here only when an id already
        // exists, and that id replaces any restored token.
        String regId = GCMRegistrar.getRegistrationId(this);
        if (regId.equals(""))
        {
                // Device is not yet registered, lets go for it
                Log.i("CGM", "Sender ID : YOUR_GCM_SENDER_ID");
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        }
        else
        {
                Log.i("CGM", "Already registered");
                BMWService.token = regId;
        }
        Log.i("CGM", "REG-ID : " + regId);
        
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
		adapter = new PageAdapter(this);
		// The adapter gets the login before it is attached, so the first page build already
		// reflects the logged-in state.
		adapter.setLoginElement(loginElement);
		mViewPager.setAdapter(adapter);
		
		
		
		txtPNCount = (TextView)findViewById(R.id.txtPNCount);
		txtAboCount = (TextView)findViewById(R.id.txtAboCount);
		// Badges are drawn only for an existing, logged-in login, because updateBadges reads
		// counts from loginElement.
		if(loginElement != null){
			if(loginElement.isLoggedIn()){
				updateBadges();
			}
		}
		
		Button btnSettings = (Button)findViewById(R.id.btnSettings);
		btnSettings.setOnClickListener(this);
		final Button btnPC = (Button)findViewById(R.id.btnPC);
		final Resources res = getResources();
		// Switches pages by scrolling the pager's own view by one pager width instead of selecting
		// an item: from position 0 it scrolls to x = width and shows pc2, otherwise it scrolls
		// back to x = 0 and shows pc1, flipping position each time.
		btnPC.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(position == 0){
					mViewPager.scrollTo(mViewPager.getWidth(), 1);
					Drawable btn = res.getDrawable(R.drawable.pc2);
					btnPC.setBackgroundDrawable(btn);
					position = 1;
				}else{
					
					mViewPager.scrollTo(0, 1);
					Drawable btn = res.getDrawable(R.drawable.pc1);
					btnPC.setBackgroundDrawable(btn);
					position = 0;
				}
				
			}
		});
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int page) {
				
			}
			
			// Keeps the toggle icon in sync with swipes: only a settled page (pixel offset 0)
			// changes it, page 0 giving pc1 and position 0, page 1 giving pc2 and position 1;
			// intermediate offsets are ignored.
			@Override
			public void onPageScrolled(int page, float pageOffset, int pageOffsetPixels) {

				Log.i("PageListener", "pageScrolled : "+ page + " : " + pageOffsetPixels);
				if(page == 0 && pageOffsetPixels == 0){
					Drawable btn = res.getDrawable(R.drawable.pc1);
					btnPC.setBackgroundDrawable(btn);
					position = 0;
				}else if(page == 1 && pageOffsetPixels == 0){
					Drawable btn = res.getDrawable(R.drawable.pc2);
					btnPC.setBackgroundDrawable(btn);
					position = 1;
				}
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		RelativeLayout layoutPNCount = (RelativeLayout)findViewById(R.id.layoutPNCount);
		layoutPNCount.setOnClickListener(this);
		
		RelativeLayout layoutAboCount = (RelativeLayout)findViewById(R.id.layoutAboCount);
		layoutAboCount.setOnClickListener(this);
		
		// Reloads the login when the home reload broadcast arrives; it is registered in onResume
		// and unregistered in onPause, so it only fires while the screen is in the foreground.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent){
				Log.i("INTENT", "CATCHED!!!");
				reloadLogin();
			}
		};
		
    }
    /**
     * On every resume this refreshes stored events in the background, clears all notifications and
     * listens for the reload broadcast; unless returning from a child activity it also reloads the
     * login and resets geo events.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        Log.i("RESUME", "RESUME");
        
        loadEvents();
        CookieSyncManager.getInstance().startSync();
        NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		mNM.cancelAll();
        registerReceiver(mReceiver, new IntentFilter("de.appsider.intent.action.RELOADHome"));
        if(!isActivityResult){
	        Log.i("RESUME", "Login");
	        try {
				// reloadLogin only starts a thread, and its updateGUI is posted to this UI thread,
				// so the geo check below still sees the loginElement held before the reload.
				reloadLogin();
				BMWService.clearEvents();
				// Events are cleared in every case and set again only for a logged-in user whose
				// geo flag is the string "1".
				if(loginElement != null && loginElement.isLoggedIn() && loginElement.getGeoGPS().equals("1")){
					BMWService.setEvents();
				}
				
			} catch (Exception e) {
			}
			
        }
      isActivityResult = false;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // would throw.
        unregisterReceiver(mReceiver);
        
        CookieSyncManager.getInstance().stopSync();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.activity_home, menu);
        return true;
    }
    
    /**
     * Dispatches the pager buttons. It needs a connection, then treats the login button
     * separately: logged out opens LoginView for a result, while logged in, or a null login, asks
     * for logout confirmation. Other buttons pass when the login is null, logged in, or the button
     * is help, otherwise a login-required dialog shows.
     */
    public void buttonClicked(View v){
    	String url ="";
    	
    	if(NetworkConnection.connected(this)){
    		
    	
	    	if(v.getId() == R.id.btnLogin){
	    		
	    		if(loginElement != null && !loginElement.isLoggedIn()){
	    			Intent login = new Intent(this, LoginView.class);
	    			startActivityForResult(login, 0);
	    		}else{
	    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			        builder.setMessage("Willst Du Dich wirklich ausloggen? Du wirst dann über neue Mitteilungen für Dich nicht mehr informiert!");
			        builder.setTitle("Wirklich ausloggen?");
			        builder.setPositiveButton("Ausloggen", this);
			        builder.setNegativeButton("Abbrechen", this);
			        builder.setCancelable(false);
			        AlertDialog dialog = builder.create();
			        dialog.show();
	    		}
	    		
	    	}else{
	    		
	    		int id =v.getId();
	    		
	    		
		    	if(loginElement == null || loginElement.isLoggedIn() || id == R.id.btnHilfe){
		    		
		    		// The current login is persisted before any navigation, so the stored account
		    		// matches the field.
		    		BMWAccount.setLogin(loginElement);
		    		BMWAccount.saveLogin(this);
		    		// Fixed URLs keep this default type and therefore open inside
		    		// WebViewController.
		    		String typ = "App";
			    	if(id == R.id.btnMagazin){
				    	
			    		url = "http://www.carclub.example/forum/news-blog.html";
			    	}
			    	else if(id == R.id.btnForum){
			    		
			    		url = "http://www.carclub.example/forum/";
			    	}
			    	else if(id == R.id.btnSuche){
			    		url = "http://www.carclub.example/forum/search.asp";
			    	}
			    	else if(id == R.id.btnTreffen){
			    		url = "http://www.carclub.example/forum/events-treffen-termine.asp";
			    	}
			    	else if(id == R.id.btnAnzeigen){
			    		url = "http://www.carclub.example/classifieds/";
			    	}
			    	else if(id == R.id.btnFotos){
			    		url = "http://www.carclub.example/photos/";
			    	}
			    	else if(id == R.id.btnNice){
			    		url = "http://www.carclub.example/club/nice2know/overview.asp";
			    	}
			    	else if(id == R.id.btnHilfe){
			    		// Help uses the server-supplied URL for key "5"; when that is empty it
			    		// tries a login reload, ignores its errors, opens the built-in help page
			    		// and returns, skipping the refresh-and-open step below.
			    		url = loginElement.getURLForButton("5");
			    		if (url.equals("")) {
			    			BMWService client = new BMWService();
			    			try {
								client.reloadLogin(true);
							} catch (Exception e) {
							}
			    			url = "http://www.carclub.example/mobile/mobile_help.asp";
			    			Intent intent = new Intent(Home.this, WebViewController.class);
			    			intent.putExtra("url", "http://www.carclub.example/mobile/mobile_help.asp");
							
							
							startActivityForResult(intent, 0);
							return;
			    		}
			    		typ = loginElement.getTypeForButton("5");
			    		
			    	}
			    	else if(id == R.id.btn10){
			    		
			    		// Buttons 10 to 18 take both URL and open type from the login, keyed by
			    		// the button number as a string.
			    		url = loginElement.getURLForButton("10");
			    		typ = loginElement.getTypeForButton("10");
			    	}
			    	else if(id == R.id.btn11){
			    		url = loginElement.getURLForButton("11");
			    		typ = loginElement.getTypeForButton("11");
			    	}
			    	else if(id == R.id.btn12){
			    		
			    		url = loginElement.getURLForButton("12");
			    		typ = loginElement.getTypeForButton("12");
			    	}
			    	else if(id == R.id.btn13){
			    		
			    		url = loginElement.getURLForButton("13");
			    		typ = loginElement.getTypeForButton("13");
			    	}
			    	else if(id == R.id.btn14){
		
			    		url = loginElement.getURLForButton("14");
			    		typ = loginElement.getTypeForButton("14");
			    	}
			    	else if(id == R.id.btn15){
		
			    		url = loginElement.getURLForButton("15");
			    		typ = loginElement.getTypeForButton("15");		    		
			    	}
			    	else if(id == R.id.btn16){
			    		
			    		url = loginElement.getURLForButton("16");
			    		typ = loginElement.getTypeForButton("16");
			    	}
			    	else if(id == R.id.btn17){
			    		
			    		url = loginElement.getURLForButton("17");
			    		typ = loginElement.getTypeForButton("17");
			    	}
			    	else if(id == R.id.btn18){
		
			    		url = loginElement.getURLForButton("18");
			    		typ = loginElement.getTypeForButton("18");
			    		
			    	}
			    	
			    	// The URL is still empty when no branch matched or the server gave no URL for
			    	// that button.
			    	if(url.equals("")){
			    		
			    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
					    builder.setMessage("Funktion derzeit ausser Betrieb");
					    builder.setTitle("Fehler!");
					    builder.setPositiveButton("Ok", null);
					    builder.setCancelable(true);
					    AlertDialog dialog = builder.create();
					    dialog.show();
			    	}else{
			    		
			    		BMWService client = new BMWService();
				    	// The login is refreshed on the calling thread before opening; only a
				    	// logged-in result replaces the field and is persisted.
				    	LoginElement login = client.reloadLogin(true);
						if(login != null && login.isLoggedIn()){
							loginElement = login;
				    		
							BMWAccount.setLogin(loginElement);
				    		BMWAccount.saveLogin(this);
				    		
				    		// Type "App" opens the URL in WebViewController for a result; any
				    		// other type hands it to the system with ACTION_VIEW.
				    		if (typ.equals("App")) {
		
								Intent intent = new Intent(Home.this, WebViewController.class);
								intent.putExtra("url", url);
									
								startActivityForResult(intent, 0);
							}else{
								
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(url));
								startActivity(intent);
							}
				    		
				    		
					    	
						}else{
							
							// A failed refresh goes to updateGUI, which shows the logged-out
							// state; a null result leaves the current login in place.
							updateGUI(login);
						}
			    	}
		    		
		    	}else{
		    		
		    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
				    builder.setMessage("Für diese Funktion müssen Sie eingeloggt sein");
				    builder.setTitle("Nicht eingeloggt!");
				    builder.setPositiveButton("Ok", null);
				    builder.setCancelable(true);
				    AlertDialog dialog = builder.create();
				    dialog.show();
		    	}
		    	
	    	}
    	}else{

    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage("Eine Internetverbindung ist erforderlich");
		    builder.setTitle("Keine Internetverbindung");
		    builder.setPositiveButton("OK", null);
		    builder.setCancelable(true);
		    AlertDialog dialog = builder.create();
		    dialog.show();
    	}
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Every child activity here is started with request code 0, so only the result code
    	// decides the path; RESULT_OK must carry a serialized LoginElement under the extra
    	// "result".
    	super.onActivityResult(requestCode, resultCode, data);
    	Log.i("ACTIVITY RESULT", "ACTIVITY RESULT");
    	isActivityResult = true;
        if(resultCode == Activity.RESULT_OK){
	    	
	        loginElement = (LoginElement)data.getExtras().getSerializable("result");
	    	
	    	if(loginElement.isLoggedIn()){
	    		
	    		Log.i("Appsider", "Login Ok");
	    		
	    		BMWAccount.setLogin(loginElement);
	    		BMWAccount.saveLogin(this);
	    		// The field is re-read from BMWAccount, so later code uses the stored copy.
	    		loginElement = BMWAccount.getLogin();
	    		updateBadges();
	    		// Location modes take priority in order: GPS "1" starts GPS whatever NetGPS says,
	    		// NetGPS "1" starts network location, otherwise location is stopped.
	    		if(loginElement.getGPS().equals("1")){
	    			BMWService.startGPS();
	    		}else if(loginElement.getNetGPS().equals("1")){
	    			BMWService.startNetGPS();
	    		}else{
	    			BMWService.stopGPS();
	    		}
	    		
	    		BMWService.clearEvents();
	    		if(loginElement.getGeoGPS().equals("1")){
	    			BMWService.setEvents();
	    		}
	    		
	    		
	    		adapter.setLoginElement(loginElement);
	    		// Setting the same adapter again makes the pager rebuild its pages for the new
	    		// login.
	    		mViewPager.setAdapter(adapter);
	    	}else{
	    		
	    		Log.i("Appsider", "Login fehlgeschlagen");
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setMessage("Login fehlgschlagen");
			    builder.setTitle("Login fehlgschlagen");
			    builder.setPositiveButton("OK", null);
			    builder.setCancelable(true);
			    AlertDialog dialog = builder.create();
			    dialog.show();
	    	}
 	
        }else{
        	Log.i("Appsider", "Abbruch");
        	// A cancelled or failed child activity still triggers a background login reload, since
        	// the server state may have changed meanwhile.
        	reloadLogin();
        }
        
    }
    
    
    /**
     * Draws both badges from the login's counts, which must be decimal integer strings because
     * Integer.parseInt throws otherwise. A count of zero or less shows the plain icon and no text;
     * a positive count shows the badge icon with the number.
     */
    private void updateBadges(){
    	
    	Resources resources = getResources();
		
		int PNCount = Integer.parseInt(loginElement.getPNCount());
		// The size rules apply in sequence, each later match overriding margins and text size. For
		// 150: margins 0,3,26,0 and size 10, then over 9 gives 0,3,19,0 and the wide badge, then
		// over 99 gives 0,7,14,0 and size 8. For 1500 the last rule ends at 0,14,15,0 and size 6.
		if(PNCount > 0){
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)txtPNCount.getLayoutParams();
			params.setMargins(0, 3, 26, 0);
			txtPNCount.setTextSize(10);
			Drawable brief;
			
			if(PNCount > 9){
				params.setMargins(0, 3, 19, 0);
				txtPNCount.setTextSize(10);
				brief = resources.getDrawable(R.drawable.brief_badgeg);
				
			}else{
				
				brief = resources.getDrawable(R.drawable.brief_badge);
			}
			
			if(PNCount > 99){
				
				params.setMargins(0, 7, 14, 0);
				txtPNCount.setTextSize(8);
			}
			
			if(PNCount > 999){
				
				params.setMargins(0, 14, 15, 0);
				txtPNCount.setTextSize(6);
			}
			
			// The changed params object must be set back on the view for the new margins to take
			// effect.
			txtPNCount.setLayoutParams(params);
			RelativeLayout layoutPNCount = (RelativeLayout)findViewById(R.id.layoutPNCount);
			layoutPNCount.setBackgroundDrawable(brief);
			txtPNCount.setText(""+PNCount);
		}else{
			Drawable brief = resources.getDrawable(R.drawable.brief);
			RelativeLayout layoutPNCount = (RelativeLayout)findViewById(R.id.layoutPNCount);
			layoutPNCount.setBackgroundDrawable(brief);
			txtPNCount.setText("");
		}
		
		int aboCount = Integer.parseInt(loginElement.getAboCount());
		if(aboCount > 0){
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)txtAboCount.getLayoutParams();
			params.setMargins(0, 3, 26, 0);
			// The subscription badge follows the same thresholds; the narrow icon is chosen first
			// and replaced by the wide one above 9.
			Drawable rss = resources.getDrawable(R.drawable.rss_badge);
			txtAboCount.setTextSize(10);
			if(aboCount > 9){
				params.setMargins(0, 3, 19, 0);
				rss = resources.getDrawable(R.drawable.rss_badgeg);
				txtAboCount.setTextSize(10);
			}
			
			if(aboCount > 99){
				params.setMargins(0, 7, 14, 0);
				txtAboCount.setTextSize(8);
			}
			
			if(aboCount > 999){
				params.setMargins(0, 14, 15, 0);
				txtAboCount.setTextSize(6);
			}
			txtAboCount.setLayoutParams(params);
			RelativeLayout layoutAboCount = (RelativeLayout)findViewById(R.id.layoutAboCount);
			layoutAboCount.setBackgroundDrawable(rss);
			txtAboCount.setText(""+aboCount);
			
		}else{
			Drawable rss = resources.getDrawable(R.drawable.rss);
			RelativeLayout layoutAboCount = (RelativeLayout)findViewById(R.id.layoutAboCount);
			layoutAboCount.setBackgroundDrawable(rss);
			txtAboCount.setText("");
		}
    }
    /**
     * Applies a freshly loaded login to the screen. A non-null login replaces the field and
     * selects the location mode by the same priority as onActivityResult; a null login keeps the
     * current field. Logged out: the state is persisted, both icons are reset and the pages
     * rebuilt. Logged in: the pages are rebuilt and the badges redrawn.
     */
    public void updateGUI(LoginElement login){
    	
    	if(login != null){
    		loginElement = login;
    		if(loginElement.getGPS().equals("1")){
    			BMWService.startGPS();
    		}else if(loginElement.getNetGPS().equals("1")){
    			BMWService.startNetGPS();
    		}else{
    			BMWService.stopGPS();
    		}
    	}
    	Resources resources = getResources();
		if(!loginElement.isLoggedIn()){
			loginElement.setLoggedIn(false);
			
			BMWAccount.setLogin(loginElement);
    		BMWAccount.saveLogin(this);
			Drawable brief = resources.getDrawable(R.drawable.brief);
			RelativeLayout layoutPNCount = (RelativeLayout)findViewById(R.id.layoutPNCount);
			layoutPNCount.setBackgroundDrawable(brief);
			txtPNCount.setText("");
			
			Drawable rss = resources.getDrawable(R.drawable.rss);
			RelativeLayout layoutAboCount = (RelativeLayout)findViewById(R.id.layoutAboCount);
			layoutAboCount.setBackgroundDrawable(rss);
			txtAboCount.setText("");
			
			adapter.setLoginElement(loginElement);
			mViewPager.setAdapter(adapter);
		}else{
			adapter.setLoginElement(loginElement);
			mViewPager.setAdapter(adapter);
			
			updateBadges();
		}
    	
    }
    
    /**
     * Refreshes the login off the UI thread and posts the result to updateGUI on the UI thread,
     * since only that thread may touch views. Any exception skips the update, and nothing happens
     * without a connection.
     */
    private void reloadLogin() {
    	

        if(NetworkConnection.connected(this)){
		    
		    final Runnable load = new Runnable() {
		    	public void run() {
		    		
		    		BMWService client = new BMWService();
			    	final LoginElement login;
			    	
					try {
						login = client.reloadLogin(false);
						runOnUiThread(new Runnable(){
				    		@Override
				    		public void run(){
				    			updateGUI(login);
				    		}
				    	}); 
					} catch (Exception e) {
					}
					
		    	}
		    };   
		    Thread loading = new Thread(null, load, "Load");
		    loading.start();
        }
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the confirm button of the logout dialog logs out; the other button just closes the
        // dialog.
        if (which == DialogInterface.BUTTON_POSITIVE){
        	Log.i("Appsider", "Ausloggen");
        	logout();
        }else {
        	Log.i("Appsider", "Nicht Ausloggen");
        }
  }
      
    /**
     * Events are cleared before the server logout, then a new LoginElement replaces the login, is
     * persisted, both badges show plain icons and the pages are rebuilt from it.
     */
    private void logout() {
    	BMWService client = new BMWService();
    	BMWService.clearEvents();
		client.logout();
    	loginElement = new LoginElement();
    	BMWAccount.setLogin(loginElement);
		BMWAccount.saveLogin(this);
		Resources resources = getResources();
		Drawable brief = resources.getDrawable(R.drawable.brief);
		RelativeLayout layoutPNCount = (RelativeLayout)findViewById(R.id.layoutPNCount);
		layoutPNCount.setBackgroundDrawable(brief);
		txtPNCount.setText("");
		Drawable rss = resources.getDrawable(R.drawable.rss);
		RelativeLayout layoutAboCount = (RelativeLayout)findViewById(R.id.layoutAboCount);
		layoutAboCount.setBackgroundDrawable(rss);
		txtAboCount.setText("");
		
		adapter.setLoginElement(loginElement);
		mViewPager.setAdapter(adapter);
	}
    /**
     * Handles the settings button and the two badge layouts, the only views registered with this
     * listener. It needs a connection and a logged-in login, persists the login, then opens the
     * matching page in WebViewController for a result, so returning lands in onActivityResult.
     */
    @Override
    public void onClick(View v) {
    	
    	String url ="";
    	
    	
    	if(NetworkConnection.connected(this)){
    		if(loginElement.isLoggedIn()){
	    		BMWAccount.setLogin(loginElement);
	    		BMWAccount.saveLogin(this);
	    		
		    	int id =v.getId();
		    	
		    	if(id == R.id.btnSettings){
		    		
		    		url = "http://www.carclub.example/forum/pop_profile.asp?showSub=Notification&mode=Edit";
		    		
		    	
			    }else if(id == R.id.layoutPNCount){
			    	
			    	url = "http://www.carclub.example/forum/pm_view.asp";
			    }else if(id == R.id.layoutAboCount){
			    	url = "http://www.carclub.example/forum/subscription_list.asp";
			    }
		    	Intent intent = new Intent(Home.this, WebViewController.class);
				intent.putExtra("url", url);
				
				startActivityForResult(intent, 0);
		    	
	    	}else{
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setMessage("Für diese Funktion müssen Sie eingeloggt sein");
			    builder.setTitle("Nicht eingeloggt!");
			    builder.setPositiveButton("Ok", null);
			    builder.setCancelable(true);
			    AlertDialog dialog = builder.create();
			    dialog.show();
	    	}
    	}else{
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage("Eine Internetverbindung ist erforderlich");
		    builder.setTitle("Keine Internetverbindung");
		    builder.setPositiveButton("OK", null);
		    builder.setCancelable(true);
		    AlertDialog dialog = builder.create();
		    dialog.show();
	    }
    }
    
    /**
     * Shows the same cancelable no-connection dialog as the offline branches of the click
     * handlers.
     */
    public void showAlert(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("Eine Internetverbindung ist erforderlich");
	    builder.setTitle("Keine Internetverbindung");
	    builder.setPositiveButton("OK", null);
	    builder.setCancelable(true);
	    AlertDialog dialog = builder.create();
	    dialog.show();
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
	        case R.id.itemBeenden:
	        	// Ends the whole process instead of just finishing the activity.
	        	System.exit(0);
	        	break;
	        case R.id.menu_settings:
	        	// Follows the same connection and login checks as the settings button and opens
	        	// the same notification settings page.
	        	if(NetworkConnection.connected(this)){
		        	if(loginElement.isLoggedIn()){
		        	
			        	Intent prefsActivity = new Intent(this, WebViewController.class);
			        	prefsActivity.putExtra("url", "http://www.carclub.example/forum/pop_profile.asp?showSub=Notification&mode=Edit");
			        	startActivityForResult(prefsActivity, 0);
		        	}else{
			    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
					    builder.setMessage("Für diese Funktion müssen Sie eingeloggt sein");
					    builder.setTitle("Nicht eingeloggt!");
					    builder.setPositiveButton("Ok", null);
					    builder.setCancelable(true);
					    AlertDialog dialog = builder.create();
					    dialog.show();
			    	}
	        	}else{
		    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
				    builder.setMessage("Eine Internetverbindung ist erforderlich");
				    builder.setTitle("Keine Internetverbindung");
				    builder.setPositiveButton("OK", null);
				    builder.setCancelable(true);
				    AlertDialog dialog = builder.create();
				    dialog.show();
			    }
	        	break;    
	    }
        return true;
    }
    
    /**
     * Sets the position directly and picks the toggle icon from it: 0 shows pc2, any other value
     * shows pc1.
     */
    public void setPagePosition(int pos){
    	
    	Log.i("PAGE Position", ""+pos);
    	position = pos;
    	Button btnPC = (Button)findViewById(R.id.btnPC);
    	Resources resources = getResources();
    	Drawable btnDrawable;
    	if(position == 0){
    		btnDrawable = resources.getDrawable(R.drawable.pc2);
    		
    	}else{
    		btnDrawable = resources.getDrawable(R.drawable.pc1);
    	}
    	btnPC.setBackgroundDrawable(btnDrawable);
    }
    @Override
    public void onLowMemory() {
	}
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        int height;
        Button btn1 = (Button)findViewById(R.id.btnMagazin);
        if(BMWService.buttonWidth == 0){
        	height = btn1.getWidth();
	        BMWService.buttonWidth = btn1.getWidth();
        }else{
        	height = BMWService.buttonWidth;
        }
        btn1.setHeight(height);
        
        Button btn2 = (Button)findViewById(R.id.btnForum);
        btn2.setHeight(height);
        
        Button btn3 = (Button)findViewById(R.id.btnSuche);
        btn3.setHeight(height);
        
        Button btn4= (Button)findViewById(R.id.btnTreffen);
        btn4.setHeight(height);
        
        Button btn6 = (Button)findViewById(R.id.btnHilfe);
        btn6.setHeight(height);
        
        Button btn7 = (Button)findViewById(R.id.btnFotos);
        btn7.setHeight(height);
        
        Button btn8 = (Button)findViewById(R.id.btnNice);
        btn8.setHeight(height);
        
        
        
        Button btn9 = (Button)findViewById(R.id.btnAnzeigen);
        btn9.setHeight(height);
        
        Log.i("BUTTONBREITE", "BREITE : "+height);
        // btnLogin is assigned only here, so it stays null until the window first gains focus.
        btnLogin = (Button)findViewById(R.id.btnLogin);
        btnLogin.setHeight(height);
        
        adapter.setButtonWidth(height);
        
    }
    /**
     * Loads events on a background thread and stores them through BMWAccount; failures are only
     * logged and nothing is attempted offline.
     */
    public void loadEvents(){
    	Log.i("LOADEVENTS", "LOADEVENTS");
    	if(NetworkConnection.connected(this)){
        	
        	// Captures the activity because inside the Runnable this refers to the Runnable.
        	final Home ctx = this;
		    
		    final Runnable load = new Runnable() {
		    	public void run() {
		    		
		    		BMWService client = new BMWService();
			    	
					try {
						ArrayList pEvents = client.getEvents();
						Log.i("EVENTS loaded", "Anzahl : "+pEvents.size());
						BMWAccount.saveEvents(ctx, pEvents);
						
					} catch (Exception e) {
						Log.i("EVENTS", "Fehler");
					}
		    	}
		    };   
		    Thread loading = new Thread(null, load, "Load");
		    loading.start();
        }
    }
    
    /**
     * Writes the static BMWService session values under the keys that onCreate reads back when a
     * saved state exists.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      
      savedInstanceState.putString("AUTH", BMWService.AUTH);
      savedInstanceState.putString("F_TYPE", BMWService.F_TYPE);
      savedInstanceState.putString("MEMBER_ID", BMWService.MEMBER_ID);
      savedInstanceState.putString("TOPIC_ID", BMWService.TOPIC_ID);
      savedInstanceState.putString("TSTAMP", BMWService.TSTAMP);
      savedInstanceState.putString("token", BMWService.token);
    }
}
