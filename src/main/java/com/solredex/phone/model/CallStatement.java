/*
 * Holds one call record: type, start time, the other party's name and number, duration text, cost
 * and whether the call was on-net. Getters return the stored values, except that cost falls back
 * to zero and can be formatted to two decimals.
 */
package com.solredex.phone.model;

import java.math.BigDecimal;

/**
 * 通话单
 */
public class CallStatement{
    private String callType;    //呼叫类型
    private long startedTime;   //开始呼叫的时间
    private String name;        //对方的名字
    private String callPartyNumber;    //呼叫对象
    private String duration;    //通话时长
    private BigDecimal cost;           //价格
    private boolean onNet;       //On-net或者Off-net

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public long getStartTime() {
        return startedTime;
    }

    public void setStartTime(long startedTime) {
        this.startedTime = startedTime;
    }

    /**
     * Returns the other party's number, stored in callPartyNumber; the name is kept separately.
     */
    public String getCallParty() {
        return callPartyNumber;
    }

    public void setCallParty(String callParty) {
        this.callPartyNumber = callParty;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public BigDecimal getCost() {
        // A null cost is replaced by zero and stored, so getCostStr then gives "0.00".
        if (cost == null) {
            cost = new BigDecimal(0);
        }
        return cost;
    }

    public void setCost(BigDecimal cost) {
        this.cost = cost;
    }

    public boolean isOnNet() {
        return onNet;
    }

    public void setOnNet(boolean onNet) {
        this.onNet = onNet;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCostStr(){
        return getCost().setScale(2, BigDecimal.ROUND_HALF_DOWN).toString();
    }
}
