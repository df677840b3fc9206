/*
 * Request envelope with three parts, a string id, an LCSystem block and an LCParam block, each set
 * on its own; nothing here forces all three to be present before use.
 */
package com.welnonor.secom.entity.lc;

public class LCRequestBody {
    private String id;
    private LCSystem system;
    private LCParam params;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LCSystem getSystem() {
        return system;
    }

    public void setSystem(LCSystem system) {
        this.system = system;
    }

    public LCParam getParams() {
        return params;
    }

    public void setParams(LCParam params) {
        this.params = params;
    }
}
