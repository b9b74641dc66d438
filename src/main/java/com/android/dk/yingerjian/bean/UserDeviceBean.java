/*
 * Carries one device record: id, name, alias, type, account id, instruction text and a binding
 * flag. These are private fields behind accessors; every field has a setter, and all but binding
 * also have a getter.
 */
package com.android.dk.yingerjian.bean;

/**
 * 用户绑定的设备
 */
public class UserDeviceBean {
    private String deviceId;
    private String deviceName;
    private String deviceAlias;
    private String type;
    private String accountId;
    private String instruction;
    private boolean binding;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceAlias() {
        return deviceAlias;
    }

    public void setDeviceAlias(String deviceAlias) {
        this.deviceAlias = deviceAlias;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    /**
     * binding has no getter here, so nothing in this class reads the flag back.
     */
    public void setBinding(boolean binding) {
        this.binding = binding;
    }
}
