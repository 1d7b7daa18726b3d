/*
 * A TimerTask that, when it fires, closes the BLE action's GATT connection, marks the peer as
 * disconnected and reports failure reason 10001, unless disableDisconnectionAction was called
 * first.
 */
package com.lorriza.serverlessactions.Ble;

import com.lorriza.utils.Logger;
import com.lorriza.utils.Logger.Logcat;

import java.util.TimerTask;

public class ConnectionCancelingTimerTask extends TimerTask
{

	private BleAction _bleAction;
	public static String TAG = "ConnectionCancelingTimerTask";

	private boolean _shouldPerformDisconnectAction = true;

	public ConnectionCancelingTimerTask(BleAction aBleAction)
	{
		_bleAction = aBleAction;
	}

	public void disableDisconnectionAction()
	{
		_shouldPerformDisconnectAction = false;
	}

	@Override
	public void run()
	{
		// connectionStateChange(false) runs before the failure report, and 10001 has no case of
		// its own, so the failure leads to retry() within the attempt limit.
		if (_shouldPerformDisconnectAction)
		{
			Logger.printLog(TAG, Logcat.Debug, "Disconnecting after waiting for 10 seconds");
			_bleAction.abort();
			_bleAction.connectionStateChange(false);
			_bleAction.serverlessCommunicationProtocolFailed(10001);
		}
	}
}
