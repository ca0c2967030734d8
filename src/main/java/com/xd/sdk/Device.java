/*
 * Supplies a persistent device identifier through a lazily created singleton built from
 * XDPlatform._context. On construction the id is looked up in order: the in-memory field, the
 * private "xdsdk" SharedPreferences entry, then a device_id file under the external-storage
 * directory DIR. If none of these yields a value, a fresh random UUID is used. The chosen value is
 * then written back to both the preferences and the file. Keeping two stores lets the id survive
 * when either one is cleared, because the other restores it on the next launch.
 */
package com.xd.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.xd.xdsdk.XDPlatform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

public class Device {
    private static volatile Device instance;

    public static Device instance() {
        if (instance == null) {
            synchronized (Device.class) {
                if (instance == null) {
                    instance = new Device(XDPlatform._context);
                }
            }
        }
        return instance;
    }

    private SharedPreferences preferences;

    private static final String DIR = Environment.getExternalStorageDirectory() + File.separator + ".xindong";
    private static final String KEY = "device_id";

    private String id;

    private Device(Context context) {
        preferences = context.getSharedPreferences("xdsdk", Context.MODE_PRIVATE);

        // The directory must exist for writeToFile's FileWriter to create the file; the boolean
        // result is ignored, so an existing directory is fine.
        new File(DIR).mkdirs();

        // Resolve-then-persist runs once, so after construction id is non-null and getId returns
        // it straight away. getId never yields null, because its last step always makes a UUID.
        this.setId(this.getId());
    }

    public String getId() {
        String deviceId = id;
        if (deviceId == null) {
            deviceId = preferences.getString(KEY, null);
        }
        // readFromFile gives null when the file is absent or empty, which falls through to a new
        // UUID.
        if (deviceId == null) {
            deviceId = readFromFile(DIR + File.separator + KEY);
        }
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
        }
        return deviceId;
    }

    private void setId(String deviceId) {
        id = deviceId;
        if (deviceId != null) {
            preferences.edit().putString(KEY, deviceId).apply();
            writeToFile(DIR + File.separator + KEY, deviceId);
        }
    }

    private static String readFromFile(String path) {
        BufferedReader reader = null;
        String deviceId = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            deviceId = reader.readLine();
        } catch (FileNotFoundException ignored) {
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return deviceId;
    }

    /**
     * Overwrites any existing content; failures are printed, not thrown, so the preferences copy
     * still stands.
     */
    private static void writeToFile(String path, String deviceId) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(path);
            writer.write(deviceId);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
