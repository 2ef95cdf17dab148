/*
 * Lists FTP services found over multicast DNS and hands a chosen one to a separate file-sharing
 * client activity. onCreate calls init, whose background thread binds a JmDNS instance to a local
 * IPv4 address from obtainIP and subscribes to the _ftp._tcp.local. type. JmDNS then calls
 * serviceAdded, serviceRemoved and serviceResolved, which edit the shared events, infos and
 * resolvedInfos lists. The Scanner handler rebuilds the list view from events every two seconds
 * through update, and the synchronized methods keep those edits and the rebuild from interleaving.
 * A click looks the service up again by type and name and launches the client with its address.
 */
package com.mediatek.bonjourExplorer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

public class explorerActivity extends ListActivity implements ServiceListener,ServiceTypeListener{
	
	public List<String> full_name;
	public List<String> names;
	public List<String> types;
	public List<String> txts;
	/**
	 * Rows for the list adapter, each a map with the keys "name" and "type", rebuilt from events
	 * by update.
	 */
	private List<Map<String, Object>> mData;
	
	/**
	 * Service events in arrival order: serviceAdded appends, serviceRemoved deletes by name, and
	 * update turns each one into one list row.
	 */
	private ArrayList<ServiceEvent> events; 
	private ArrayList<ServiceInfo> infos;
	private ArrayList<ServiceInfo> resolvedInfos;
	/**
	 * Created on the init thread and read on the UI thread by onListItemClick; it stays null if
	 * setup throws.
	 */
	private JmDNS jmdns;

	private static final String TAG = "BonjourExplorer";
	private static final String hostname = "Android Phone";
	private static final int SCAN_DELAY = 2000;
	private AlertDialog mAlertDialog;
	private InetAddress ip;
	/**
	 * Set from the init thread itself, since only that thread can fetch its own Looper; onDestroy
	 * quits it.
	 */
	private Looper mLooper;
	/**
	 * Created with the activity, so this Handler is bound to the Looper of the thread that
	 * constructs the activity, the main thread, and update runs there.
	 */
	private Scanner mScanner = new Scanner();
	/**
	 * Menu.FIRST is 1, so refresh is item 1 and about is item 2.
	 */
	protected static final int MENU_ABOUT = Menu.FIRST + 1;
	protected static final int MENU_REFRESH = Menu.FIRST;
	
