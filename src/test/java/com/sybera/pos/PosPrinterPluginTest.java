/*
 * Drives the PosPrinter plugin through the activity's call method as page script would, with
 * Robolectric providing the Bluetooth adapter, permissions, package manager and Build fields.
 * start gives each test a fresh activity with Bluetooth on and connect and scan granted, so each
 * test switches off only what it checks. The call helper fails a test when the plugin neither
 * resolves nor rejects within five seconds. Bluetooth print tests read back the bytes written to
 * Robolectric's shared socket. RawBT tests register an activity for rawbt: links and inspect the
 * intent that was started. Permission tests settle pending calls by feeding
 * onRequestPermissionsResult by hand.
 */
package com.sybera.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBuild;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

/** The PosPrinter calls as the web pages make them: through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class PosPrinterPluginTest {
    /**
     * The bonded printer's address, and also the device whose socket the print tests read.
     */
    private static final String PRINTER = "00:11:22:33:44:55";
    private static final String CONNECT = Manifest.permission.BLUETOOTH_CONNECT;
    /**
     * Expected encoding of printed text: each Chinese character becomes two GBK bytes, where UTF-8
     * would give three.
     */
    private static final Charset GBK = Charset.forName("GBK");

    private MainActivity activity;
    private BluetoothAdapter adapter;

    @Before
    public void start() {
        // setupActivity runs MainActivity.onCreate, so the plugin is registered and created anew
        // for every test.
        activity = Robolectric.setupActivity(MainActivity.class);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity.getApplication()).grantPermissions(CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /**
     * keysAndValues alternate key and value, so ("address", PRINTER) gives {"address": PRINTER};
     * an odd count throws on i + 1, and every value is sent as a string.
     */
    private PluginCall call(String method, String... keysAndValues) throws InterruptedException {
        JSObject data = new JSObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        PluginCall call = activity.call("PosPrinter", method, data);
        assertTrue(method + " was not settled", call.await(5000));
        return call;
    }

    /**
     * Joins brand, isSunmi, isImin and isBuiltinPos into one string, so one assertEquals checks
     * all four fields for a given Build.
     */
    private String deviceInfo(String brand, String manufacturer) throws Exception {
        ShadowBuild.setBrand(brand);
        ShadowBuild.setManufacturer(manufacturer);
        JSObject info = call("getDeviceInfo").getResult();
        return info.get("brand") + " " + info.get("isSunmi") + " " + info.get("isImin") + " " + info.get("isBuiltinPos");
    }

    @Test
    public void startsAsTheAppAndTellsBuiltinPosDevices() throws Exception {
        assertEquals("com.sybera.pos", activity.getPackageName());
        assertEquals("SUNMI true false true", deviceInfo("SUNMI", "SUNMI"));
        // The brand is the generic "Android" and only the manufacturer is iMin, yet isImin is
        // true, so the manufacturer alone is enough to detect it.
        assertEquals("Android false true true", deviceInfo("Android", "iMin"));
        assertEquals("samsung false false false", deviceInfo("samsung", "samsung"));
    }

    @Test
    public void pairedDevicesAskForPermissionThenListNameAndAddress() throws Exception {
        BluetoothDevice named = ShadowBluetoothDevice.newInstance(PRINTER);
        shadowOf(named).setName("RPP02N");
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(
                List.of(named, ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB"))));
        // With connect denied, getPairedDevices has to ask for permission before it can list
        // anything.
        shadowOf(activity.getApplication()).denyPermissions(CONNECT);

        // activity.call is used directly because the call helper would block for five seconds and
        // then fail while the call waits on the permission answer.
        PluginCall granted = activity.call("PosPrinter", "getPairedDevices", new JSObject());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(CONNECT, request.requestedPermissions[0]);
        // await(0) only checks that the call is still pending, and does not wait.
        assertFalse(granted.await(0));
        shadowOf(activity.getApplication()).grantPermissions(CONNECT);
        // new int[2] is all zeros, which is PERMISSION_GRANTED; the bridge here ignores this
        // array, so what counts is the grant made just above.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[2]);

        assertTrue(granted.await(1000));
        var devices = granted.getResult().getJSONArray("devices");
        // Devices come back in the LinkedHashSet's insertion order, each as a name and an address.
        assertEquals("{\"name\":\"RPP02N\",\"address\":\"" + PRINTER + "\"}", devices.getString(0));
        // A device with no name gets the fixed label "Perangkat Bluetooth" instead of null.
        assertEquals("{\"name\":\"Perangkat Bluetooth\",\"address\":\"66:77:88:99:AA:BB\"}", devices.getString(1));
    }

    @Test
    public void pairedDevicesRejectDeniedPermissionBluetoothOffAndNoAdapter() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(CONNECT);
        PluginCall denied = activity.call("PosPrinter", "getPairedDevices", new JSObject());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED, and the permission really is still denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1, -1});
        assertTrue(denied.await(1000));
        assertTrue(denied.getErrorMessage().startsWith("Izin akses Bluetooth belum diberikan."));

        shadowOf(activity.getApplication()).grantPermissions(CONNECT);
        // Permission is granted first so that the remaining checks get past it and reach the
        // adapter state: first Bluetooth switched off, then no adapter at all.
        shadowOf(adapter).setEnabled(false);
        assertTrue(call("getPairedDevices").getErrorMessage().startsWith("Bluetooth sedang nonaktif."));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("Perangkat ini tidak memiliki adapter Bluetooth.", call("getPairedDevices").getErrorMessage());
    }

    /** Robolectric hands every RFCOMM connect this one socket, and its sink is the printer. */
    private BluetoothSocket printerSocket() throws IOException {
        // The UUID does not matter, since the same socket comes back whatever UUID is given.
        return adapter.getRemoteDevice(PRINTER).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private InputStream printer() throws IOException {
        return shadowOf(printerSocket()).getOutputStreamSink();
    }

    @Test
    public void printBluetoothWritesTextAsGbk() throws Exception {
        InputStream printer = printer();
        // "Total " is six ASCII bytes and 收据 is four GBK bytes, so exactly ten bytes must arrive.
        assertTrue(call("printBluetooth", "address", PRINTER, "text", "Total 收据").getResult().getBoolean("success"));
        assertArrayEquals("Total 收据".getBytes(GBK), printer.readAllBytes());
    }

    @Test
    public void printBluetoothPrefersBase64OverText() throws Exception {
        InputStream printer = printer();
        // ESC @ is the ESC/POS printer reset, followed by "OK" and a line feed; these five bytes
        // encode to eight Base64 characters.
        byte[] escPos = {0x1B, 0x40, 'O', 'K', 0x0A};
        // Flag 0 is Base64.DEFAULT, which appends a line break, so the plugin's decoding must
        // accept that break.
        call("printBluetooth", "address", PRINTER, "text", "x", "base64", Base64.encodeToString(escPos, 0));
        // Only the decoded bytes arrive, and "x" is dropped, which shows base64 wins when both are
        // given.
        assertArrayEquals(escPos, printer.readAllBytes());
    }

    @Test
    public void printBluetoothRejectsBadAddressFailedConnectAndBluetoothOff() throws Exception {
        // A whitespace-only address counts as no address and gets the exact missing-address
        // message.
        assertEquals("Alamat printer Bluetooth belum dipilih!", call("printBluetooth", "address", " ").getErrorMessage());
        // getRemoteDevice rejects an address that is not in MAC form, and the test expects this to
        // be reported as a print failure rather than as a missing address.
        assertTrue(call("printBluetooth", "address", "printer-1").getErrorMessage().startsWith("Gagal mencetak"));

        // Robolectric's socket fails connect with the given exception once it is closed.
        BluetoothSocket socket = printerSocket();
        shadowOf(socket).setConnectException(new IOException("read failed"));
        socket.close();
        // The message is a fixed prefix followed by the connect exception's own message.
        assertEquals("Gagal mencetak ke printer Bluetooth: read failed",
                call("printBluetooth", "address", PRINTER, "text", "x").getErrorMessage());

        // The printBluetooth message for Bluetooth off ends in "!", unlike the "." one from
        // getPairedDevices, so the two are checked separately.
        shadowOf(adapter).setEnabled(false);
        assertEquals("Bluetooth sedang nonaktif!", call("printBluetooth", "address", PRINTER).getErrorMessage());
    }

    /**
     * Registers an activity that accepts ACTION_VIEW in the DEFAULT category for the rawbt scheme,
     * so that such an intent resolves to a handler.
     */
    private void installRawBT() {
        ComponentName rawbt = new ComponentName("ru.a402d.rawbtprinter", "PrintActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("rawbt");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(rawbt);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(rawbt, filter);
    }

    @Test
    public void printViaRawBTSendsGbkTextAsBase64Uri() throws Exception {
        installRawBT();
        // 收据 is four GBK bytes, " No.1" is five and "\n" is one, so ten bytes become sixteen
        // Base64 characters with NO_WRAP.
        assertTrue(call("printViaRawBT", "text", "收据 No.1\n").getResult().getBoolean("success"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("rawbt:base64," + Base64.encodeToString("收据 No.1\n".getBytes(GBK), Base64.NO_WRAP),
                sent.getDataString());
    }

    @Test
    public void printViaRawBTRejectsMissingAppAndNothingToPrint() throws Exception {
        // Text is given here so that only the missing app can cause the error; after installing,
        // the call omits text so that only the empty input can.
        assertTrue(call("printViaRawBT", "text", "x").getErrorMessage().startsWith("Aplikasi RawBT Print Service belum"));
        installRawBT();
        assertEquals("Tidak ada data teks yang akan dicetak", call("printViaRawBT").getErrorMessage());
    }
}
