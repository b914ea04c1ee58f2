/*
 * Describes the current Android device for the server and round-trips that description through
 * JSON. create gathers live values from the Context, the build and the account manager, while
 * DeviceInfoBuilder and fromJson rebuild a copy from stored or received data. toJson and fromJson
 * use the same keys, with the device key under "guid", so the output of one feeds the other.
 * equals and hashCode compare all twelve fields, so two descriptions match only when every value,
 * id and life cycle included, agrees.
 */
package com.ixnoria.context.api.model.internal;

import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ixnoria.context.core.AccountManager;
import com.ixnoria.context.core.MonitorFlags;
import com.ixnoria.context.core.SdkInfo;
import com.ixnoria.context.internal.DeviceUpdater;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo {
    /**
     * -1 when built by create or when no id was set on the builder.
     */
    private final long id;
    /**
     * Sent and read under the JSON key "guid".
     */
    private final String deviceKey;
    private final String make;
    private final String model;
    private final String osName;
    private final String osVersion;
    private final String appIdForOs;
    private final String sdkVersion;
    private final int sdkConfigVersion;
    private final String mcc;
    private final String mnc;
    private final String lifeCycle;
    
    /**
     * Reads every value afresh from the device on each call; the returned id is always -1.
     */
    public static DeviceInfo create(Context context, DeviceUpdater.LifeCycleEvent lifeCycle){
        return new DeviceInfo(context, lifeCycle);
    }
    
    // Device key is the IMEI followed by the Wi-Fi MAC address.
    public static String buildDeviceKey(Context context){
        // Joins the two identifiers with no separator. A null IMEI or MAC becomes the text "null"
        // through string concatenation, which is the form the constructor's check compares
        // against.
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo();
        String mac = wInfo.getMacAddress();
        return imei + mac;
    }

    private DeviceInfo(Context context,  DeviceUpdater.LifeCycleEvent lifeCycle) {
        this.id = -1;
        String key = buildDeviceKey(context);
        // With no IMEI and the Wi-Fi MAC hidden, every device builds this same key; the install's
        // persisted device id then tells devices apart.
        this.deviceKey = key.equals("null02:00:00:00:00:00") || key.equals("nullnull")
                ? AccountManager.getInstance().getTempDeviceId() : key;
        this.make = Build.MANUFACTURER;
        this.model = Build.MODEL;
        // Combines the fixed "Android:" prefix with MonitorFlags.lastProvider as it stands when
        // this runs.
        this.osName = "Android:" + MonitorFlags.lastProvider;
        // The API level as text, for example "23" on a device reporting level 23.
        this.osVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);
        this.appIdForOs = context.getPackageName();
        this.sdkVersion = SdkInfo.getVersion();
        // Always 1 for a description taken from the live device.
        this.sdkConfigVersion = 1;
        // mcc and mnc are the integer codes from the resource configuration written as text; an
        // undefined code shows as "0".
        Configuration config = context.getResources().getConfiguration();
        this.mcc = String.valueOf(config.mcc);
        this.mnc = String.valueOf(config.mnc);
        // The event's lowerName form is what appears under "sdk_lifecycle" in JSON.
        this.lifeCycle = lifeCycle.lowerName();
    }

    public long getId() {
        return id;
    }
    
    /**
     * Starts every string as empty, id as -1 and sdkConfigVersion as 1, so an unset field never
     * holds null unless a setter is passed null.
     */
    public static final class DeviceInfoBuilder {
        private long id = -1;
        private String guid = "";
        private String make = "";
        private String model = "";
        private String osName = "";
        private String osVersion = "";
        private String appIdForOs = "";
        private String sdkVersion = "";
        private int sdkConfigVersion = 1;
        private String mcc = "";
        private String mnc = "";
        private String lifeCycle = "";
        
        public DeviceInfoBuilder(){
            
        }

        public DeviceInfoBuilder setId(long id) {
            this.id = id;
            return this;
        }

        /**
         * The guid becomes the device key of the built instance.
         */
        public DeviceInfoBuilder setGuid(String guid) {
            this.guid = guid;
            return this;
        }

        public DeviceInfoBuilder setMake(String make) {
            this.make = make;
            return this;
        }

        public DeviceInfoBuilder setModel(String model) {
            this.model = model;
            return this;
        }

        public DeviceInfoBuilder setOsName(String osName) {
            this.osName = osName;
            return this;
        }

        public DeviceInfoBuilder setOsVersion(String osVersion) {
            this.osVersion = osVersion;
            return this;
        }

        public DeviceInfoBuilder setAppIdForOs(String appIdForOs) {
            this.appIdForOs = appIdForOs;
            return this;
        }

        public DeviceInfoBuilder setSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public DeviceInfoBuilder setSdkConfigVersion(int sdkConfigVersion) {
            this.sdkConfigVersion = sdkConfigVersion;
            return this;
        }

        public DeviceInfoBuilder setMcc(String mcc) {
            this.mcc = mcc;
            return this;
        }

        public DeviceInfoBuilder setMnc(String mnc) {
            this.mnc = mnc;
            return this;
        }

        public DeviceInfoBuilder setLifeCycle(String lifeCycle) {
            this.lifeCycle = lifeCycle;
            return this;
        }
        
        /**
         * Each call makes a new DeviceInfo from the builder's current values, so the builder can
         * be reused.
         */
        public DeviceInfo build(){
            return new DeviceInfo(this);
        }
    }

    /**
     * Copies without checks, so a null passed to a setter stays null; equals and hashCode handle
     * null fields.
     */
    private DeviceInfo(DeviceInfoBuilder builder) {
        this.id = builder.id;
        this.deviceKey = builder.guid;
        this.make = builder.make;
        this.model = builder.model;
        this.osName = builder.osName;
        this.osVersion = builder.osVersion;
        this.appIdForOs = builder.appIdForOs;
        this.sdkVersion = builder.sdkVersion;
        this.sdkConfigVersion = builder.sdkConfigVersion;
        this.mcc = builder.mcc;
        this.mnc = builder.mnc;
        this.lifeCycle = builder.lifeCycle;
    }

    /**
     * Builds the JSON form of this device; the device key is written as "guid"
     * and the life cycle as "sdk_lifecycle".
     */
    public JSONObject toJson() throws JSONException {
        // JSONObject.put removes a key whose value is null, so a null field leaves its key out,
        // and fromJson would then throw for any key but "sdk_lifecycle".
        JSONObject jObj = new JSONObject();
        jObj.put("id", this.id);
        jObj.put("guid", this.deviceKey);
        jObj.put("make", this.make);
        jObj.put("model", this.model);
        jObj.put("os_name", this.osName);
        jObj.put("os_version", this.osVersion);
        jObj.put("app_id_for_os", this.appIdForOs);
        jObj.put("sdk_version", this.sdkVersion);
        jObj.put("sdk_config_version", this.sdkConfigVersion);
        jObj.put("mcc", this.mcc);
        jObj.put("mnc", this.mnc);
        jObj.put("sdk_lifecycle", this.lifeCycle);
        return jObj;
    }

    /**
     * Parses a device from the JSON form written by {@link #toJson()};
     * "sdk_lifecycle" is optional.
     */
    public static DeviceInfo fromJson(JSONObject jObj) throws JSONException {
        // A null object gives null rather than throwing.
        if (jObj == null)
            return null;

        // Every key besides "sdk_lifecycle" is required; a missing one throws JSONException.
        long id = jObj.getLong("id");
        String guid = jObj.getString("guid");
        String make = jObj.getString("make");
        String model = jObj.getString("model");

        String osName = jObj.getString("os_name");

        String osVersion = jObj.getString("os_version");
        String appIdForOs = jObj.getString("app_id_for_os");
        String sdkVersion = jObj.getString("sdk_version");

        int sdkConfigVersion = jObj.getInt("sdk_config_version");
        
        String mcc = jObj.getString("mcc");
        String mnc = jObj.getString("mnc");
        // A missing life cycle becomes an empty string, the same as the builder's default.
        String lifeCycle = jObj.optString("sdk_lifecycle");

        return new DeviceInfoBuilder().setId(id).setGuid(guid).setMake(make)
                .setModel(model).setOsName(osName).setOsVersion(osVersion)
                .setAppIdForOs(appIdForOs).setSdkVersion(sdkVersion)
                .setSdkConfigVersion(sdkConfigVersion).setMcc(mcc).setMnc(mnc)
                .setLifeCycle(lifeCycle).build();
    }

    @Override
    public int hashCode() {
        // A 31-multiplier fold over the same fields equals compares, so equal instances always
        // share a hash; a null field contributes 0.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((appIdForOs == null) ? 0 : appIdForOs.hashCode());
        result = prime * result
                + ((deviceKey == null) ? 0 : deviceKey.hashCode());
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves; an id of -1 folds to
        // 0.
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result
                + ((lifeCycle == null) ? 0 : lifeCycle.hashCode());
        result = prime * result + ((make == null) ? 0 : make.hashCode());
        result = prime * result + ((mcc == null) ? 0 : mcc.hashCode());
        result = prime * result + ((mnc == null) ? 0 : mnc.hashCode());
        result = prime * result + ((model == null) ? 0 : model.hashCode());
        result = prime * result + ((osName == null) ? 0 : osName.hashCode());
        result = prime * result
                + ((osVersion == null) ? 0 : osVersion.hashCode());
        result = prime * result + sdkConfigVersion;
        result = prime * result
                + ((sdkVersion == null) ? 0 : sdkVersion.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // The same object is equal at once; null or an object of another class, a subclass
        // included, is never equal.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DeviceInfo other = (DeviceInfo) obj;
        // Each string field counts as equal when both are null or both hold equal text.
        if (appIdForOs == null) {
            if (other.appIdForOs != null)
                return false;
        } else if (!appIdForOs.equals(other.appIdForOs))
            return false;
        if (deviceKey == null) {
            if (other.deviceKey != null)
                return false;
        } else if (!deviceKey.equals(other.deviceKey))
            return false;
        // id and sdkConfigVersion compare by value.
        if (id != other.id)
            return false;
        if (lifeCycle == null) {
            if (other.lifeCycle != null)
                return false;
        } else if (!lifeCycle.equals(other.lifeCycle))
            return false;
        if (make == null) {
            if (other.make != null)
                return false;
        } else if (!make.equals(other.make))
            return false;
        if (mcc == null) {
            if (other.mcc != null)
                return false;
        } else if (!mcc.equals(other.mcc))
            return false;
        if (mnc == null) {
            if (other.mnc != null)
                return false;
        } else if (!mnc.equals(other.mnc))
            return false;
        if (model == null) {
            if (other.model != null)
                return false;
        } else if (!model.equals(other.model))
            return false;
        if (osName == null) {
            if (other.osName != null)
                return false;
        } else if (!osName.equals(other.osName))
            return false;
        if (osVersion == null) {
            if (other.osVersion != null)
                return false;
        } else if (!osVersion.equals(other.osVersion))
            return false;
        if (sdkConfigVersion != other.sdkConfigVersion)
            return false;
        if (sdkVersion == null) {
            if (other.sdkVersion != null)
                return false;
        } else if (!sdkVersion.equals(other.sdkVersion))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // The label reads "AcxDevice" and the device key is shown as guid, matching its JSON key.
        return "AcxDevice [id=" + id + ", guid=" + deviceKey + ", make=" + make
                + ", model=" + model + ", osName=" + osName + ", osVersion="
                + osVersion + ", appIdForOs=" + appIdForOs + ", sdkVersion="
                + sdkVersion + ", sdkConfigVersion=" + sdkConfigVersion
                + ", mcc=" + mcc + ", mnc=" + mnc + ", lifeCycle="
                + lifeCycle + "]";
    }
}
