/*
 * Lists the devices paired with the unit and lets the user open or delete them. The handler placed
 * in MainActivity.handlers[EQUIPMENT] parses replies. A "300000" reply carries a string of
 * 4-character IDs, which getNextIdInfo requests one at a time with command "31". Each "310000"
 * reply adds a row and asks for the next ID. Delete sends "36" and removes the row on a "360000"
 * reply, while an add reply ending in "00" or any return from the properties screen reloads the
 * whole list with "30".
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.bratazo.doorbell.util.Gwall;
import com.bratazo.doorbell.util.MessageState;
import com.bratazo.doorbell.util.MessageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class EquipmentActivity extends Activity {
	private ListView list;
	private SimpleAdapter listSA;
	/**
	 * IDs still to be queried, consumed four characters at a time from the front.
	 */
	private StringBuffer ids = new StringBuffer();
	private String selectID;
	/**
	 * -1 means no row is chosen for deletion.
	 */
	private int selectIndex = -1;
	/**
	 * The row whose deletion was sent; a later long press does not change it.
	 */
	private int deleteIndex = -1;
	private ArrayList<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Counts how many rows share each label so that duplicates can be numbered.
	 */
	private Map<String, Integer> indexMap = new HashMap<String, Integer>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equipment_list);
		// Re-requests the ID list with the same "30" "00" command that is sent after the
		// properties screen returns.
		findViewById(R.id.img_dingdan).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				MessageUtils.appToMcu("30", "00");
			}
		});
		selectID=null;
		// Replies with a null obj are ignored, and what values 2 and 3 are passed to
		// MessageUtils.alertMsg.
		MainActivity.handlers[MainActivity.EQUIPMENT] = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.obj != null){
					String sms = msg.obj.toString();
					switch (msg.what) {
					case MessageState.MSG_READ_DATA:
						if(sms.length() >= 24){
							// Drops 18 leading and 6 trailing characters before the prefix tests,
							// so a 30-character reply leaves 6.
							sms = sms.substring(18, sms.length() - 6);
							if(sms.length() >= 6){
								if("300000".equals(sms.substring(0, 6))){					//获取设备条目数
									// The IDs start after the first 10 characters, so a reply of
									// 10 or fewer has none and leaves the add view shown.
									if(sms.length() > 10){
										findViewById(R.id.add_view).setVisibility(View.GONE);
										initList(sms.substring(10));
									}
								}else if(sms.length() >= 6 && "3400".equals(sms.substring(0, 4))){			//添加设备响应
									if("00".equals(sms.substring(4, 6))){
										MessageUtils.appToMcu("30", "00");
									}
								} else if(sms.length() >= 6 && "360000".equals(sms.substring(0, 6))){		//删除设备响应
									deleteDeviceEnd();
								} else if(sms.length() >= 6 && "310000".equals(sms.substring(0, 6))){		//获取设备信息
									addToList(sms.substring(6));
								}
							}
						}
						break;
					case 2:
					case 3:
						MessageUtils.alertMsg(EquipmentActivity.this,msg.what);		//处理失败或禁用信息
						break;
					default:
						break;
					}
				}
			}
		};
	}
	
	private void gotoProperties(String id,String lable){
		Intent intent=new Intent();
        intent.setClass(EquipmentActivity.this, EquipmentPropertiesActivity.class);
        intent.putExtra("equipmentID", id);
        intent.putExtra("equipmentName", lable);
        startActivityForResult(intent, 1);
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from the properties screen reloads the list, whatever the request or result
		// code.
		MessageUtils.appToMcu("30", "00");
	}

	private void initList(String ids){
		if(listSA != null){
			getDataList(ids);
		}else{
			indexMap.clear();
			list = (ListView)findViewById(R.id.equipmentList);
			listSA = new SimpleAdapter(this, 
					listData, 
					R.layout.equipment_item, 
					new String[]{"imageType","lable","image"}, 
					new int[]{R.id.equipmentItemImage,R.id.equipmentItemLable,R.id.equipmentItemImage2});
			list.setAdapter(listSA);
			
			list.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
					
					// While a long-press selection is pending, taps do not open the properties
					// screen until the dialog is answered.
					if(selectID==null){
						Map<String, Object> map =listData.get(position);
						gotoProperties(map.get("id").toString(), map.get("lable").toString());
					}
				}
				
			});
			list.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// Records the row for deletion; the confirm button sends the request and the
					// cancel button clears the selection.
					selectIndex = position;
					selectID = listData.get(position).get("id").toString();
					String msg = getResources().getString(R.string.del_device_msg);
					msg = listData.get(position).get("lable").toString()+"\n"+msg;
					Gwall.alert(EquipmentActivity.this,R.string.alert_title, msg,
							R.string.alert_btn1,R.string.alert_btn2,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									deleteDevice();
								}
							},new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									selectIndex = -1;
									selectID = null;
								}
							});
					return false;
				}
			});
			
			getDataList(ids);
		}
	}
	
	//获取设备信息
	private void getNextIdInfo(){
		// With fewer than 4 characters left the chain ends, so a trailing 1 to 3 characters are
		// never requested.
		if(ids.length() >= 4){
			String id = ids.substring(0, 4);
			ids.delete(0, 4);
			MessageUtils.appToMcu("31", "00"+id);
		}
	}
	
	//删除设备
	private void deleteDevice(){
		if(selectID!=null){
			MessageUtils.appToMcu("36", "00"+selectID);
			// selectID is cleared on sending, and deleteIndex keeps the row until the reply, so
			// deleteDeviceEnd removes that row.
			deleteIndex = selectIndex;
			selectID = null;
		}
	}
	
	private void deleteDeviceEnd(){
		selectID = null;
		// The reply is not matched to an ID, so the row removed is whichever one deleteIndex
		// recorded when the request was sent.
		listData.remove(deleteIndex);
		listSA.notifyDataSetChanged();
		selectIndex = -1;
	}
	
	private void getDataList(String ids){
		// Clears the rows and the duplicate counters, then starts the one-at-a-time query chain
		// from the first ID.
		listData.clear();
		indexMap.clear();
    	listSA.notifyDataSetChanged();
    	this.ids=new StringBuffer(ids);
    	getNextIdInfo();
	}
	
	private void addToList(String str){
		// Layout read here: characters 0-4 hold the ID, 6-8 the type and 8-40 a 32-character hex
		// name; only the first 48 are kept as code.
		if(str.length() >= 48){				//310001010920000302a07f00000000000000000000000000000000000000000000000000000000000000
			String id = str.substring(0, 4);
			String type = str.substring(6, 8);
			String name = str.substring(8, 40);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("code", str.length() > 48 ? str.substring(0, 48):str);
			map.put("id", id);
			// Types other than 01 to 04 leave imageType unset.
			if("01".equals(type)){
				map.put("imageType", R.drawable.doorbell);
			}else if("02".equals(type)){
				map.put("imageType", R.drawable.door_sensor);
			}else if("03".equals(type)){
				map.put("imageType", R.drawable.pir_sensor);
			}else if("04".equals(type)){
				map.put("imageType", R.drawable.remote_controll);
			}
			String lable = MessageUtils.hexStringToText(name);
			if(lable!=null){
				// When the fx_3 string equals the German text, known English device names are
				// replaced with German ones; Remote is matched with contains and the rest with
				// startsWith.
				if(getResources().getString(R.string.fx_3).equals("Immer aktiv")){//处理德语处理
					if(lable.contains("Remote")){
						lable="Fernbedienung";
					}else if(lable.startsWith("DoorSensor")){
						lable="Tür-/Fensterkontakt";
					}else if(lable.startsWith("Window")){
						lable="Tür-/Fensterkontakt";
					}else if(lable.startsWith("Motion")){
						lable="Bewegungsmelder";
					}else if(lable.startsWith("Water")){
						lable="Wassermelder";
					}
				}
			}
			// Duplicates get a counter: three rows named Remote become Remote, Remote 1 and Remote
			// 2.
			if(indexMap.containsKey(lable)){
				int n = indexMap.get(lable);
				indexMap.put(lable, n+1);
				lable = lable + " "+n;
			}else{
				indexMap.put(lable, 1);
			}
			map.put("lable", lable);
			map.put("image", R.drawable.settings_arrow);
			listData.add(map);
			if (listSA != null) {
				listSA.notifyDataSetChanged();
			}
			// Requesting the next ID only after a row is added keeps one query in flight at a
			// time.
			getNextIdInfo();
		}
	}
	
	private void exit(){
        String msg = getResources().getString(R.string.alert_exit);
        new AlertDialog.Builder(EquipmentActivity.this).setTitle(R.string.alert_title)
        	.setIcon(R.drawable.xw)
			.setMessage(msg)
			.setNegativeButton(R.string.alert_btn2, null)
			.setPositiveButton(R.string.alert_btn1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Confirming checks the GATT connection, finishes and kills the
								// process; the negative button only dismisses.
								MessageUtils.mBluetoothUtils.checkGattConnected();
				                finish();
				                android.os.Process.killProcess(android.os.Process.myPid());
							}
			}).create().show();
	}

    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is always consumed, and the exit dialog opens on the down event only, so it appears
		// once per press.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			if(event.getAction() == KeyEvent.ACTION_DOWN){
				exit();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
