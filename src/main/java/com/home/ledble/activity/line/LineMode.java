/*
 * A serializable holder of ten strings. MyDataBaseLINE fills it from a table row, and
 * MainActivity_LINE receives it as the "LineMode" intent extra.
 */
package com.home.ledble.activity.line;

import java.io.Serializable;

/** One lamp of the list: its title, flag bit, whether it was seen, its type code and the app's MAC bytes. */
public class LineMode implements Serializable {

    /**
     * Every field starts as null and stays null until its setter runs. The order here matches
     * MyDataBaseLINE's columns, with title first and mac6 last. There is no serialVersionUID, so
     * Java derives one from the class shape, and changing these fields breaks reading copies
     * serialized before the change.
     */
    private String title, flagBit, powerOn, appStr, mac1, mac2, mac3, mac4, mac5, mac6;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFlagBit() {
        return flagBit;
    }

    public void setFlagBit(String flagBit) {
        this.flagBit = flagBit;
    }

    public String getPowerOn() {
        return powerOn;
    }

    public void setPowerOn(String powerOn) {
        this.powerOn = powerOn;
    }

    public String getAppStr() {
        return appStr;
    }

    public void setAppStr(String appStr) {
        this.appStr = appStr;
    }

    public String getMac1() {
        return mac1;
    }

    public void setMac1(String mac1) {
        this.mac1 = mac1;
    }

    public String getMac2() {
        return mac2;
    }

    public void setMac2(String mac2) {
        this.mac2 = mac2;
    }

    public String getMac3() {
        return mac3;
    }

    public void setMac3(String mac3) {
        this.mac3 = mac3;
    }

    public String getMac4() {
        return mac4;
    }

    public void setMac4(String mac4) {
        this.mac4 = mac4;
    }

    public String getMac5() {
        return mac5;
    }

    public void setMac5(String mac5) {
        this.mac5 = mac5;
    }

    public String getMac6() {
        return mac6;
    }

    public void setMac6(String mac6) {
        this.mac6 = mac6;
    }
}
