/*
 * Public RFID reader API over the audio jack: each tag or settings call goes to a Ru01Reader and
 * returns 0, or the DeviceException code on failure. open() only registers for headset plug
 * broadcasts. A plug-in runs detection on a new thread that opens the reader, waits about a
 * second, and then tries up to three times to read a serial number; an unplug closes the reader.
 * Status changes and inventory EPCs reach the adapter through MainHandler, so adapter callbacks
 * run on the handler's looper thread, not on detection or reader threads.
 */
package com.talnolix.ivrjack.ru01;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talnolix.ivrjack.audio.DeviceException;
import com.talnolix.ivrjack.audio.ErrorCodes;
import com.talnolix.ivrjack.ru01.audio.Ru01Reader;

public class IvrJackService {

	/*
	 * 标签内存数据
	 */
	public static class TagBlock
	{
		public byte[] data;
	}
	
	/*
	 * Epc and Tid
	 */
	public static class TagEpcAndTid {
		public byte[] epc;	// Epc 数据，当前标签的 Epc 内存区数据，包含控制字（Control）
		public byte[] tid;	// Tid 数据，当前标签的 Tid 内存区数据。
	}
	
	/*
	 * 读卡器状态信息
	 */
	public static class BatteryBuzzerStatus
	{
		public byte battery;	// 电池电量，取值范围：0~99（%）
		public byte buzzer;		// 蜂鸣器状态标志。 1：有标签自动停止蜂鸣 0：有标签自动启动蜂鸣
	}
	
	/*
	 *  构造函数
	 */
	public IvrJackService(Context context, IvrJackAdapter adapter) {
		this(context, adapter, 0);
	}
	
	/**
	 * mode is passed unchanged to the reader. The listener reads the handler field when each EPC
	 * arrives and posts it as MSG_INVENTORY.
	 */
	public IvrJackService(Context context, IvrJackAdapter adapter, int mode) {
		this.reader = new Ru01Reader(context, mode);
		this.reader.addSessionListener(new Ru01Reader.InventoryListener() {
			@Override
			public void onInventory(byte[] epc) {
				handler.obtainMessage(MainHandler.MSG_INVENTORY, epc).sendToTarget();
			}
		});

		this.context = context;
		// A Handler built without a Looper binds to the calling thread's looper, so this
		// constructor must run on a looper thread such as the main thread.
		this.handler = new MainHandler(adapter);
		this.headsetReceiver = new HeadsetBroadcast(this);
	}
	
	/*
	 * 打开接口
	 */
	public void open() {
		IntentFilter filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
		context.registerReceiver(headsetReceiver, filter);
	}
	
	/*
	 * 关闭接口
	 */
	public void close() {
		// The reader is closed before the receiver is unregistered. open() must have been called
		// first, since unregistering a receiver that was never registered throws.
		reader.close();
		context.unregisterReceiver(headsetReceiver);
	}
	
	/*
	 *  读取电池电量和蜂鸣器状态
	 */
	public int getBatteryBuzzerStatus(BatteryBuzzerStatus status) {
		// A null holder returns ERR_UNKNOWN without touching the device. Byte 0 of the power reply
		// is read as the battery level and byte 1 as the buzzer flag.
		if (status == null)
			return ErrorCodes.ERR_UNKNOWN;
		try {
			byte[] value = reader.readPower();
			status.battery = value[0];
			status.buzzer = value[1];
			return 0;
		} catch (DeviceException ex) {
			return ex.getCode();
		}
	}
	
	/*
	 *  设置蜂鸣器状态
	 *  buzzer  有标签自动鸣叫 0：有标签自动启动蜂鸣 / 1：有标签自动停止蜂鸣
	 */
	public int setBuzzerStatus(byte buzzer) {
		try {
			reader.writePower(buzzer);
			return 0;
		} catch (DeviceException ex) {
			return ex.getCode();
		}
	}
	
	/*
	 *  设置读标签 Epc 号的状态
	 *  comunicate 设置通讯接口 0： 采用 USB 和 RS232 方式 / 1： 采用模拟 PS2 键盘输出方式
	 */
	public int setReadEpcStatus(byte comunicate) {
		try {
			reader.setInventory(comunicate);
			return 0;
		} catch (DeviceException ex) {
			return ex.getCode();
		}
	}
	
	/*
	 *  向标签写数据
	 *  block  要读的块地址，一个块有 16 个字节
     *  length  要写的数据块长度，必须为整数个 16 个字节块数
	 *  buffer  要写的数据，必须是正确的模块数据
	 */
	public int writeTag(byte block, byte length, byte password, byte[] buffer)
	{
		try {
			reader.writeBlock(block, length, password, buffer);
			return 0;
		} catch (DeviceException ex) {
			return ex.getCode();
		}
	}

	/*
	 *  读取标签数据
	 *  block  要读的块地址，一个块有 16 个字节
     *  length  要读的数据块长度，必须为整数个 16 个字节块数
	 *  data  读出的数据
	 */
	public int readTag(byte block, byte length, byte password, TagBlock data)
	{
		if (data == null)
			return ErrorCodes.ERR_UNKNOWN;
		
		try {
			byte bytes[] = reader.readBlock(block, length, password);
			data.data = bytes;
			return 0;
		} catch (DeviceException ex) {
			return ex.getCode();
		}
	}
	
