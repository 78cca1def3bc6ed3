/*
 * Exposes an Android plugin, callable from the web layer, that reports device identity, lists
 * bonded Bluetooth devices and sends receipt bytes to a printer. Every method reads its arguments
 * from the PluginCall and finishes by resolving or rejecting that same call. Listing devices may
 * first trigger the "bluetooth" permission request, and its callback re-enters the listing once
 * access is granted. Printing takes either ready-made bytes as base64 or text encoded as GBK. It
 * delivers them directly over an RFCOMM socket, or hands them to an external app through a VIEW
 * intent.
 */
package com.sybera.pos;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.UUID;

/**
 * Groups the connect and scan permissions under one alias, so
 * requestPermissionForAlias("bluetooth", ...) asks for both together.
 */
@CapacitorPlugin(
    name = "PosPrinter",
    permissions = {
        @Permission(
            alias = "bluetooth",
            strings = {
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            }
        )
    }
)
public class PosPrinterPlugin extends Plugin {

    @PluginMethod
    public void getDeviceInfo(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("isAndroid", true);
        ret.put("manufacturer", Build.MANUFACTURER);
        ret.put("model", Build.MODEL);
        ret.put("brand", Build.BRAND);

        // Brand and manufacturer are joined and lowercased so the substring checks match
        // regardless of letter case or which of the two fields carries the vendor name.
        String brandAndManufacturer = (Build.BRAND + " " + Build.MANUFACTURER).toLowerCase();
        boolean isSunmi = brandAndManufacturer.contains("sunmi");
        boolean isImin = brandAndManufacturer.contains("imin");

        ret.put("isSunmi", isSunmi);
        ret.put("isImin", isImin);
        // True when either vendor check matched; both individual flags are also returned so the
        // caller can tell them apart.
        ret.put("isBuiltinPos", isSunmi || isImin);

        call.resolve(ret);
    }

