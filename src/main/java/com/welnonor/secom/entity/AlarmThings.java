/*
 * Holds a single Things result for an alarm behind a plain getter and setter.
 */
package com.welnonor.secom.entity;

import com.welnonor.secom.frame.service.entity.things.Things;

/**
 * 功能描述 : 报警
 */

public class AlarmThings {

    private Things result;

    public Things getResult() {
        return result;
    }

    public void setResult(Things result) {
        this.result = result;
    }
}
