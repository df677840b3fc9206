/*
 * Pairs an output string with an int stat; the empty constructor leaves output null and stat 0,
 * and the other constructor sets both as given.
 */
package com.welnonor.secom.frame.service.entity.output;

public class Output {
    private String output;
    private int stat;

    public Output() {
    }

    public Output(String output, int stat) {
        this.output = output;
        this.stat = stat;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public int getStat() {
        return stat;
    }

    public void setStat(int stat) {
        this.stat = stat;
    }
}
