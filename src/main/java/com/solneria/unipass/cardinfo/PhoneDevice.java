package com.solneria.unipass.cardinfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A phone linked to the account for push messages: its OneSignal player id, its name and whether
 * it gets messages.
 */
public class PhoneDevice {
    private final String playerId;
    private final String name;
    private boolean enabled;

    public PhoneDevice(JSONObject json) throws JSONException {
        playerId = json.getString("playerid");
        name = json.getString("name");
        enabled = json.getInt("enabled") == 1;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
