/*
 * Runs one GATT session that authenticates a command to a peer device. Once connected in the
 * connecting state, it discovers services, finds one service with a read and a write
 * characteristic, turns on notifications for the read one and writes a HELLO message. Each
 * outgoing message gets a two-byte length prefix and is written in chunks of at most 20 bytes;
 * onCharacteristicWrite sends the next chunk until the shared bookkeeping fields show the message
 * is done. Notifications then bring a challenge, which is decoded, turned into a response by
 * Protocol and written back the same way, and finally a one-byte result. The protocol state is
 * kept in the BleAction, decides how each callback reacts, and failures are reported as numeric
 * codes.
 */
package com.lorriza.serverlessactions.Ble;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.lorriza.serverdata.ByteHelper;
import com.lorriza.serverlessactions.Protocol;
import com.lorriza.serverlessactions.ServerlessAction;
import com.lorriza.serverlessactions.TanMatchingResult;
import com.lorriza.utils.Logger;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Timer;
import java.util.UUID;

public class WeGoBluetoothGattCallback extends BluetoothGattCallback
{
    public static String TAG = "WeGoBluetoothGattCallback";
    private Activity _parentActivity = null;
    private BluetoothGattCharacteristic _writeCharacteristic;
    private BluetoothGattCharacteristic _readCharacteristic;
    private BleAction _bleAction = null;
    public int _totalWriteSize = 0;
    public int _currentlyWritten = 0;
    /**
     * Write bookkeeping shared by both send methods. A non-null _messageToSend means a message is
     * partly sent, so those methods send its next chunk instead of starting a new message.
     */
    public byte[] _messageToSend = null;
    long _challengeTimestamp = 0;
    /**
     * Holds the latest timer task. It is replaced or disabled only through the two helpers below.
     */
    private ConnectionCancelingTimerTask _connectionCancelingTimerTask;

    public WeGoBluetoothGattCallback(Activity aParentActivity, BleAction aAction)
    {
        _parentActivity = aParentActivity;
        _bleAction = aAction;
    }

    /**
     * Marks the held task through disableDisconnectionAction and drops the reference. Its Timer is
     * not cancelled here, so the timer still runs the disabled task when it fires.
     */
    private void cancelExistingConnectionCancellingTimer()
    {
        if (_connectionCancelingTimerTask != null)
        {
            _connectionCancelingTimerTask.disableDisconnectionAction();
        }
        _connectionCancelingTimerTask = null;
    }

    /**
     * Fires after 10 s. Each call starts a new Timer thread and first disables the task already
     * held, so only the most recent task can end the connection.
     */
    private void scheduleNewConnectionCancellingTimer()
    {
        cancelExistingConnectionCancellingTimer();
        Timer theTimer = new Timer("CancelConnection");
        _connectionCancelingTimerTask = new ConnectionCancelingTimerTask(_bleAction);
        theTimer.schedule(_connectionCancelingTimerTask, 10 * 1000);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt aBluetoothGatt, int status, int newState)
    {
        super.onConnectionStateChange(aBluetoothGatt, status, newState);

        try
        {
            String theResult = "";
            // A connect starts a fresh 10 s timer and a disconnect disables the pending one. Any
            // other state is reported to the BleAction as not connected.
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                theResult += "Connected ";
                _bleAction.connectionStateChange(true);
                scheduleNewConnectionCancellingTimer();
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                theResult += "Disconnected ";
                cancelExistingConnectionCancellingTimer();
                _bleAction.connectionStateChange(false);
            }
            else
            {
                theResult += "Unknown GATT State: " + newState;
                _bleAction.connectionStateChange(false);
            }

            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                theResult += " Succeeded";
            }
            else if (status == BluetoothGatt.GATT_FAILURE)
            {
                theResult += " Failed";
            }
            else
            {
                theResult += " Other: " + status;
            }
            _bleAction.addFeedback(theResult);