	/*
	 *  锁定标签
	 *  flag   GPIO操作  0x00：设置 GPIO0 输出低电平 / 0x01：设置 GPIO0 输出高电平
	 *           0x02：设置 GPIO1 输出低电平 / 0x03：设置 GPIO1 输出高电平
	 *  gpio  GPIO使能  0x00：GPIO 不改变（读写器不使能） / 0x01：GPIO 参数有效，读写器执行之前的操作
	 */
	public int lockTag(int qvalue, byte flag, byte gpio)
	{
		try {
			reader.lock(qvalue, flag, gpio);
			return 0;
		} catch (DeviceException ex) {
			return ex.getCode();
		}
	}
	
	/*
	 *  销毁标签
	 */
	public int killTag(int password)
	{
		try {
			reader.kill(password);
			return 0;
		} catch (DeviceException ex) {
			return ex.getCode();
		}
	}
	
	/*
	 *  根据 EPC 号选择标签
	 *  epc 标签的 Epc 号
	 */
	public int selectTag(int untaggedpw, byte[] epc) 
	{
		try {
			reader.writeAddressed(untaggedpw, epc);
			return 0;
		} catch (DeviceException ex) {
			return ex.getCode();
		}
	}
	
	/*
	 * 读 EPC 号和 TID 号
	 * data 返回值，接收读到的 Epc 和 Tid 数据
	 */
	public int readEpcAndTid(int mem, TagEpcAndTid data)
	{
		if (data == null)
			return ErrorCodes.ERR_UNKNOWN;
		
		try {
			// The reader returns two arrays: index 0 is the EPC and index 1 is the TID.
			byte bytes[][] = reader.readTagData(mem);
			data.epc = bytes[0];
			data.tid = bytes[1];
			return 0;
		} catch (DeviceException ex) {
			return ex.getCode();
		}
	}
	
	public boolean sendTestReport() {
		return reader.sendTestReport();
	}
	
	/**
	 * Status messages carry an IvrJackStatus in obj, and for ijsRecognized also the serial in
	 * arg1, shown as eight uppercase hex digits (305419896 becomes "12345678"). onStatusChange
	 * always fires before onConnect or onDisconnect.
	 */
	private static class MainHandler extends Handler {
		final static int MSG_IVRJACK_STATUS = 0;
		final static int MSG_INVENTORY = 1;
		
		IvrJackAdapter adapter;
		MainHandler(IvrJackAdapter adapter) {
			this.adapter = adapter;
		}
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_IVRJACK_STATUS:
				IvrJackStatus status = (IvrJackStatus) msg.obj;
				adapter.onStatusChange(status);
				if (status == IvrJackStatus.ijsRecognized) {
					int serial = msg.arg1;
					adapter.onConnect(String.format("%08X", serial));
				}
				if (status == IvrJackStatus.ijsPlugout)
					adapter.onDisconnect();
				break;
			case MSG_INVENTORY:
				byte[] inventory = (byte[]) msg.obj;
				adapter.onInventory(inventory);
				break;
			}
		}
	}

	private static class HeadsetBroadcast extends BroadcastReceiver {
		private IvrJackService service;

		public HeadsetBroadcast(IvrJackService service) {
			this.service = service;
		}

		/**
		 * A missing extra reads as -1 and is ignored. Each plug or unplug event starts its own
		 * thread, so blocking reader work stays off the broadcast thread, and nothing orders a
		 * start thread against a later stop thread.
		 */
		public void onReceive(Context context, Intent intent) {
			int state = intent.getIntExtra("state", -1);

			if (state > 0) {
				new Thread() {
					@Override
					public void run() {
						service.startDetection();
					}
				}.start();
			}

			if (state == 0) {
				new Thread() {
					@Override
					public void run() {
						service.stopDetection();
					}
				}.start();
			}
		}
	}
	
	/**
	 * Ten 100 ms sleeps give the device about a second, and checking isOpen between them lets an
	 * unplug end detection early without posting a result. The first successful serial read posts
	 * ijsRecognized. After each failure, detection stops silently if the reader has been closed;
	 * after three failures it posts ijsUnRecognized.
	 */
	private void startDetection() {
		System.out.println("open service");
		reader.open();
		handler.obtainMessage(MainHandler.MSG_IVRJACK_STATUS, IvrJackStatus.ijsDetecting).sendToTarget();
		
		try {
			for (int i = 0; i < 10; ++i) {
				Thread.sleep(100);
				if (!reader.isOpen())	// plug out during sleeping.
					return;
			}
		} catch (InterruptedException e) {
		}
		
		for (int i = 0; i < 3; ++i) {
			try {
				int serial = reader.readSerialNumber();
				handler.obtainMessage(MainHandler.MSG_IVRJACK_STATUS, serial, 0, IvrJackStatus.ijsRecognized).sendToTarget();
				return;
			} catch (DeviceException ex) {
				Log.e("ivrjack", ex.getMessage());
				if (!reader.isOpen())	// plugged out, reader.close() was called.
					return;
			}
		}
		
		handler.obtainMessage(MainHandler.MSG_IVRJACK_STATUS, IvrJackStatus.ijsUnRecognized).sendToTarget();
	}
	
	/**
	 * The reader is closed before ijsPlugout is posted, so the adapter's onDisconnect arrives
	 * after the device has stopped.
	 */
	private void stopDetection() {
		System.out.println("close service");
		reader.close();
		handler.obtainMessage(MainHandler.MSG_IVRJACK_STATUS, IvrJackStatus.ijsPlugout).sendToTarget();
	}

	private Context context;
	private BroadcastReceiver headsetReceiver;
	private Handler handler;
	private Ru01Reader reader;
}
