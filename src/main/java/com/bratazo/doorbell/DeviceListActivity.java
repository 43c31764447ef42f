/*
 * Shows devices reported by a Bluetooth scan and returns the chosen device's name to the caller.
 * onCreate installs a handler on MessageUtils.mBluetoothUtils.scanHand that turns scan events into
 * a title animation and list rows. It also registers MainActivity.handlers[4], so a message with
 * what 5 closes the screen, and then builds the list before calling initialize(). Rows live in
 * deviceListData, which backs listSA, so each change is followed by notifyDataSetChanged. Picking
 * a row stops scanning and hands the row position to BluetoothUtils before finishing.
 */
package com.bratazo.doorbell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bratazo.doorbell.util.BluetoothUtils;
import com.bratazo.doorbell.util.MessageUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the devices found while scanning. When a device is chosen,
 * its name is sent back to the caller in the result Intent.
 */
@SuppressLint("HandlerLeak") 
public class DeviceListActivity extends Activity {
	
	private ListView list;
	public ArrayList<HashMap<String, Object>> deviceListData = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter listSA;
	private TextView title;
	/**
	 * Period in milliseconds of the title dot animation.
	 */
	private int TIME=500;
	Handler handler=new Handler();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
        setContentView(R.layout.device_list);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar); 
        title = (TextView)findViewById(R.id.title_text);
        title.setGravity(Gravity.LEFT);
        title.setText(R.string.qd_title);
        // Messages with a null obj are ignored. FIND_START starts the dot animation, FIND_STOP
        // stops it and resets the title, and FIND_DEVICE adds a found device.
        MessageUtils.mBluetoothUtils.scanHand=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.obj!=null){
					if(msg.what==BluetoothUtils.FIND_START){
						handler.postDelayed(runnable,TIME);
					}else if(msg.what==BluetoothUtils.FIND_STOP){
						handler.removeCallbacks(runnable); 
						title.setText(R.string.qd_title);
					}else if(msg.what==BluetoothUtils.FIND_DEVICE){
						addToList(msg.obj.toString());
					}
				}
			}
        };
        MainActivity.handlers[4]=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==5){
					finish();
				}
			}
        };
        initList();
        MessageUtils.mBluetoothUtils.initialize();
    }
    
    private void initList(){
    	// A later call only empties the existing list; the first call builds the adapter that maps
    	// the deviceName and deviceAddress keys to the row views.
    	if(listSA != null){
    		getDataList();
    	}else{
    		list = (ListView)findViewById(R.id.deviceList);
    		listSA = new SimpleAdapter(this, 
    				deviceListData, 
    				R.layout.device_list_item, 
    				new String[]{"deviceName","deviceAddress"}, 
    				new int[]{R.id.device_name,R.id.device_address});
    		list.setAdapter(listSA);
    		list.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {				
					HashMap<String, Object> map = deviceListData.get(position);
					// Marks the link as connected and stops scanning before passing the row
					// position to onSelected; only the name goes back in the result.
					MessageUtils.mBluetoothUtils.isConnected=true;
					MessageUtils.mBluetoothUtils.scanBleDevice(false);
					MessageUtils.mBluetoothUtils.onSelected(position);
					Intent i=new Intent(DeviceListActivity.this,MainActivity.class);
					Bundle b=new Bundle();
					b.putString("deviceName", map.get("deviceName").toString());
					i.putExtras(b);
					setResult(RESULT_OK, i);
					DeviceListActivity.this.finish();
				}
    		});
        	getDataList();
    	}
    }
    
    private void getDataList(){
    	deviceListData.clear();
    	listSA.notifyDataSetChanged();
    }
    
    private void addToList(String rss){
    		// Expects "name###address": "BLE-1###AA" is shown as "e doorbell 1" because the name
    		// contains BLE, while other names pass through unchanged.
    		String[] vs = rss.split("###");
        	HashMap<String, Object> data = new HashMap<String, Object>();
        	if(vs.length > 0){
        		if(vs[0]!=null){
                	if(vs[0].contains("BLE")||vs[0].contains("SPS"))
            			vs[0]="e doorbell 1";
            	}
        	}
        	data.put("deviceName", vs[0]);
        	data.put("deviceAddress", vs[1]);
        	deviceListData.add(data);
        	listSA.notifyDataSetChanged();
    }

    private void exit(){
        // Confirming checks the GATT connection, finishes and kills the whole process; cancelling
        // only closes the dialog.
        String msg = getResources().getString(R.string.alert_exit);
        new AlertDialog.Builder(this).setTitle(R.string.alert_title)
        	.setIcon(R.drawable.xw)
			.setMessage(msg)
			.setNegativeButton(R.string.alert_btn2, null)
			.setPositiveButton(R.string.alert_btn1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MessageUtils.mBluetoothUtils.checkGattConnected();
				                finish();
				                android.os.Process.killProcess(android.os.Process.myPid());
							}
			}).create().show();
    }
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is always consumed, and the dialog opens on the down event only, so one press shows
		// it once.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			if(event.getAction() == KeyEvent.ACTION_DOWN){
				exit();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
    
    Runnable runnable=new Runnable() {
        @Override
        public void run() {
        	try {
        		// Reposting first keeps the chain alive even if the title update throws, and each
        		// tick appends one dot until FIND_STOP removes the callbacks.
        		handler.postDelayed(this, TIME);
        		String tv=title.getText().toString();
            	title.setText(tv+".");
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("scan", e.getMessage());
			}
        }
    };
}