            // Only the connecting state goes on to discovery. A callback in any other state, for
            // example a disconnect in the middle of a send, reports failure 3 and returns to
            // waiting for a command.
            if (_bleAction.get_wegoBleState() == BleAction.WEGO_BLE_CONNECTING)
            {
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS)
                {
                    // A false result means the discovery request did not start. The state falls
                    // back to waiting, without a failure code.
                    boolean serviceDiscoveryResult = aBluetoothGatt.discoverServices();
                    if (!serviceDiscoveryResult)
                    {
                        _bleAction.addFeedback("Could not start discovery");
                        _bleAction.set_wegoBleState(BleAction.WEGO_BLE_WAITING_FOR_COMMAND);
                    }
                    else
                    {
                        _bleAction.set_wegoBleState(BleAction.WEGO_BLE_DISCOVERING_SERVICES);
                        _bleAction.addFeedback("discovery started!");
                    }
                }
                else
                {
                    // Reached on a non-success status or on a non-connected state while
                    // connecting.
                    _bleAction.serverlessCommunicationProtocolFailed(2);
                }
            }
            else
            {
                _bleAction.serverlessCommunicationProtocolFailed(3);
                _bleAction.set_wegoBleState(BleAction.WEGO_BLE_WAITING_FOR_COMMAND);
            }
        }
        catch (Exception e)
        {
            Logger.printLog(TAG, Logger.Logcat.Error, "Exception " + e);
            _bleAction.serverlessCommunicationProtocolFailed(1001);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt aGattProfile, int status)
    {
        super.onServicesDiscovered(aGattProfile, status);

        try
        {
            _bleAction.addFeedback("services discovered");
            BluetoothGattService theReadWriteService = null;

            // Every service is checked; if several match the UUID, the last one wins.
            for (BluetoothGattService theService : aGattProfile.getServices())
            {
                String theServiceUuid = theService.getUuid().toString().toUpperCase();
                if ("0000B350-D6D8-C7EC-BDF0-EAB1BFC6BCBC".equals(theServiceUuid))
                {
                    theReadWriteService = theService;
                }
            }

            // Failure codes 4, 5 and 6 tell apart a missing service, a missing read characteristic
            // and a missing write characteristic.
            if (theReadWriteService == null)
            {
                _bleAction.addFeedback("Service could not be retrieved");
                _bleAction.serverlessCommunicationProtocolFailed(4);
            }
            else
            {
                _bleAction.addFeedback("Service found!");
                UUID theReadCharacteristicUuid = UUID.fromString("0000B351-D6D8-C7EC-BDF0-EAB1BFC6BCBC");
                _readCharacteristic = theReadWriteService.getCharacteristic(theReadCharacteristicUuid);
                if (_readCharacteristic == null)
                {
                    _bleAction.addFeedback("Could not find Read Channel");
                    _bleAction.serverlessCommunicationProtocolFailed(5);
                }
                else
                {
                    UUID theWriteCharacteristicUuid = UUID.fromString("0000B352-D6D8-C7EC-BDF0-EAB1BFC6BCBC");
                    _writeCharacteristic = theReadWriteService.getCharacteristic(theWriteCharacteristicUuid);
                    if (_writeCharacteristic == null)
                    {
                        _bleAction.addFeedback("Could not find Write Channel");
                        _bleAction.serverlessCommunicationProtocolFailed(6);
                    }
                    else
                    {
                        // The standard Bluetooth client characteristic configuration descriptor of
                        // the read characteristic.
                        UUID theReadNotificationDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
                        BluetoothGattDescriptor theReadNotificationDescriptor = _readCharacteristic.getDescriptor(theReadNotificationDescriptorUuid);
                        // If it is missing, only feedback is given: no failure code is reported
                        // and HELLO is not sent.
                        if (theReadNotificationDescriptor == null)
                        {
                            _bleAction.addFeedback("Could not find read notification");
                        }
                        else
                        {
                            // This only enables delivery of notifications on the phone's side. The
                            // descriptor is not written here; its current value is only logged.
                            aGattProfile.setCharacteristicNotification(_readCharacteristic, true);
                            _bleAction.addFeedback("App side Notification set");

                            byte[] theNotificationBytes = theReadNotificationDescriptor.getValue();
                            if (theNotificationBytes != null)
                            {
                                _bleAction.addFeedback("Current Notification Setting: " + ByteHelper.bytesToHex(theNotificationBytes));
                            }
                            // HELLO is sent only after notifications are on, so the peer's
                            // challenge can arrive through onCharacteristicChanged.
                            sendHelloCommand(aGattProfile);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Logger.printLog(TAG, Logger.Logcat.Error, "Exception " + e);
            _bleAction.serverlessCommunicationProtocolFailed(1002);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt aGattProfile, BluetoothGattCharacteristic characteristic, int status)
    {
        try
        {
            _bleAction.addFeedback("Characteristic read: " + characteristic.getUuid().toString() + " status: " + status);
            if (status != BluetoothGatt.GATT_SUCCESS)
            {
                _bleAction.serverlessCommunicationProtocolFailed(7);
            }
        }
        catch (Exception e)
        {
            Logger.printLog(TAG, Logger.Logcat.Error, "Exception " + e);
            _bleAction.serverlessCommunicationProtocolFailed(1003);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt aGattProfile, BluetoothGattCharacteristic characteristic, int status)
    {
        try
        {
            _bleAction.addFeedback("Characteristic write: " + characteristic.getUuid().toString() + " status: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                // _currentlyWritten grows by 20 per chunk, so after the last chunk it can pass the
                // total, and that still reads as done.
                boolean shouldSendMore = _currentlyWritten < _totalWriteSize;

                // A successful write in any other state only produces feedback.
                if (_bleAction.get_wegoBleState() == BleAction.WEGO_BLE_SENDING_HELLO)
                {
                    if (shouldSendMore)
                    {
                        sendHelloCommand(aGattProfile);
                    }
                    else
                    {
                        // The bookkeeping must be cleared here, because the send methods build a
                        // new message only when _messageToSend is null; otherwise the challenge
                        // response would never be framed.
                        resetWriteBooking();


                        _bleAction.addFeedback("Waiting for Challenge");
                        _bleAction.set_wegoBleState(BleAction.WEGO_BLE_RECEIVING_CHALLENGE);
                    }

                }
                else if (_bleAction.get_wegoBleState() == BleAction.WEGO_BLE_SENDING_CHALLENGERESPONSE)
                {
                    if (shouldSendMore)
                    {
                        // Passing null is fine here: the argument is read only when no message is
                        // booked, and this one is still being sent.
                        sendChallengeResponse(aGattProfile, null);
                    }
                    else
                    {
                        resetWriteBooking();
                        _bleAction.addFeedback("Waiting for result");
                        _bleAction.set_wegoBleState(BleAction.WEGO_BLE_RECEIVING_FINAL_RESULT);
                    }
                }

            }
            else
            {
                _bleAction.serverlessCommunicationProtocolFailed(8);
            }
        }
        catch (Exception e)
        {
            Logger.printLog(TAG, Logger.Logcat.Error, "Exception " + e);
            _bleAction.serverlessCommunicationProtocolFailed(1004);
        }
    }

    /**
     * Decodes a zero-terminated, COBS-like packet. Each code byte gives the length of its block
     * counting itself, and the following length-1 bytes are copied. After each block that is not a
     * full 255 block and does not end the packet, 0x7F is written. Input that is null, empty or
     * does not end in zero gives an empty array. Example: 03 41 42 02 43 00 gives length 3, which
     * copies 41 42 and adds 7F; then length 2 copies 43 and ends at the terminator, so the result
     * is 41 42 7F 43.
     */
    private byte[] cobsVariantDecode(byte[] packet)
    {

        byte[] output;
        if (packet == null || packet.length == 0 || packet[packet.length - 1] != 0)
        {
            output = new byte[0];
        }
        else
        {
            int packetLength;
            int i = 0;
            int destinationIndex = 0;

            /* All packets end with a zero, and so we can skip handling the last byte */
            packetLength = packet.length - 1;
            // Sized for the packet minus the terminator and one code byte. With more code bytes,
            // the unused tail stays zero.
            output = new byte[packet.length - 2];


            while (i < packetLength)
            {
                int j = 1;
                int length = packet[i++] & 0xFF;

                while (i < packetLength && j < length)
                {
                    output[destinationIndex++] = packet[i++];
                    j++;
                }

                if (length != 255 && i != packetLength)
                {
                    output[destinationIndex++] = 0x7F;
                }
            }
        }
        return output;
    }

    /**
     * Unlock maps to ENABLEVEHICLE and both lock kinds map to DISABLEVEHICLE; any other command
     * stays "Unknown". The challenge values and booking reference go to
     * Protocol.CreateChallengeResponse, and only an Ok result is written back to the peer.
     */
    public void convertTanIntoChallengeResponseAndSendIt(
            BluetoothGatt aGattProfile, long aKeyExchangeTimestamp, int aCurrentTimestampInHalfHourPeriods, long aChallengeTimestamp)
    {
        String theServerlessCommand = "Unknown";
        switch (_bleAction.ServerLessActionsCommand)
        {
            case Unlock:
                theServerlessCommand = "ENABLEVEHICLE";
                break;

            case LockPermanent:
            case LockIntermediate:
                theServerlessCommand = "DISABLEVEHICLE";
                break;
        }

        TanMatchingResult theTanMatchingResult = Protocol.CreateChallengeResponse(_parentActivity,
                _bleAction.BookingReference, aKeyExchangeTimestamp, aCurrentTimestampInHalfHourPeriods,
                Protocol.getChallengeId(), aChallengeTimestamp, theServerlessCommand);

        if (theTanMatchingResult.get_result() == TanMatchingResult.Result.Ok)
        {
            sendChallengeResponse(aGattProfile, theTanMatchingResult.get_challengeResponse());
        }
        else
        {
            // Because of the fall-through, TanDataWasNeverRetrieved reports 17, 18 and 19,
            // TanDataWasRetrievedButNotFound reports 18 and 19, and any other non-Ok result
            // reports only 19.
            switch (theTanMatchingResult.get_result())
            {
                case TanCodeOutsideOfBooking:
                    // The missing code is requested at most once for each half-hour period, and
                    // only when the BleAction allows retrieval; otherwise failure 9 is reported.
                    if (_bleAction.shouldAttempMissingTanCodeRetrieval() && !_bleAction.didPreviouslyAttemptToRetrieveTanForChallengePeriod(aCurrentTimestampInHalfHourPeriods))
                    {
                        _bleAction.serverlessCommunicationMissingTanCode(aCurrentTimestampInHalfHourPeriods);
                    }
                    else
                    {
                        _bleAction.serverlessCommunicationProtocolFailed(9);
                    }
                    break;

                case TanDataWasNeverRetrieved:
                    _bleAction.serverlessCommunicationProtocolFailed(17);
                    // Fallthrough expected, so we call the default handler afterwards.

                case TanDataWasRetrievedButNotFound:
                    _bleAction.serverlessCommunicationProtocolFailed(18);
                    // Fallthrough expected, so we call the default handler afterwards.

                default:
                    _bleAction.serverlessCommunicationProtocolFailed(19);
                    break;
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt aGattProfile, BluetoothGattCharacteristic characteristic)
    {
        try
        {
            _bleAction.addFeedback("Characteristic change: " + characteristic.getUuid().toString() + " for protocol state: " + _bleAction.get_wegoBleState());
            byte[] theBytes = characteristic.getValue();
            if (theBytes == null)
            {
                _bleAction.addFeedback("null value");
            }
            else
            {
                Logger.printLog(TAG, Logger.Logcat.Debug, "BLE Response " + ByteHelper.bytesToHex(theBytes));
            }

            // Every notification restarts the 10 s timer, so the connection is kept while the peer
            // keeps sending.
            scheduleNewConnectionCancellingTimer();

            if (_bleAction.get_wegoBleState() == BleAction.WEGO_BLE_RECEIVING_CHALLENGE)
            {
                Logger.printLog(TAG, Logger.Logcat.Debug, "Message from TS3 " + ByteHelper.bytesToHex(theBytes));
                // In the challenge state, a two-byte message is checked against three fixed byte
                // pairs, which give stages 1 to 3. A pair that matches none of them is ignored,
                // and the state stays the same.
                if (theBytes.length == 2)
                {
                    int theStage = 0;
                    if ((theBytes[0] & 0xFF) == 0xE6 && (theBytes[1] & 0xFF) == 0xFE)
                    {
                        theStage = 1;
                    }
                    else if ((theBytes[0] & 0xFF) == 0x76 && (theBytes[1] & 0xFF) == 0xFF)
                    {
                        theStage = 2;
                    }
                    else if ((theBytes[0] & 0xFF) == 0xE2 && (theBytes[1] & 0xFF) == 0xFF)
                    {
                        theStage = 3;
                    }

                    if (theStage > 0)
                    {
                        Logger.printLog(TAG, Logger.Logcat.Debug, "Peer is waking up from hibernation, informing user: stage " + theStage);
                        _bleAction.detectedPeerWakeupFromHibernate(theStage);
                    }
                }
                else if (new String(theBytes).equals("DUPLICATEACTION"))
                {
                    Logger.printLog(TAG, Logger.Logcat.Debug, "Peer detected duplicate action");
                    _bleAction.serverlessCommunicationProtocolFailed(12345);
                }
                else
                {
                    byte[] theOriginalBytes = theBytes;
                    theBytes = cobsVariantDecode(theBytes);

                    // The fields below need at least 16 decoded bytes. A shorter result is logged
                    // and ignored, and the code waits for the next notification.
                    if (theBytes.length < 16)
                    {
                        Logger.printLog(TAG, Logger.Logcat.Debug, "Ignoring garbage: " + ByteHelper.bytesToHex(theOriginalBytes));
                    }
                    else
                    {
                        Logger.printLog(TAG, Logger.Logcat.Debug, "Cobs decode message from TS3 " + ByteHelper.bytesToHex(theBytes));
                        // Layout: bytes 0–5 are the key exchange timestamp, bytes 6–9 a big-endian
                        // int count of half-hour periods, and bytes 10–15 the challenge timestamp.
                        // ByteBuffer reads big-endian by default.
                        long theKeyExchangeTimestamp = ByteBuffer.wrap(Protocol.createLongByteArrayFrom6Bytes(theBytes, 0)).getLong();

                        int theCurrentTimestampInHalfHourPeriods = ByteBuffer.wrap(theBytes, 6, 4).getInt();
                        long theChallengeTimestamp = ByteBuffer.wrap(Protocol.createLongByteArrayFrom6Bytes(theBytes, 10)).getLong();
                        _challengeTimestamp = theChallengeTimestamp;

                        // The values are stored in the BleAction first and read back from its
                        // getters in the next call.
                        _bleAction.set_serverlessActionChallengeTimestamps(theChallengeTimestamp, theCurrentTimestampInHalfHourPeriods, theKeyExchangeTimestamp);
                        Logger.printLog(TAG, Logger.Logcat.Debug, "Key Exchange timestamp: " + theKeyExchangeTimestamp + " Period: " + theCurrentTimestampInHalfHourPeriods + " cId: " + Protocol.getChallengeId() + " ts: " + theChallengeTimestamp);
                        convertTanIntoChallengeResponseAndSendIt(aGattProfile, _bleAction.getKeyExchangeTimestamp(), _bleAction.getCurrentTimestampInHalfHourPeriods(), _bleAction.getChallengeTimestamp());
                    }
                }
            }
            else if (_bleAction.get_wegoBleState() == BleAction.WEGO_BLE_SENDING_CHALLENGERESPONSE)
            {
                // A notification in this state is only logged, and the state is not changed.
                Logger.printLog(TAG, Logger.Logcat.Debug, "RESULT FROM from TS3, ending connection: " + ByteHelper.bytesToHex(theBytes));
            }
            else if (_bleAction.get_wegoBleState() == BleAction.WEGO_BLE_RECEIVING_FINAL_RESULT)
            {
                // The first byte selects the result. An empty message gives Unknown, and codes not
                // listed, such as 0x02 or 0x05, give UnexpectedPeerResponse. Completion is
                // reported in every case.
                ServerlessAction.Result theResult = ServerlessAction.Result.Unknown;
                if (theBytes.length > 0)
                {
                    switch (theBytes[0])
                    {
                        case 0x00:
                            theResult = ServerlessAction.Result.Success;
                            break;
                        case 0x01:
                            theResult = ServerlessAction.Result.InvalidMessageLength;
                            break;
                        case 0x03:
                            theResult = ServerlessAction.Result.InvalidTan;
                            break;
                        case 0x04:
                            theResult = ServerlessAction.Result.CloseCommandEngineWasStillRunning;
                            break;
                        case 0x06:
                            theResult = ServerlessAction.Result.VehicleWasAlreadyOpenWhileTryingUnlock;
                            break;
                        case 0x07:
                            theResult = ServerlessAction.Result.VehicleWasAlreadyClosedWhileTryingLock;
                            break;
                        case 0x08:
                            theResult = ServerlessAction.Result.UnknownCommand;
                            break;
                        default:
                            theResult = ServerlessAction.Result.UnexpectedPeerResponse;
                            break;
                    }
                }
                _bleAction.set_serverlessActionResult(theResult);
                _bleAction.serverlessCommunicationProtocolCompleted();
            }
            else
            {
                // A notification in any other state, for example while HELLO is still being
                // written, fails with code 10.
                Logger.printLog(TAG, Logger.Logcat.Debug, "Unexpected response: " + ByteHelper.bytesToHex(theBytes));
                _bleAction.serverlessCommunicationProtocolFailed(10);
            }

        }
        catch (Exception e)
        {
            Logger.printLog(TAG, Logger.Logcat.Error, "Exception " + e);
            _bleAction.serverlessCommunicationProtocolFailed(1005);
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt aGattProfile, BluetoothGattDescriptor descriptor, int status)
    {
        try
        {
            _bleAction.addFeedback("Descriptor read: " + descriptor.getUuid().toString() + " status: " + status);
            if (status != BluetoothGatt.GATT_SUCCESS)
            {
                // A failed descriptor read is reported as code 11; a successful one only produces
                // feedback.
                _bleAction.serverlessCommunicationProtocolFailed(11);
            }

        }
        catch (Exception e)
        {
            Logger.printLog(TAG, Logger.Logcat.Error, "Exception " + e);
            _bleAction.serverlessCommunicationProtocolFailed(1006);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt aGattProfile, BluetoothGattDescriptor descriptor, int status)
    {
        try
        {
            _bleAction.addFeedback("Descriptor write: " + descriptor.getUuid().toString() + " status: " + status);
            if (status != BluetoothGatt.GATT_SUCCESS)
            {
                // A failed descriptor write is reported as code 12; a successful one only produces
                // feedback.
                _bleAction.serverlessCommunicationProtocolFailed(12);
            }

        }
        catch (Exception e)
        {
            Logger.printLog(TAG, Logger.Logcat.Error, "Exception " + e);
            _bleAction.serverlessCommunicationProtocolFailed(1007);
        }
    }


    /**
     * Adds a big-endian 16-bit length in front of the payload. For example, a 300-byte payload
     * gets the prefix 01 2C and a total size of 302. For payloads over 65535 bytes, only the low
     * 16 bits of the length are kept in the prefix.
     */
    private void initBookkeepingForWrite(byte[] aMessageToSend)
    {
        int thePayloadLength = aMessageToSend.length;
        _messageToSend = new byte[thePayloadLength + 2];

        _messageToSend[0] = (byte) ((thePayloadLength >> 8) & 0xFF);
        _messageToSend[1] = (byte) (thePayloadLength & 0xFF);

        /* Copy the actual message, after the 2 prepended 16bit length bytes */
        System.arraycopy(aMessageToSend, 0, _messageToSend, 2, thePayloadLength);

        _totalWriteSize = thePayloadLength + 2;
        _currentlyWritten = 0;
    }

    private void initBookkeepingForWrite(String aMessageToSend)
    {
        // The string is encoded with the platform default charset.
        initBookkeepingForWrite(aMessageToSend.getBytes());
    }

    /**
     * Each call takes the next chunk of at most 20 bytes. A 302-byte message goes out as 15 chunks
     * of 20 bytes and then one of 2 bytes (300–301), after which _currentlyWritten is 320.
     */
    private byte[] getChunkToSend()
    {
        int endIndex = _totalWriteSize;
        if ((_currentlyWritten + 20) < _totalWriteSize)
        {
            endIndex = _currentlyWritten + 20;
        }

        byte[] chunkToSend = Arrays.copyOfRange(_messageToSend, _currentlyWritten, (endIndex));
        _currentlyWritten += 20;
        return chunkToSend;
    }

    private void resetWriteBooking()
    {
        _messageToSend = null;
        _currentlyWritten = 0;
        _totalWriteSize = 0;
    }


    /**
     * The first call, when no message is booked, builds a comma-separated HELLO string from the
     * BleAction's user, person, booking and command values and sets the sending-HELLO state. Later
     * calls from onCharacteristicWrite only send the next chunk. Exceptions are logged, with no
     * failure code and no state change.
     */
    public void sendHelloCommand(BluetoothGatt aGattProfile)
    {
        if (_messageToSend == null)
        {
            String theStringToSend = "HELLO," +
                    _bleAction.CurrentUser + "," +
                    _bleAction.CurrentPersonId + "," +
                    _bleAction.BookingReference + "," +
                    _bleAction.CommandGuid;
            initBookkeepingForWrite(theStringToSend);
            _bleAction.set_wegoBleState(BleAction.WEGO_BLE_SENDING_HELLO);
            _bleAction.addFeedback(theStringToSend);
        }

        _bleAction.addFeedback("Writing Hello " + _currentlyWritten + " " + _totalWriteSize);
        try
        {
            byte[] chunkToSend = getChunkToSend();
            _writeCharacteristic.setValue(chunkToSend);
            aGattProfile.writeCharacteristic(_writeCharacteristic);
        }
        catch (Exception ex)
        {
            Logger.printLog(TAG, Logger.Logcat.Error, "Hello problem " + ex);
        }
    }

    /**
     * aChallengeResponse is used only when no message is booked; later calls send the next chunk
     * of the message already booked. As with HELLO, exceptions are only logged.
     */
    private void sendChallengeResponse(BluetoothGatt aGattProfile, byte[] aChallengeResponse)
    {
        _bleAction.addFeedback("Writing CH-RE");

        if (_messageToSend == null)
        {
            initBookkeepingForWrite(aChallengeResponse);
            _bleAction.set_wegoBleState(BleAction.WEGO_BLE_SENDING_CHALLENGERESPONSE);
        }

        try
        {
            byte[] bytesToSend = getChunkToSend();
            _writeCharacteristic.setValue(bytesToSend);
            aGattProfile.writeCharacteristic(_writeCharacteristic);
        }
        catch (Exception ex)
        {
            Logger.printLog(TAG, Logger.Logcat.Error, "Challenge response problem " + ex);
        }
    }
}