    @PluginMethod
    public void getPairedDevices(PluginCall call) {
        try {
            // The runtime connect permission is only checked from VERSION_CODES.S on; on older
            // releases the code goes straight to the adapter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    // Returning here leaves the call pending; the framework later invokes
                    // bluetoothPermCallback with the same call, which retries this method.
                    requestPermissionForAlias("bluetooth", call, "bluetoothPermCallback");
                    return;
                }
            }

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                call.reject("Perangkat ini tidak memiliki adapter Bluetooth.");
                return;
            }

            if (!bluetoothAdapter.isEnabled()) {
                call.reject("Bluetooth sedang nonaktif. Harap aktifkan Bluetooth di Pengaturan Android.");
                return;
            }

            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            JSArray devicesArr = new JSArray();

            if (pairedDevices != null) {
                for (BluetoothDevice device : pairedDevices) {
                    JSObject devObj = new JSObject();
                    // Fallback label used when the name is null or reading it throws
                    // SecurityException, so every bonded device still appears with its address.
                    String name = "Perangkat Bluetooth";
                    try {
                        if (device.getName() != null) {
                            name = device.getName();
                        }
                    } catch (SecurityException e) {
                    }
                    devObj.put("name", name);
                    devObj.put("address", device.getAddress());
                    devicesArr.put(devObj);
                }
            }

            JSObject ret = new JSObject();
            ret.put("devices", devicesArr);
            call.resolve(ret);
        } catch (SecurityException se) {
            call.reject("Izin akses Bluetooth ditolak oleh Android: " + se.getMessage());
        } catch (Exception e) {
            call.reject("Gagal mengambil daftar printer Bluetooth: " + e.getMessage());
        }
    }

    @PermissionCallback
    private void bluetoothPermCallback(PluginCall call) {
        // Retries the listing only when the connect permission is now granted; on re-entry the
        // permission check passes and control goes straight to the adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            getPairedDevices(call);
        } else {
            call.reject("Izin akses Bluetooth belum diberikan. Silakan izinkan di Pengaturan Aplikasi.");
        }
    }

    // Service UUID passed to createRfcommSocketToServiceRecord to open the RFCOMM channel on the
    // printer.
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @PluginMethod
    public void printBluetooth(PluginCall call) {
        String address = call.getString("address");
        String text = call.getString("text");
        String base64Data = call.getString("base64");

        // Checked on the calling thread so a missing or blank address is rejected before any
        // thread is started.
        if (address == null || address.trim().isEmpty()) {
            call.reject("Alamat printer Bluetooth belum dipilih!");
            return;
        }

        // Connecting and writing block, so the work runs on a new thread and resolves or rejects
        // the call from there.
        new Thread(() -> {
            BluetoothSocket socket = null;
            OutputStream outputStream = null;
            try {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                    call.reject("Bluetooth sedang nonaktif!");
                    return;
                }

                // A malformed address makes getRemoteDevice throw, which is reported through the
                // catch at the end.
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                if (device == null) {
                    call.reject("Printer dengan alamat " + address + " tidak ditemukan!");
                    return;
                }

                try {
                    // A running discovery scan slows RFCOMM connections, so it is cancelled first;
                    // a SecurityException here is ignored and the connect still goes ahead.
                    if (bluetoothAdapter.isDiscovering()) {
                        bluetoothAdapter.cancelDiscovery();
                    }
                } catch (SecurityException se) {
                }

                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                outputStream = socket.getOutputStream();

                byte[] writeBuffer;
                // Base64 takes priority over text when both are given. For example, text "Hi" with
                // no base64 sends two bytes, because ASCII characters take one byte each in GBK.
                if (base64Data != null && !base64Data.isEmpty()) {
                    writeBuffer = Base64.decode(base64Data, Base64.DEFAULT);
                } else if (text != null) {
                    // Teks dikodekan dengan GBK
                    writeBuffer = text.getBytes(Charset.forName("GBK"));
                } else {
                    // With neither field, the socket is still opened and closed with nothing
                    // written, and the call resolves as a success.
                    writeBuffer = new byte[0];
                }

                outputStream.write(writeBuffer);
                outputStream.flush();
                
                // Jeda singkat sebelum koneksi ditutup
                Thread.sleep(150);

                outputStream.close();
                socket.close();

                JSObject res = new JSObject();
                res.put("success", true);
                res.put("message", "Struk berhasil dicetak langsung ke printer Bluetooth");
                call.resolve(res);
            } catch (Exception e) {
                // Each close has its own try, so a failure closing the stream still lets the
                // socket close and the original error is the one reported.
                try {
                    if (outputStream != null) outputStream.close();
                } catch (Exception ignored) {}
                try {
                    if (socket != null) socket.close();
                } catch (Exception ignored) {}
                call.reject("Gagal mencetak ke printer Bluetooth: " + e.getMessage());
            }
        }).start();
    }

    @PluginMethod
    public void printViaRawBT(PluginCall call) {
        String base64Data = call.getString("base64");
        String text = call.getString("text");

        try {
            // Base64 again takes priority. Text is converted to GBK and then to base64 with
            // NO_WRAP, so no line breaks end up inside the URI; an empty text string passes the
            // null check and yields an empty payload.
            if (base64Data == null || base64Data.isEmpty()) {
                if (text != null) {
                    byte[] gbkBytes = text.getBytes(Charset.forName("GBK"));
                    base64Data = Base64.encodeToString(gbkBytes, Base64.NO_WRAP);
                } else {
                    call.reject("Tidak ada data teks yang akan dicetak");
                    return;
                }
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The whole payload travels inside the URI itself, after the "base64," marker.
            intent.setData(Uri.parse("rawbt:base64," + base64Data));
            // NEW_TASK is needed because the activity is started from the plugin's context, which
            // may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Verifikasi apakah ada aplikasi yang menangani skema rawbt
            PackageManager manager = getContext().getPackageManager();
            // resolveActivity returns null when no installed app handles the scheme, so in that
            // case startActivity is never reached and the call is rejected instead.
            if (intent.resolveActivity(manager) != null) {
                getContext().startActivity(intent);
                // Success only means the intent was handed off; whether the receipt actually
                // printed is not reported back.
                JSObject ret = new JSObject();
                ret.put("success", true);
                ret.put("message", "Perintah cetak diteruskan ke RawBT");
                call.resolve(ret);
            } else {
                call.reject("Aplikasi RawBT Print Service belum terpasang di HP/Tablet Android. Silakan instal RawBT dari Google Play Store.");
            }
        } catch (Exception e) {
            call.reject("Gagal memanggil RawBT: " + e.getMessage());
        }
    }
}
