/*
 * Drives one vehicle command over Bluetooth LE. start shows a progress dialog on the UI thread,
 * then init checks the adapter and starts a scan, and scanCompleted opens a GATT connection to the
 * device the scan callback found. The scan and GATT callback objects are given this instance, and
 * results come back through the public methods such as connectionStateChange,
 * serverlessCommunicationProtocolFailed and serverlessCommunicationProtocolCompleted. The shared
 * ServerlessAction holds the challenge timestamps, attempt count, result and the challenge periods
 * already fetched. Success and final failure both disconnect and call the conclusion's wrapup on a
 * worker thread, and after that further failure reports are ignored.
 */
package com.lorriza.serverlessactions.Ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.widget.Toast;

import com.lorriza.R;
import com.lorriza.serverdata.UserProfile;
import com.lorriza.serverlessactions.Enums;
import com.lorriza.serverlessactions.OfflineServerlessActionConclusion;
import com.lorriza.serverlessactions.OnlineServerlessActionConclusion;
import com.lorriza.serverlessactions.ServerlessAction;
import com.lorriza.serverlessactions.ServerlessActionConclusion;
import com.lorriza.serverlessactions.ServerlessActionUiActions;
import com.lorriza.utils.BluetoothDialogUtils;
import com.lorriza.utils.Logger;
import com.lorriza.utils.Logger.Logcat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class  BleAction implements ServerlessActionUiActions
{
	/**
	 * Request code passed to startActivityForResult when the user is asked to turn Bluetooth on,
	 * so the activity can recognise that result.
	 */
	public static final int REQUEST_ENABLE_BT = 10000;
	/**
	 * Values for _wegoBleState. This class itself sets only WAITING_FOR_COMMAND, SCANNING and
	 * CONNECTING; other steps can be set through set_wegoBleState.
	 */
	public static final int WEGO_BLE_WAITING_FOR_COMMAND = 0;
	public static final int WEGO_BLE_SCANNING = 1;
	public static final int WEGO_BLE_CONNECTING = 2;
	public static final int WEGO_BLE_DISCOVERING_SERVICES = 3;
	public static final int WEGO_BLE_SENDING_HELLO = 6;
	public static final int WEGO_BLE_RECEIVING_CHALLENGE = 7;
	public static final int WEGO_BLE_SENDING_CHALLENGERESPONSE = 8;
	public static final int WEGO_BLE_RECEIVING_FINAL_RESULT = 9;
	public static String TAG = "BleAction";
	private BluetoothAdapter _bluetoothAdapter = null;
	/**
	 * Current protocol step. init and the stopping branch of the scan toggle reset it to
	 * WEGO_BLE_WAITING_FOR_COMMAND.
	 */
	private int _wegoBleState = BleAction.WEGO_BLE_WAITING_FOR_COMMAND;
	private BluetoothLeScanner _scanner = null;
	private WeGoBleScanCallback _weGoBleScanCallback = null;
	private BluetoothDevice _bluetoothDevice = null;
	private WeGoBluetoothGattCallback _weGoBluetoothGattCallback = null;
	public BluetoothGatt _bluetoothGatt = null;
	/**
	 * Set once the action succeeds or fails for good. While true,
	 * serverlessCommunicationProtocolFailed does nothing, so a late failure report cannot wrap up
	 * a second time.
	 */
	private boolean _bleActionFinalized = false;
	public String CurrentUser;
	public String CurrentPersonId;
	public String BookingReference;
	public String CommandGuid;
	public Enums.VehicleAction ServerLessActionsCommand;
	/**
	 * Receives the finished ServerlessAction through wrapup. Its concrete class decides whether
	 * missing TAN codes may be fetched.
	 */
	public ServerlessActionConclusion ServerlessActionConclusion;
	private Activity _parentActivity;
	public ServerlessAction _serverlessAction;
	private int _bookingId;
	/**
	 * Changed only through connectionStateChange. serverlessCommunicationProtocolFailed reads it
	 * to decide whether a failure restarts from init.
	 */
	private boolean _isConnectedToPeer;
	private String _imei;

	public BluetoothDialogUtils _bluetoothDialogUtils;

	/**
	 * User name and driver hash id are read from the UserProfile singleton once, here, so a later
	 * change to the profile fields does not reach this action.
	 */
	public BleAction(Activity aActivity, ServerlessAction aServerlessAction, ServerlessActionConclusion aConclusion,
					 Enums.VehicleAction aVehicleAction, int aBookingId, String aBookingReference, String aImei)
	{
		_serverlessAction = aServerlessAction;
		ServerlessActionConclusion = aConclusion;
		_parentActivity = aActivity;
		ServerLessActionsCommand = aVehicleAction;
		_bookingId = aBookingId;
		BookingReference = aBookingReference;

		CurrentUser = UserProfile.getSingletonInstance().UserName;
		CurrentPersonId = UserProfile.getSingletonInstance().DriverHashId;
		_imei = aImei;
	}

	public int get_wegoBleState()
	{
		return _wegoBleState;
	}

	public void set_wegoBleState(int aNewBleState)
	{
		_wegoBleState = aNewBleState;
	}

	/**
	 * Writes straight into the shared ServerlessAction, which wrapup later receives.
	 */
	public void set_serverlessActionResult(ServerlessAction.Result aResult)
	{
		_serverlessAction.ActionResult = aResult;
	}

	/**
	 * Stores the three challenge values on the ServerlessAction, where sendChallengeResponse reads
	 * them back.
	 */
	public void set_serverlessActionChallengeTimestamps(long aChallengeTimestamp, int aChallengeTimestampPeriod, long aKeyExchangeTimestamp)
	{
		_serverlessAction.ChallengeTimestamp = aChallengeTimestamp;
		_serverlessAction.ChallengeTimestampPeriod = aChallengeTimestampPeriod;
		_serverlessAction.KeyExchangeTimestamp = aKeyExchangeTimestamp;
	}

	public long getKeyExchangeTimestamp()
	{
		return _serverlessAction.KeyExchangeTimestamp;
	}

	/**
	 * Returns ChallengeTimestampPeriod as stored by set_serverlessActionChallengeTimestamps.
	 */
	public int getCurrentTimestampInHalfHourPeriods()
	{
		return _serverlessAction.ChallengeTimestampPeriod;
	}

	public long getChallengeTimestamp()
	{
		return _serverlessAction.ChallengeTimestamp;
	}


	/**
	 * Only logs the message. The log runs on the UI thread and is skipped once the activity is
	 * finishing; any exception is printed rather than thrown.
	 */
	public void addFeedback(final String aMessage)
	{
		_parentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (!_parentActivity.isFinishing())
						Logger.printLog(TAG, Logcat.Debug, "BLE UI feedback: " + aMessage);
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public void start()
	{
		// A new GUID is made for each start call; retry goes through init only, so it keeps the
		// current GUID.
		CommandGuid = UUID.randomUUID().toString();
		addFeedback("Starting Ble Action for " + BookingReference + " " + _bookingId + " "+_imei+" with GUID " + CommandGuid);

		//Show BLE Dialog here
		_parentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{

				// Picks the dialog text from the command: Unlock gets the unlocking text, and both
				// lock variants get the locking text.
				switch (BleAction.this.ServerLessActionsCommand)
				{
					case Unlock:
						BleAction.this._bluetoothDialogUtils = new BluetoothDialogUtils(BleAction.this, BleAction.this._parentActivity, BleAction.this._parentActivity.getResources().getString(R.string.unlocking_vehicle));
						break;
					case LockIntermediate:
					case LockPermanent:
						BleAction.this._bluetoothDialogUtils = new BluetoothDialogUtils(BleAction.this, BleAction.this._parentActivity, BleAction.this._parentActivity.getResources().getString(R.string.locking_vehicle));
						break;
					default:
						break;
				}

				//Show UI
				BleAction.this._bluetoothDialogUtils.show();
				// Progress begins at 0. The scan start moves it to 33, scanCompleted to 66 and
				// success to 100.
				BleAction.this._bluetoothDialogUtils.startUpdate(BleAction.this._parentActivity, 0);

				// init runs only after the dialog exists, because the scan step updates that
				// dialog.
				BleAction.this.init();
			}
		});
	}

	/**
	 * Starts again from the adapter check without creating a new dialog or GUID.
	 */
	public void retry()
	{
		init();
	}

	private void init()
	{
		//Reset state
		set_wegoBleState(WEGO_BLE_WAITING_FOR_COMMAND);

		//Init BT Manager
		final BluetoothManager bluetoothManager = (BluetoothManager) _parentActivity.getSystemService(Context.BLUETOOTH_SERVICE);
		_bluetoothAdapter = bluetoothManager.getAdapter();

		//Check if bluetooth is enabled
		if (_bluetoothAdapter.isEnabled())
		{
			scanStartAfterUserProvidesPermission();
		} else
		{
			//Ask the user to enable bluetooth
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// In this case no scan starts here; the method returns after launching the system
			// prompt.
			_parentActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
	}

	/**
	 * Only closes the GATT connection; the scan, the state and the dialog stay as they are.
	 */
	public void abort()
	{
		//Stop Ble connection
		bleDisconnect();
	}

	/**
	 * Works as a toggle keyed on _scanner. With no scan running, it closes any old GATT and starts
	 * a scan; otherwise it closes GATT, stops the scan and returns to WAITING_FOR_COMMAND.
	 */
	@Override
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public void scanStartAfterUserProvidesPermission()
	{
		//BLE permission is granted, scan
		_bluetoothDialogUtils.startUpdate(_parentActivity, 33);

		if (_scanner == null)
		{
			if (_bluetoothGatt != null)
			{
				_bluetoothGatt.disconnect();
				_bluetoothGatt.close();
				_bluetoothGatt = null;
			}

			_scanner = _bluetoothAdapter.getBluetoothLeScanner();
			_weGoBleScanCallback = new WeGoBleScanCallback(this, _imei);
			List<ScanFilter> filters = new ArrayList<ScanFilter>();
			ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

			//Inform that we have started scanning
			set_wegoBleState(WEGO_BLE_SCANNING);

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
			{
				if (filters.size() > 1)
					_scanner.startScan(filters, settings, _weGoBleScanCallback);
				else
				{
					// The adapter is checked again right before scanning; if it is off, only a
					// toast is shown.
					if (_bluetoothAdapter.isEnabled())
						_scanner.startScan(_weGoBleScanCallback);
					else
						Toast.makeText(_parentActivity, "BLE disabled!", Toast.LENGTH_SHORT).show();
				}
			} else
			{
				if (_bluetoothAdapter.isEnabled())
					_scanner.startScan(_weGoBleScanCallback);
				else
					Toast.makeText(_parentActivity, "BLE disabled!", Toast.LENGTH_SHORT).show();
			}
		} else
		{
			// A second call while a scan is running tears down GATT and the scan, so the next call
			// can start over.
			if (_bluetoothGatt != null)
			{
				_bluetoothGatt.disconnect();
				_bluetoothGatt.close();
				_bluetoothGatt = null;
			}

			if (_weGoBleScanCallback != null && _scanner != null)
				_scanner.stopScan(_weGoBleScanCallback);
			_scanner = null;
			set_wegoBleState(WEGO_BLE_WAITING_FOR_COMMAND);
		}
	}

	/**
	 * Stops the scan, keeps the matched device and connects with autoConnect false, which makes a
	 * single direct attempt rather than waiting for the device to appear.
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public void scanCompleted(BluetoothDevice aBluetoothDevice)
	{
		//Update UI to advice user we have found the dongle
		if (_bluetoothDialogUtils != null && _bluetoothDialogUtils.isShowing())
			_bluetoothDialogUtils.startUpdate(_parentActivity, 66);

		if (_weGoBleScanCallback != null)
		{
			try
			{
				if (_scanner != null)
				{
					_scanner.stopScan(_weGoBleScanCallback);
				}
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		// Cleared even when stopScan threw, so the next scanStartAfterUserProvidesPermission call
		// starts a fresh scan instead of stopping one.
		_scanner = null;

		addFeedback("Found WeGo Dongle!");
		addFeedback("Address: " + aBluetoothDevice.getAddress() + ", Name: " + aBluetoothDevice.getName());
		_bluetoothDevice = aBluetoothDevice;

		_weGoBluetoothGattCallback = new WeGoBluetoothGattCallback(_parentActivity, this);

		// From API 23 the LE transport is requested explicitly; older versions use the overload
		// that takes no transport.
		if (Build.VERSION.SDK_INT >= 23)
		{
			_bluetoothGatt = _bluetoothDevice.connectGatt(_parentActivity, false, _weGoBluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
		} else
		{
			_bluetoothGatt = _bluetoothDevice.connectGatt(_parentActivity, false, _weGoBluetoothGattCallback);
		}

		// A null GATT reports reason 1. That reason has no case of its own, so while not connected
		// it retries through init within the attempt limit.
		if (_bluetoothGatt == null)
		{
			addFeedback("GATT Connection not succeeded");
			serverlessCommunicationProtocolFailed(1);

		} else
		{
			//We got connection with GATT Server
			set_wegoBleState(WEGO_BLE_CONNECTING);
		}
	}

	public void connectionStateChange(boolean aConnectionFound)
	{
		_isConnectedToPeer = aConnectionFound;
	}

	/**
	 * True once serverlessCommunicationMissingTanCode has been called for this period, because
	 * that method records the period before it fetches.
	 */
	public boolean didPreviouslyAttemptToRetrieveTanForChallengePeriod(int aChallengePeriod)
	{
		return _serverlessAction.RetrievedChallengePeriods.contains(new Integer(aChallengePeriod));
	}

	/**
	 * The finalized flag is set first, so failure reports that arrive after success are ignored.
	 * Disconnect and wrapup run on a new thread, while the main thread moves the dialog to 100 and
	 * dismisses it 2000 ms later.
	 */
	public void serverlessCommunicationProtocolCompleted()
	{
		_bleActionFinalized = true;
		Logger.printLog(TAG, Logcat.Debug, "SUCCESSFULLY CALL ACTION SUCCEEDED");

		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				//Disconnect Ble
				bleDisconnect();
				ServerlessActionConclusion.wrapup(_serverlessAction);
			}
		});
		t.start();


		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				//Update UI to inform the user that the operation has succeeded
				if (_bluetoothDialogUtils != null && _bluetoothDialogUtils.isShowing())
					_bluetoothDialogUtils.startUpdate(_parentActivity, 100);
				//Sleep for 2 seconds and destroy progress bar
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							_bluetoothDialogUtils.dismiss();
						} catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}, 2000);
			}
		});

	}

	/**
	 * Stage 1 changes the text and disables cancelling the dialog; stages 2 and 3 only change the
	 * text; any other value is ignored.
	 */
	public void detectedPeerWakeupFromHibernate(final int aWakeupStage)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				//Update UI to inform the user the wakeup behavior
				switch (aWakeupStage) {
					case 1: //Detected wake up from hibernate
						_bluetoothDialogUtils.updateUserText(_parentActivity, _parentActivity.getResources().getString(R.string.wakeup_the_vehicle_is_in_sleep_mode));
						_bluetoothDialogUtils.disableCanceling();
						break;
					case 2: //Connecting GATT
						_bluetoothDialogUtils.updateUserText(_parentActivity, _parentActivity.getResources().getString(R.string.wakeup_please_wait_while_the_connection_with_the_vehicle_is_being_restored));
						break;
					case 3: //Connected GATT
						_bluetoothDialogUtils.updateUserText(_parentActivity, _parentActivity.getResources().getString(R.string.wakeup_the_connection_is_restored_please_wait_while_the_vehicle_is_being_unlocked));
						break;
				}
			}
		});

	}

	/**
	 * Passes the current GATT and the challenge values stored on the ServerlessAction to the GATT
	 * callback's convertTanIntoChallengeResponseAndSendIt.
	 */
	@Override
	public void sendChallengeResponse()
	{
		_weGoBluetoothGattCallback.convertTanIntoChallengeResponseAndSendIt(_bluetoothGatt,
				_serverlessAction.KeyExchangeTimestamp, _serverlessAction.ChallengeTimestampPeriod, _serverlessAction.ChallengeTimestamp);
	}

	/**
	 * Reasons 12345, 9 and 17 to 19 set specific results and never retry. Any other reason keeps
	 * ExceptionOccurred and retries until CurrentAttemptCount exceeds 5. Example: at a count of 5
	 * a failure still retries and raises the count to 6; the next failure sees 6 > 5 and
	 * finalizes.
	 */
	public void serverlessCommunicationProtocolFailed(int aReason)
	{
		if (!_bleActionFinalized)
		{

			//Set the result
			set_serverlessActionResult(ServerlessAction.Result.ExceptionOccurred);

			//Analyze error and generate UI message
			Logger.printLog(TAG, Logcat.Debug, "BLE Failed Reason :" + aReason);

			//Should retry
			boolean shouldRetry = true;
			switch (aReason)
			{
				case 12345:
					shouldRetry = false;
					set_serverlessActionResult(ServerlessAction.Result.CommandWasPreviouslyExecuted);
					break;
				case 9:
					//No TAN Codes for the command, just fail
					set_serverlessActionResult(ServerlessAction.Result.TanChallengeCodeNotFoundAndNotRetrievable);
					shouldRetry = false;
					break;
				case 17:
				case 18:
				case 19:
					//TAN Codes were not correctly set up
					set_serverlessActionResult(ServerlessAction.Result.TanChallengeCodeWasNotCorrectlySetup);
					shouldRetry = false;
					break;
			}

			//Handle behavior for maximum attempts
			if (shouldRetry  && _serverlessAction.CurrentAttemptCount > 5)
				shouldRetry = false;

			//Decide if retry or finalize
			if (shouldRetry)
			{
				//Retry
				_serverlessAction.CurrentAttemptCount++;

				// While the peer is still connected, only reason 13 restarts through init. For
				// other reasons the count rises, but the action stays open and is not finalized.
				if (!_isConnectedToPeer)
				{
					//Retry
					retry();
				} else
				{
					switch (aReason)
					{
						case 13:
							Logger.printLog(TAG, Logcat.Debug, "Garbage received, restarting BLE connection");
							retry();
					}
				}
			} else
			{
				//Execute wrap up and exit
				_bleActionFinalized = true;
				// Finalizing path. Disconnect and wrapup each sit in their own try block on the
				// worker thread, so an error while disconnecting does not stop wrapup.
				Logger.appendLog(_parentActivity, TAG + "\t -> \t serverlessCommunicationProtocolFailed Reason:" + aReason);

				Thread t = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							//Disconnect
							bleDisconnect();
						} catch (Exception ex)
						{
							ex.printStackTrace();
						}

						try
						{
							//Wrap up
							ServerlessActionConclusion.wrapup(_serverlessAction);
						} catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				});
				t.start();
			}
		}
	}

	/**
	 * Does nothing when no GATT is held. After a disconnect the field is nulled, so a repeated
	 * call is a no-op; exceptions are printed, not thrown.
	 */
	private void bleDisconnect()
	{
		try
		{
			if (_bluetoothGatt != null && _bluetoothGatt != null)
			{
				_bluetoothGatt.disconnect();
				_bluetoothGatt.close();
				_bluetoothGatt = null;
				Logger.printLog(TAG, Logcat.Debug, "BLE DISCONNECTED SUCCESSFULLY BY CALL _bluetoothGatt.disconnect()");
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Dismisses the dialog 1000 ms later on the main thread.
	 */
	@Override
	public void closeProgressUi()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				//Close the progress bar after a short delay
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						_bluetoothDialogUtils.dismiss();
					}
				}, 1000);
			}
		});
	}

	/**
	 * True only for the online conclusion; the offline one and any other conclusion type return
	 * false.
	 */
	public boolean shouldAttempMissingTanCodeRetrieval()
	{
		if (this.ServerlessActionConclusion instanceof OnlineServerlessActionConclusion)
		{
			//We are connected to the server, we can run the retrieval
			return true;
		} else if (this.ServerlessActionConclusion instanceof OfflineServerlessActionConclusion)
		{
			//We are offline, so we cannot sync the updated code, just fail after using it
			return false;
		}

		return false;
	}

	/**
	 * The period is recorded before the fetch starts, so
	 * didPreviouslyAttemptToRetrieveTanForChallengePeriod reports it at once, even if the fetch
	 * later fails. handleMissingTanCode runs on a new thread, and its exceptions are only printed.
	 */
	public void serverlessCommunicationMissingTanCode(final int aChallengeTimestampPeriod)
	{
		//Add the retrieval period as an attempt in order to avoid any unecessary attempts in the future
		_serverlessAction.RetrievedChallengePeriods.add(new Integer((int)aChallengeTimestampPeriod));

		//Retrieve the missing TAN code in the background
		Thread missingTanCodeRetrievalThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					//Get the TAN Code
					BleAction.this.ServerlessActionConclusion.handleMissingTanCode(_serverlessAction, aChallengeTimestampPeriod);
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
		missingTanCodeRetrievalThread.start();
	}
}
