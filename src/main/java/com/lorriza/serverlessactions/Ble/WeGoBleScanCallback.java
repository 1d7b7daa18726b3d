/*
 * Picks out, from BLE scan results, the device whose advertised name matches the identifier passed
 * at construction with its first five characters removed, and passes that device to the BleAction
 * through scanCompleted. Any other device is reported once to the BleAction's feedback, keyed by
 * its address, together with a running count of the distinct addresses seen.
 */
package com.lorriza.serverlessactions.Ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.HashSet;
import java.util.List;

@TargetApi(21)
public class WeGoBleScanCallback extends ScanCallback
{
        private BleAction _bleAction;
    private String _imeiIdentifier;
        /**
         * Holds the addresses already reported, so a device that does not match produces feedback
         * only on its first scan result.
         */
        final HashSet<String> theAddresses = new HashSet<String>();

    public WeGoBleScanCallback(BleAction aBleAction, String aImei)
    {
        try
        {
            _bleAction = aBleAction;
            // For example "ABCDE12345" becomes "12345". A null or shorter string throws here, is
            // caught, and leaves the identifier null, so no name ever matches.
            _imeiIdentifier = aImei.substring(5);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result)
    {
        super.onScanResult(callbackType, result);
        BluetoothDevice theBluetoothDevice = result.getDevice();
        String theAddress = theBluetoothDevice.getAddress();

        String theName = theBluetoothDevice.getName();
        // The name comparison ignores case. scanCompleted runs on every result from the matching
        // device, not only the first one.
        if (theName != null && theName.equalsIgnoreCase(_imeiIdentifier))
        {
            _bleAction.scanCompleted(theBluetoothDevice);

        }
        else
        {

            if (theAddresses.contains(theAddress) == false)
            {
                theAddresses.add(theAddress);
                _bleAction.addFeedback(theAddress + " " + result.getDevice().getName() + " - " + theAddresses.size() );
            }
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results)
    {
        super.onBatchScanResults(results);
    }

    @Override
    public void onScanFailed(int errorCode)
    {
        super.onScanFailed(errorCode);
    }
}
