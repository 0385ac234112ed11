/*
 * Data holder for the callee: the number to dial, the number to show, the calling code, a callee
 * type and a name.
 */
package com.solredex.phone.model.call;

/**
 * Reply of pre_start_call: who the callee is.
 */
public class Callee {
    private String number; // the number to dial
    /**
     * Kept apart from number, so what is dialed and what is shown can differ.
     */
    private String displayNumber;
    private String ncc; // calling code
    private int calleeType; // as CallInfo.calleeType
    /**
     * May be null; the holder applies no fallback.
     */
    private String name;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public String getNcc() {
        return ncc;
    }

    public void setNcc(String ncc) {
        this.ncc = ncc;
    }

    public int getCalleeType() {
        return calleeType;
    }

    public void setCalleeType(int calleeType) {
        this.calleeType = calleeType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
