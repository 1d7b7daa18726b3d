package com.lorriza.serverlessactions;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.lorriza.AppRun;
import com.lorriza.serverlessactions.Ble.BleAction;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Test helper playing the vehicle's BLE dongle: it advertises under its name, offers its service,
 * reads the app's length-framed 20-byte chunks, answers HELLO with a COBS-framed challenge, checks
 * the challenge response against its own copy of the TAN, and answers with a result byte. Its
 * notifications come from a thread of its own, as a radio's would.
 */
public class PlayedVehicle extends BluetoothGattCallback {

    static final UUID SERVICE = UUID.fromString("0000B350-D6D8-C7EC-BDF0-EAB1BFC6BCBC");
    static final UUID READ = UUID.fromString("0000B351-D6D8-C7EC-BDF0-EAB1BFC6BCBC");
    static final UUID WRITE = UUID.fromString("0000B352-D6D8-C7EC-BDF0-EAB1BFC6BCBC");
    static final UUID NOTIFICATION = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private final byte[] tan;
    private final int period;
    /** The answer to a correct response; a wrong one gets 0x03 (invalid TAN). */
    public byte resultWhenValid = 0x00;
    /** Sent before the challenge instead of it when set, e.g. wake-up notices or DUPLICATEACTION. */
    public byte[][] beforeChallenge = new byte[0][];
    public boolean duplicateAction;
    /** Takes the app's HELLO and then answers nothing. */
    public boolean silent;
    /** The key exchange timestamp it sends; the current second when 0. */
    public long keyExchange;
    public volatile String hello;
    public volatile String command;
    public volatile int chunkCount;

    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private BluetoothGattCallback app;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic read;
    private long challengeTimestamp;

    public PlayedVehicle(byte[] tan, int period) {
        this.tan = tan;
        this.period = period;
    }

    /** Waits for the app's scan, shows up in it, then accepts the app's GATT connection. */
    public void appear(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        AppRun.idleUntil(() -> adapter.getBluetoothLeScanner() != null
                && !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -40, 0));

        BleAction action = (BleAction) ServerlessAction.s_MostRecentServerlessAction.ServerlessActionUiActions;
        gatt = action._bluetoothGatt;
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(this);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        read = new BluetoothGattCharacteristic(READ, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(NOTIFICATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(read);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        radio.submit(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    // The shadow reports discovery and writes at once; a radio reports them after the call returns.
    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        radio.submit(() -> app.onServicesDiscovered(g, status));
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        byte[] chunk = c.getValue();
        if (chunk.length > 20) {
            throw new AssertionError("chunk over 20 bytes");
        }
        chunkCount++;
        frame.write(chunk, 0, chunk.length);
        byte[] bytes = frame.toByteArray();
        boolean complete = bytes.length >= 2 && bytes.length >= (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF)) + 2;
        if (complete) {
            frame.reset();
        }
        radio.submit(() -> {
            app.onCharacteristicWrite(g, c, status);
            if (complete) {
                answer(Arrays.copyOfRange(bytes, 2, bytes.length));
            }
        });
    }

    private void notifyApp(byte[] value) {
        read.setValue(value);
        app.onCharacteristicChanged(gatt, read);
    }

    private void answer(byte[] payload) {
        if (hello == null) {
            hello = new String(payload);
            if (silent) {
                return;
            }
            for (byte[] notice : beforeChallenge) {
                notifyApp(notice);
            }
            if (duplicateAction) {
                notifyApp("DUPLICATEACTION".getBytes());
                return;
            }
            long keyExchange = this.keyExchange != 0 ? this.keyExchange : System.currentTimeMillis() / 1000;
            challengeTimestamp = keyExchange + 1;
            ByteBuffer challenge = ByteBuffer.allocate(16);
            challenge.put(Arrays.copyOfRange(ByteBuffer.allocate(8).putLong(keyExchange).array(), 2, 8));
            challenge.putInt(period);
            challenge.put(Arrays.copyOfRange(ByteBuffer.allocate(8).putLong(challengeTimestamp).array(), 2, 8));
            notifyApp(cobsEncode(challenge.array()));
        } else {
            command = new String(Arrays.copyOfRange(payload, 20, payload.length));
            byte[] expected = sha1(tan, ByteBuffer.allocate(8).putLong(challengeTimestamp).array());
            boolean valid = Arrays.equals(expected, Arrays.copyOf(payload, 20));
            notifyApp(new byte[]{valid ? resultWhenValid : 0x03});
        }
    }

    static byte[] sha1(byte[] a, byte[] b) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(a);
            digest.update(b);
            return digest.digest();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The dongle's COBS variant: 0x7F splits blocks, each led by its length + 1; 0x00 ends it. */
    static byte[] cobsEncode(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int start = 0;
        for (int i = 0; i <= data.length; i++) {
            if (i == data.length || data[i] == 0x7F) {
                out.write(i - start + 1);
                out.write(data, start, i - start);
                start = i + 1;
            }
        }
        out.write(0);
        return out.toByteArray();
    }
}
