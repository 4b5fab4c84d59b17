package com.talnolix.ivrjack.ru01;

/**
 * The app's callbacks from IvrJackService, called on the thread that built the service.
 */
public interface IvrJackAdapter {
	void onStatusChange(IvrJackStatus status);

	void onConnect(String serial);

	void onDisconnect();

	void onInventory(byte[] epc);
}