	/**
	 * Shows the network error dialog at most once per activity instance, and OK ends the whole
	 * process through System.exit. It is called from the init thread, which has prepared its own
	 * Looper.
	 */
	private void createAndShowNetworkDialog() {
		if (mAlertDialog == null) {
			mAlertDialog = new AlertDialog.Builder(this).setTitle(
				R.string.network_error).setMessage(
				R.string.network_error).setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,int whichButton) { 
						System.exit(0);
					}
				}).show();
		}
	}	
	/*
    * This function is used to reassign a valid ip address 
    * when the p2p0 initially does not exist
    */
    private InetAddress obtainIP(){	
		try {
			boolean bFindIP = false;
			NetworkInterface netif = null;	
			// p2p0 is tried first and wlan0 only when p2p0 is absent. If neither exists, netif
			// stays null, the next call throws a NullPointerException that the IOException handler
			// does not catch, and init's NullPointerException branch shows the network dialog.
			netif = NetworkInterface.getByName("p2p0");
			
	    	if(netif == null){
				Log.e(TAG,"p2p0 nic doesn't exist");
				netif = NetworkInterface.getByName("wlan0");
				if(netif != null){
					Log.i(TAG,"open wlan0 successful");
				}else{
					Log.i(TAG,"open wlan0 failed");
				}				
	    	}else{
					Log.i(TAG,"open p2p0 successful");
			}
				
	    	// get all the IP addresses associated with this network interface
    		Enumeration<InetAddress> ips = netif.getInetAddresses();
			ip = null;
			while (ips.hasMoreElements() && !bFindIP) {
    			ip = ips.nextElement();
    			Log.i(TAG, "ip = " + ip.getHostAddress());
    			if(ip.isSiteLocalAddress() && //site local address
    			   !ip.isLoopbackAddress() && //not loop back address
    			   (ip.getHostAddress().indexOf(":") == -1)) { //not IPV6 address
    				bFindIP = true;
    			} 
    		}
		}catch (IOException e) {
        	Log.d(TAG, e.toString());
        }
			
    	return ip;
    }	
   
	/**
	 * Returns as soon as the thread starts, so jmdns may still be null right afterwards.
	 */
	public void init() throws Exception{
		
		new Thread() {

			public void run() {
				// Looper.prepare lets this thread own a Looper; Looper.loop below blocks and keeps
				// the thread alive after setup, until onDestroy quits it and JmDNS is closed here.
				Looper.prepare();
				mLooper = Looper.myLooper();

				try {
					ip=obtainIP();
					jmdns = JmDNS.create(ip, hostname);
					Log.d(TAG, "bind to " + ip);
					jmdns.addServiceTypeListener(explorerActivity.this);
					// Each type in this list is registered and gets this activity as its listener,
					// so a type added here also sends its events to serviceAdded and the other
					// callbacks.
					String[] list = {"_ftp._tcp.local." };
					for (int i = 0; i < list.length; ++i) {
						jmdns.registerServiceType(list[i]);
				    	jmdns.addServiceListener(list[i], explorerActivity.this);
					}			
				} catch (IOException e) {
					Log.d(TAG, e.toString());
				}catch (NullPointerException e) {
					Log.d(TAG, e.toString());
					createAndShowNetworkDialog();
				}
				Looper.loop();
				try {
					if (jmdns != null)
						jmdns.close();
				} catch (IOException e) {
					Log.d(TAG, e.toString());
				}
			}

		}.start();
	}
	
	/**
	 * Runs on the calling thread and binds to the Wi-Fi address instead of going through obtainIP.
	 */
	public void initForWifi() throws Exception{
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo = wifi.getConnectionInfo();
		int intaddr = wifiinfo.getIpAddress();
		// WifiInfo.getIpAddress packs the address low byte first, so the first octet comes from
		// the lowest bits: 0x0501A8C0 gives the bytes 192, 168, 1, 5, that is 192.168.1.5.
		byte[] byteaddr = new byte[] {
					(byte) (intaddr & 0xff),
					(byte) (intaddr >> 8 & 0xff),
					(byte) (intaddr >> 16 & 0xff),
					(byte) (intaddr >> 24 & 0xff) };
		InetAddress addr = InetAddress.getByAddress(byteaddr);
		jmdns = JmDNS.create(addr, hostname);
		Log.d(TAG, "init, bind to " + addr);
		jmdns.addServiceTypeListener(this);
		String[] list = {"_ftp._tcp.local." };
		for (int i = 0; i < list.length; ++i) {
			jmdns.registerServiceType(list[i]);
	    	jmdns.addServiceListener(list[i], this);
		}			
	}

	/**
	 * What = 0 is the only message used here; handling it refreshes the list and schedules the
	 * next refresh.
	 */
	private class Scanner extends Handler
	{
		/**
		 * The hasMessages check keeps a single refresh pending, so a resume that follows the
		 * constructor's delayed post does not start a second chain.
		 */
		void resume() {
			if (!hasMessages(0))
				sendEmptyMessage(0);
		}

		/**
		 * Removing the pending message breaks the self-rescheduling chain until resume posts
		 * again.
		 */
		void pause() {
			removeMessages(0);
		}

		public void handleMessage(Message message) {
			update();
			sendEmptyMessageDelayed(0, SCAN_DELAY);
		}

	}		
	/**
	 * This posts the first refresh; handleMessage then reposts itself, so the list is rebuilt
	 * every SCAN_DELAY ms, i.e. every 2 s, until onPause stops it; onResume starts it again.
	 */
	public explorerActivity() {
        	mScanner.sendEmptyMessageDelayed(0, SCAN_DELAY);
    	}
	@Override
	protected void onPause(){
		super.onPause();
		mScanner.pause();
	}

	@Override
	protected void onResume(){
		super.onResume();
		mScanner.resume();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		if (mLooper != null)
			mLooper.quit();
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.main);
		// The lists exist before init starts the JmDNS thread, whose listener callbacks append to
		// them.
		events = new ArrayList<ServiceEvent>();
		infos = new ArrayList<ServiceInfo>();
		resolvedInfos = new ArrayList<ServiceInfo>();

		try {
			init();
		} catch (Exception e) {
			Log.d(TAG, "onCreate init exception " + e);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		return true;
	}


	@Override 
	protected void onListItemClick(ListView parent, View v, int position, long id) {
		super.onListItemClick(parent, v, position, id);
		// Each row is a map built by update, so "name" and "type" come from a ServiceEvent. The
		// type is listed again through JmDNS and the first service with the same name is opened;
		// if none matches, nothing happens.
		HashMap row = (HashMap)parent.getItemAtPosition(position);
		String serviceName = row.get("name").toString();		
		ServiceInfo[] myinfo=jmdns.list(row.get("type").toString());
		for (int i = 0; i < myinfo.length; ++i) {
			ServiceInfo info=myinfo[i];
			if (serviceName.equals(info.getName())){
				handleServiceInfo(info);	
				break;
			}
		}
	}
	
	void handleServiceInfo(ServiceInfo info){
		// Only FTP services start the client; other types are ignored.
		if (info.getType().equals("_ftp._tcp.local.")){
 			Log.d(TAG,"info.getURL() ftp"+info.getURL().substring(4));
			Intent intent = new Intent();
			String address = info.getAddress().toString().substring(1);
			int port = 2211;
			intent.putExtra("ftp_address", address);
			intent.putExtra("ftp_port", port);
			intent.putExtra("ftp_username", "YOUR_FTP_USERNAME");
			intent.putExtra("ftp_password", "YOUR_FTP_PASSWORD");
			intent.putExtra("ftp_encoding", "UTF-8");
			intent.setClassName("com.mediatek.FileSharingClient", "com.mediatek.FileSharingClient.FileSharingClientActivity");
			startActivityForResult(intent, 1);
		}
	}
	
	/**
	 * Called from Scanner on the main thread. It copies every current event into a fresh row list
	 * and installs a new adapter, so the view mirrors events as they stand at the call. The name
	 * and type string resources give the adapter's key names for text1 and text2.
	 */
	public synchronized void update() {
		full_name = new ArrayList<String>();
		names = new ArrayList<String>();
		types = new ArrayList<String>();
		txts =new ArrayList<String>();
		mData = new ArrayList<Map<String, Object>>();
		if(events != null){
			for (int i = 0; i < events.size(); ++i) {
				Map<String, Object> item = new HashMap<String, Object>(); 
				item.put("name", events.get(i).getName());
				item.put("type", events.get(i).getType());
				mData.add(item);
			}
		}
		SimpleAdapter listItemAdapter = new SimpleAdapter(this, mData, R.layout.list_item, 
		new String[] {getString(R.string.name), getString(R.string.type)}, 
		new int[] {R.id.mview1, R.id.mview2});
		
		SimpleAdapter adapter = new SimpleAdapter(this, mData, android.R.layout.simple_list_item_2,
		new String[] {getString(R.string.name), getString(R.string.type)}, 
		new int[] {android.R.id.text1, android.R.id.text2});

		setListAdapter(adapter);
	}

	/**
	 * JmDNS calls this on its own threads. Being synchronized with update and serviceRemoved stops
	 * events from changing while they are read. Events are not checked for duplicates, so a
	 * service announced twice gives two rows.
	 */
	public synchronized void serviceAdded(ServiceEvent event) {
		events.add(event);
		Log.d("BonjourExplorer","service events added  " + event.getName()+ " " + event.getType());
		ServiceInfo info = event.getInfo();
		if(info == null){
			Log.d("BonjourExplorer","serviceAdded() event.getInfo() returns null");			
		}else{
			infos.add(info);
			Log.d("BonjourExplorer","service infos added in serviceAdded(ServiceEvent)" + info.getName()+ " " + info.getType());
		}
		
	}

	void printServiceinfo(){
		if(infos == null){
			Log.d("BonjourExplorer","infos is null");			
		}else{
			for (int i = 0; infos != null && i < infos.size(); ++i) {
				ServiceInfo info = infos.get(i);
				Log.d("BonjourExplorer","info.getName() " + info.getName());
				Log.d("BonjourExplorer","info.getType() " + info.getType());
				Log.d("BonjourExplorer","info.getServer() " + info.getServer());
				Log.d("BonjourExplorer","info.getPort() " + info.getPort());
				Log.d("BonjourExplorer","getAddress() " + info.getAddress());
				Log.d("BonjourExplorer","getInet4Address() " + info.getInet4Address());
				Log.d("BonjourExplorer","getInetAddress() " + info.getInetAddress());		
			}	
		}
	
	}

	void printResolvedServiceinfo(){
		if(resolvedInfos == null){
			Log.d("BonjourExplorer","resolvedInfos is null");			
		}else{
			for (int i = 0; resolvedInfos != null && i < resolvedInfos.size(); ++i) {
				ServiceInfo info = resolvedInfos.get(i);
				Log.d("BonjourExplorer","info.getName() " + info.getName());
				Log.d("BonjourExplorer","info.getType() " + info.getType());
				Log.d("BonjourExplorer","info.getServer() " + info.getServer());
				Log.d("BonjourExplorer","info.getPort() " + info.getPort());
				Log.d("BonjourExplorer","getAddress() " + info.getAddress());
				Log.d("BonjourExplorer","getInet4Address() " + info.getInet4Address());
				Log.d("BonjourExplorer","getInetAddress() " + info.getInetAddress());		
			}	
		}
	
	}

	/**
	 * Only the first event with a matching name is removed, whatever its type. An entry in infos
	 * is removed by the same first-name rule, and only when the event carries no info.
	 */
	public synchronized void serviceRemoved(ServiceEvent event) {
		if(events != null){
		for ( int i=0;i<events.size();i++)
			if(events.get(i).getName().equals(event.getName())){
				events.remove(i);
			
				Log.d("BonjourExplorer","service events removed  " + event.getName()+ " " + event.getType());
				break;
			}
		
		ServiceInfo info = event.getInfo();
		if(info == null){
			for(int i=0;i<infos.size();i++){
				if(infos.get(i).getName().equals(event.getName())){
					infos.remove(i);
					Log.d("BonjourExplorer","service infos removed  " + event.getName()+ " " + event.getType());
					break;
				}
			}		
		}
		}
	}

	/**
	 * Unlike serviceAdded this is not synchronized; it only appends to resolvedInfos and logs.
	 */
	public void serviceResolved(ServiceEvent event) {
		ServiceInfo info = event.getInfo();
		if(info == null){
			Log.d("BonjourExplorer","serviceResolved() event.getInfo() returns null");			
		}else{
			// Resolved services go to resolvedInfos, kept apart from the unresolved infos list.
			resolvedInfos.add(info);
			Log.d("BonjourExplorer","service infos added in serviceAdded(ServiceEvent)" + info.getName()+ " " + info.getType());
				Log.d("BonjourExplorer","info.getName() " + info.getName());
				Log.d("BonjourExplorer","info.getType() " + info.getType());
				Log.d("BonjourExplorer","info.getServer() " + info.getServer());
				Log.d("BonjourExplorer","info.getPort() " + info.getPort());
				Log.d("BonjourExplorer","getAddress() " + info.getAddress());
				Log.d("BonjourExplorer","getInet4Address() " + info.getInet4Address());
				Log.d("BonjourExplorer","getInetAddress() " + info.getInetAddress());			
		}
	}
	/**
	 * Type notices are only logged; the list is built from service events, not from types.
	 */
	public void serviceTypeAdded(ServiceEvent event) {
		Log.d("BonjourExplorer","serviceTypeAdded  " + event.getType());
	}

	public void subTypeForServiceTypeAdded(ServiceEvent event) {
		Log.d("BonjourExplorer","subTypeForServiceTypeAdded  " + event.getType());
	}
	
	public void displayToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

}
