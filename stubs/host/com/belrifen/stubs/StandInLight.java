/*
 * Stand-in for a light bulb (a device, which is not rebuilt): it plugs into Robolectric's
 * Bluetooth shadows, advertises, offers the GATT characteristics the app looks for and answers
 * the frames the app writes from its own state, on its own thread as a device does.
 */
package com.belrifen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Frames are 0x0f, length (total - 4), command, 0, payload, checksum (1 plus the bytes from the
 * command up to it), 0xff 0xff. Its state: name, version, colour, brightness, on/off, mode,
 * colour temperature, nfc, battery, timer, rules, away mode; each frame received is kept in
 * {@link #frames}. A frame longer than one write arrives in pieces and is put together first.
 */
public class StandInLight {
    public final String address;
    public volatile String name;
    public final int style;
    public volatile int color = 0xffffff, br = 200, mode, colorTemp, nfc, battery = 80, lastCommand = -1;
    public volatile boolean on = true;
    /** Timer: on/off, target time (second, minute, hour, day, month, year high, year low), length. */
    public volatile boolean timerOn;
    public final byte[] timer = new byte[7];
    public volatile int timerLength;
    /** Rules, 15-byte records: id, on, oper, weekdays, date (3), time (2), fade, 0, r, g, b, br. */
    public final List<byte[]> rules = new ArrayList<byte[]>();
    /** Away mode: on, weekdays, start hour, start minute, end hour, end minute. */
    public final byte[] away = new byte[6];
    private byte[] pending = new byte[0];
    public final byte[] version = {0x20, 0x17, 0x05, 0x01, 0, 0, 0, 0, 0, 0, 0, 3, 25};
    public final List<byte[]> frames = new ArrayList<byte[]>();
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private final BluetoothDevice device;
    /** The firmware packets taken in the last upgrade; the one at lostPacket never arrives. */
    public final List<byte[]> packets = new ArrayList<byte[]>();
    public volatile int lostPacket = -1;

    public static UUID uuid(int short16) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", short16));
    }

    public StandInLight(String address, String name, int style) {
        this.address = address;
        this.name = name;
        this.style = style;
        for (int i = 0; i < 6; i++)
            version[4 + i] = (byte) Integer.parseInt(address.substring(i * 3, i * 3 + 2), 16);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** The scan record: flags, then manufacturer data 'D' 'L' style. */
    public byte[] scanRecord() {
        return new byte[] {2, 0x01, 0x06, 4, (byte) 0xff, 'D', 'L', (byte) style, 0};
    }

    /** Shows itself to every running LE scan. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())
            callback.onLeScan(device, -50, scanRecord());
    }

    public synchronized List<byte[]> framesOf(int command) {
        List<byte[]> list = new ArrayList<byte[]>();
        for (byte[] f : frames)
            if ((f[2] & 0xff) == command)
                list.add(f);
        return list;
    }

    /** Waits until the light has handled everything written to it so far. */
    public void settle() throws Exception {
        radio.submit(() -> { }).get(5, TimeUnit.SECONDS);
    }

    public void shutdown() {
        radio.shutdownNow();
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        BluetoothGattService access = new BluetoothGattService(uuid(0x1800), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic nameCh = new BluetoothGattCharacteristic(uuid(0x2a00),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        access.addCharacteristic(nameCh);
        BluetoothGattService light = new BluetoothGattService(uuid(0xfff0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic verCh = new BluetoothGattCharacteristic(uuid(0xfff1),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic writeCh = new BluetoothGattCharacteristic(uuid(0xfff3),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic notifyCh = new BluetoothGattCharacteristic(uuid(0xfff4),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        light.addCharacteristic(verCh);
        light.addCharacteristic(writeCh);
        light.addCharacteristic(notifyCh);
        nameCh.setValue(name.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        verCh.setValue(version);
        shadowOf(gatt).addDiscoverableService(access);
        shadowOf(gatt).addDiscoverableService(light);
        shadowOf(gatt).allowCharacteristicNotification(notifyCh);
        final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                app.onCharacteristicRead(g, ch, status);
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic ch, final int status) {
                final byte[] data = ch.getValue().clone();
                radio.submit(() -> {
                    byte[] reply = ch == verCh ? firmwarePacket(data) : piece(data);
                    nameCh.setValue(name.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    verCh.setValue(version);
                    app.onCharacteristicWrite(g, ch, status);
                    for (int i = 0; reply != null && i < reply.length; i += 20) {
                        notifyCh.setValue(java.util.Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20)));
                        app.onCharacteristicChanged(g, notifyCh);
                    }
                });
            }
        });
        radio.submit(() -> shadowOf(gatt).notifyConnection(address));
    }

    public static byte[] frame(int command, byte... payload) {
        byte[] f = new byte[payload.length + 7];
        f[0] = 0x0f;
        f[1] = (byte) (payload.length + 3);
        f[2] = (byte) command;
        System.arraycopy(payload, 0, f, 4, payload.length);
        f[f.length - 3] = checksum(f);
        f[f.length - 2] = (byte) 0xff;
        f[f.length - 1] = (byte) 0xff;
        return f;
    }

    /** 1 plus the bytes from the command up to the checksum, which stands before 0xff 0xff. */
    public static byte checksum(byte[] f) {
        int sum = 1;
        for (int i = 2; i < f.length - 3; i++)
            sum += f[i];
        return (byte) sum;
    }

    private synchronized byte[] firmwarePacket(byte[] data) {
        if (packets.size() != lostPacket)
            packets.add(data);
        else
            lostPacket = -1;
        return null;
    }

    /** Adds a written piece; a whole frame is handled at once. */
    private synchronized byte[] piece(byte[] data) {
        byte[] joined = java.util.Arrays.copyOf(pending, pending.length + data.length);
        System.arraycopy(data, 0, joined, pending.length, data.length);
        pending = new byte[0];
        if (joined.length < 2 || joined[0] != 0x0f || joined.length >= (joined[1] & 0xff) + 4)
            return received(joined);
        pending = joined;
        return null;
    }

    /** Handles one frame and gives the reply, or null when the app expects none. */
    synchronized byte[] received(byte[] f) {
        frames.add(f);
        int command = f[2] & 0xff;
        lastCommand = command;
        if (f[0] != 0x0f || f.length != (f[1] & 0xff) + 4 || (command != 0xaa && f[f.length - 3] != checksum(f)))
            return null;
        switch (command) {
        case 0x01: // time
            return frame(0x01, (byte) 0);
        case 0x02: // name
            name = new String(f, 4, f.length - 7, java.nio.charset.StandardCharsets.UTF_8);
            return frame(0x02, (byte) 0);
        case 0x03: // colour, brightness, temperature, mode
            int b = f[7] & 0xff;
            on = b != 0xff;
            if (b < 0xfe) {
                br = b;
                color = ((f[4] & 0xff) << 16) | ((f[5] & 0xff) << 8) | (f[6] & 0xff);
            }
            colorTemp = f[8] & 0xff;
            mode = f[9] & 0xff;
            return null;
        case 0x04: // status
            return frame(0x04, (byte) (color >> 16), (byte) (color >> 8), (byte) color, (byte) (on ? br : 0xff),
                    (byte) colorTemp, (byte) mode, (byte) 0, (byte) 0, (byte) nfc, (byte) 0, (byte) 0, (byte) 0);
        case 0x05: // proximity
            nfc = f[4] & 0xff;
            return null;
        case 0x0b: // reset
            name = "Delite";
            color = 0xffffff;
            br = 200;
            mode = 0;
            on = true;
            return frame(0x0b, (byte) 0);
        case 0x11: // serial number
            byte[] sn = String.format("SN%014X", Long.parseLong(address.replace(":", ""), 16)).getBytes();
            return frame(0x11, java.util.Arrays.copyOf(sn, 16));
        case 0x12: // effect
            mode = f[4] & 0xff;
            return null;
        case 0x15: // battery
            return frame(0x15, (byte) battery);
        case 0x09: // timer set or stop
            timerOn = f[4] != 0;
            System.arraycopy(f, 5, timer, 0, 7);
            java.util.Calendar at = java.util.Calendar.getInstance();
            at.set((timer[5] & 0xff) * 256 + (timer[6] & 0xff), timer[4] - 1, timer[3], timer[2], timer[1], timer[0]);
            timerLength = timerOn ? (int) Math.round((at.getTimeInMillis() - System.currentTimeMillis()) / 1000.0) : 0;
            return null;
        case 0x0a: // timer read
            byte[] t = java.util.Arrays.copyOf(new byte[] {(byte) (timerOn ? 2 : 0)}, 11);
            System.arraycopy(timer, 0, t, 1, 7);
            t[8] = (byte) (timerLength >> 16);
            t[9] = (byte) (timerLength >> 8);
            t[10] = (byte) timerLength;
            return frame(0x0a, t);
        case 0x13: // rule add (0), change (1) or delete (2)
            int op = f[4], index = -1, id = 0;
            for (int i = 0; i < rules.size(); i++) {
                id = Math.max(id, rules.get(i)[0] & 0xff);
                if (rules.get(i)[0] == f[5])
                    index = i;
            }
            byte[] rule = java.util.Arrays.copyOfRange(f, 5, 20);
            if (op == 0) {
                rule[0] = (byte) (id + 1);
                rules.add(rule);
            } else if (index >= 0 && op == 1) {
                rules.set(index, rule);
            } else if (index >= 0 && op == 2) {
                rules.remove(index);
            }
            return null;
        case 0x14: // rules, page f[4] of three
            java.io.ByteArrayOutputStream page = new java.io.ByteArrayOutputStream();
            page.write(rules.size());
            for (int i = f[4] * 3; i < Math.min(rules.size(), f[4] * 3 + 3); i++)
                page.write(rules.get(i), 0, 15);
            return frame(0x14, page.toByteArray());
        case 0x17: // away mode set
            System.arraycopy(f, 4, away, 0, 6);
            return null;
        case 0x18: // away mode read
            return frame(0x18, away.clone());
        case 0xff: // upgrade steps
            int step = f[4] & 0xff;
            if (step == 0x00) {
                packets.clear();
                return frame(0xff, (byte) 0x00);
            }
            if (step == 0x01)
                return frame(0xff, (byte) 0x01);
            int sum = 0;
            for (byte[] packet : packets)
                for (byte x : packet)
                    sum += x & 0xff;
            int expected = ((f[5] & 0xff) << 8 | (f[6] & 0xff)) - 1;
            return frame(0xff, (byte) ((sum & 0xffff) == expected ? 0x02 : 0x03));
        default:
            return null;
        }
    }
}
