/*
 * Holds a session record: a server id, the user's ixnoria uid, a token and the DeviceInfo it
 * belongs to. Instances are immutable and come from UserSessionBuilder or from fromJson, which
 * parses the nested "device" object through DeviceInfo.fromJson. equals and hashCode cover all
 * four fields and leave the device comparison to DeviceInfo.
 */
package com.ixnoria.context.api.model.internal;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserSession {
    private final long id;
    private final String ixnoriaUid;
    private final String token;
    private final DeviceInfo device;
    
    /**
     * Nothing is defaulted: an unset id stays 0, and unset strings and device stay null.
     */
    public static class UserSessionBuilder{
        private long id;
        private String ixnoriaUid;
        private String token;
        private DeviceInfo device;
        
        public UserSessionBuilder(){
            
        }
        
        public UserSessionBuilder setId(long id) {
            this.id = id;
            return this;
        }

        public UserSessionBuilder setIxnoriaUid(String ixnoriaUid) {
            this.ixnoriaUid = ixnoriaUid;
            return this;
        }

        public UserSessionBuilder setToken(String token) {
            this.token = token;
            return this;
        }

        public UserSessionBuilder setDevice(DeviceInfo device) {
            this.device = device;
            return this;
        }
        
        public UserSession build(){
            return new UserSession(this);
        }
        
    }

    /**
     * Copies the builder's values as they are at build time; later builder calls do not affect a
     * session already built.
     */
    private UserSession(UserSessionBuilder builder) {
        this.id = builder.id;
        this.ixnoriaUid = builder.ixnoriaUid;
        this.token = builder.token;
        this.device = builder.device;
    }

    public long getId() {
        return id;
    }

    public String getIxnoriaUid() {
        return ixnoriaUid;
    }

    public String getToken() {
        return token;
    }

    public DeviceInfo getDevice() {
        return device;
    }

    /**
     * "id", "ixnoria_uid", "token" and "device" are all required, and a missing one throws
     * JSONException. Only a null object itself gives null.
     */
    public static UserSession fromJson(JSONObject jObj) throws JSONException {
        if (jObj == null)
            return null;

        long id = jObj.getLong("id");
        String ixnoriaUid = jObj.getString("ixnoria_uid");
        String token = jObj.getString("token");
        // getJSONObject throws if "device" is missing or not an object, so DeviceInfo.fromJson
        // never receives null here and a parsed session always has a device.
        JSONObject deviceJObj = jObj.getJSONObject("device");
        DeviceInfo device = DeviceInfo.fromJson(deviceJObj);

        return new UserSessionBuilder().setId(id).setIxnoriaUid(ixnoriaUid)
                .setToken(token).setDevice(device).build();
    }

    @Override
    public int hashCode() {
        // Combines the same four fields equals checks, with 0 for a null field, so equal sessions
        // hash alike; the device's share comes from DeviceInfo.hashCode.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((ixnoriaUid == null) ? 0 : ixnoriaUid.hashCode());
        result = prime * result + ((device == null) ? 0 : device.hashCode());
        // The 64-bit id is folded by XOR of its two halves; an id of 0 contributes 0.
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + ((token == null) ? 0 : token.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An object of any other class, a subclass included, is never equal.
        if (getClass() != obj.getClass())
            return false;
        UserSession other = (UserSession) obj;
        if (ixnoriaUid == null) {
            if (other.ixnoriaUid != null)
                return false;
        } else if (!ixnoriaUid.equals(other.ixnoriaUid))
            return false;
        // Devices are compared with DeviceInfo.equals, so every device field, including its id and
        // life cycle, must match too.
        if (device == null) {
            if (other.device != null)
                return false;
        } else if (!device.equals(other.device))
            return false;
        if (id != other.id)
            return false;
        // The token takes part, so two sessions that differ only in token are not equal.
        if (token == null) {
            if (other.token != null)
                return false;
        } else if (!token.equals(other.token))
            return false;
        return true;
    }
}
