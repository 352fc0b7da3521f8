/*
 * Holds the results of one numeric flow analysis as a plain bean. Each anomaly kind is a boolean
 * flag that defaults to false, and a time window marks where a sequential trend ran. The analyzer
 * fills one instance per call through the setters, and callers read it back through the getters.
 */
package com.zoho.za.dae.correlation.anomaly.analyzer;

public class NumericFlowType {

    /**
     * analyze copies the analyzer's shared flag into this field after resetting it for the call.
     */
    private boolean normalFLOW = false;
    private boolean sequentialINCREASE = false;
    /**
     * peak means the last realtime value beats every earlier realtime value and the three latest
     * historical peaks, while lifetimePEAK compares it with all historical peaks.
     */
    private boolean peak = false;
    private boolean lifetimePEAK = false;
    private boolean sequentialDECREASE = false;
    /**
     * minimum and lifetimeMINIMUM mirror the peak pair: the last realtime value has to fall below
     * those same values.
     */
    private boolean minimum = false;
    private boolean lifetimeMINIMUM = false;
    /**
     * Set by the analyzer's sequential check on the instance that check builds. fromPeriod is the
     * first time key of the rising or falling run, and toPeriod is the last key in the data. Both
     * stay 0 when unset.
     */
    private long fromPeriod;
    private long toPeriod;

    
    public boolean isNormalFLOW() {
        return normalFLOW;
    }

    public void setNormalFLOW(boolean normalFLOW) {
        this.normalFLOW = normalFLOW;
    }

    public boolean isSequentialINCREASE() {
        return sequentialINCREASE;
    }

    public void setSequentialINCREASE(boolean sequentialINCREASE) {
        this.sequentialINCREASE = sequentialINCREASE;
    }

    public boolean isPeak() {
        return peak;
    }

    public void setPeak(boolean peak) {
        this.peak = peak;
    }

    public boolean isLifetimePEAK() {
        return lifetimePEAK;
    }

    public void setLifetimePEAK(boolean lifetimePEAK) {
        this.lifetimePEAK = lifetimePEAK;
    }

    public boolean isSequentialDECREASE() {
        return sequentialDECREASE;
    }

    public void setSequentialDECREASE(boolean sequentialDECREASE) {
        this.sequentialDECREASE = sequentialDECREASE;
    }

    public boolean isMinimum() {
        return minimum;
    }

    public void setMinimum(boolean minimum) {
        this.minimum = minimum;
    }

    public boolean isLifetimeMINIMUM() {
        return lifetimeMINIMUM;
    }

    public void setLifetimeMINIMUM(boolean lifetimeMINIMUM) {
        this.lifetimeMINIMUM = lifetimeMINIMUM;
    }

    
    public long getFromPeriod() {
        return fromPeriod;
    }

    public void setFromPeriod(long fromPeriod) {
        this.fromPeriod = fromPeriod;
    }

    public long getToPeriod() {
        return toPeriod;
    }

    public void setToPeriod(long toPeriod) {
        this.toPeriod = toPeriod;
    }
}
