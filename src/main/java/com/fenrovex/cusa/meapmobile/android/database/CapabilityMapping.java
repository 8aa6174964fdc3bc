package com.fenrovex.cusa.meapmobile.android.database;

/**
 * Entity mapped to table "CAPABILITY_MAPPING". Links one CanonDevice to one Capability by their
 * ids; it is read only through raw SQL joins, so no relations are resolved here.
 */
public class CapabilityMapping {

    private Long id;
    private long deviceId;
    private long capabilityId;


    public CapabilityMapping() {
    }

    public CapabilityMapping(Long id, long deviceId, long capabilityId) {
        this.id = id;
        this.deviceId = deviceId;
        this.capabilityId = capabilityId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public long getCapabilityId() {
        return capabilityId;
    }

    public void setCapabilityId(long capabilityId) {
        this.capabilityId = capabilityId;
    }

}
