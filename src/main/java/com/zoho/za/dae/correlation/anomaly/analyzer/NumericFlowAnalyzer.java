package com.zoho.za.dae.correlation.anomaly.analyzer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NumericFlowAnalyzer {

    /**
     * Shared by every call; analyze is synchronized and resets it to true, and any check that
     * flags an anomaly sets it to false for that call.
     */
    private static boolean normalFlow = true;

    public static synchronized NumericFlowType analyze(LinkedHashMap<Long, Long> historicalDataAvg, LinkedHashMap<Long, Long> historicalDataPeek, LinkedHashMap<Long, Long> historicalDataPeekDuration, LinkedHashMap<Long, Long> realtimeData) {
        
        normalFlow = true;
        NumericFlowType flowType = new NumericFlowType();

        // This is the mean of all realtime values; e.g. values 10, 20, 30 give 20, and that mean
        // is the base for the sequential check.
        long allAvg = getLastNAvg(realtimeData.size(), realtimeData);
        // sequentialCheck runs twice with the same input; both runs give the same flags, and the
        // period range it computes is dropped here.
        flowType.setSequentialINCREASE(sequentialCheck(allAvg, realtimeData).isSequentialINCREASE());
        flowType.setSequentialDECREASE(sequentialCheck(allAvg, realtimeData).isSequentialDECREASE());
        flowType.setLifetimePEAK(isLifeTimePeak(historicalDataPeek, realtimeData));
        flowType.setPeak(isPeak(historicalDataPeek, realtimeData));
        // Both minimum checks receive the peak series; historicalDataAvg and
        // historicalDataPeekDuration are never read.
        flowType.setLifetimeMINIMUM(isLifeTimeMinimum(historicalDataPeek, realtimeData));
        flowType.setMinimum(isMinimum(historicalDataPeek, realtimeData));

        flowType.setNormalFLOW(normalFlow);
        return flowType;
    }

    private static boolean isMinimum(LinkedHashMap<Long, Long> historicalDataPeek, LinkedHashMap<Long, Long> realtimeData) {
        boolean result = false;
        // getLastNValue takes the final n entries of the map in insertion order, and
        // getLastNAvg(1) is the last value; it is compared with the realtime values before it.
        if(getLowestMinimum(realtimeData.size() - 1, getAllButLast(realtimeData)) > getLastNAvg(1, realtimeData) && getLowestMinimum(3, historicalDataPeek) > getLastNAvg(1, realtimeData)){
            result = true;
            normalFlow = false;
        }
        return result;
    }

    private static boolean isLifeTimeMinimum(LinkedHashMap<Long, Long> historicalDataPeek, LinkedHashMap<Long, Long> realtimeData) {
        boolean result = false;
        // getLowestMinimum falls back to 0 for an empty history, so then this is true only if the
        // last realtime value is negative.
        if(getLowestMinimum(historicalDataPeek.size(), historicalDataPeek) > getLastNAvg(1, realtimeData)){
            result = true;
            normalFlow = false;
        }
        return result;
    }

    private static boolean isPeak(LinkedHashMap<Long, Long> historicalDataPeek, LinkedHashMap<Long, Long> realtimeData) {
        boolean result = false;
        // The realtime peak looks at all entries but the last one; with n of 0 it falls back
        // to 0.
        if(getHighestPeek(realtimeData.size() - 1, getAllButLast(realtimeData)) < getLastNAvg(1, realtimeData) && getHighestPeek(3, historicalDataPeek) < getLastNAvg(1, realtimeData)){
            result = true;
            normalFlow = false;
        }
        return result;
    }

    private static boolean isLifeTimePeak(LinkedHashMap<Long, Long> historicalDataPeek, LinkedHashMap<Long, Long> realtimeData) {
        boolean result = false;
        // getHighestPeek starts from 0, so an empty history makes any positive last realtime
        // value a lifetime peak.
        if(getHighestPeek(historicalDataPeek.size(), historicalDataPeek) < getLastNAvg(1, realtimeData)){
            result = true;
            normalFlow = false;
        }
        return result;
    }

    /**
     * A value of 0 as the previous entry is treated as "no previous" and skips that comparison; a
     * key of 0 cannot mark a start, because 0 means unset.
     */
    private static NumericFlowType sequentialCheck(long base, LinkedHashMap<Long, Long> data){
        final int SEQUENTIALINCREASE = 1, SEQUENTIALDECREASE = -1;
        int flag = 0;
        long prevValue = 0, peekStart = 0, minimumStart = 0, time = 0;
        NumericFlowType type = new NumericFlowType();
        for(Map.Entry<Long, Long> set: data.entrySet()){
            long value = set.getValue();
            time = set.getKey();

            // Only the latest qualifying step sets flag, so the direction reported is the one seen
            // last, not the one seen most.
            if( value > base &&  prevValue != 0 && value > prevValue){
                if(peekStart == 0){
                    peekStart = time;
                }
                flag = SEQUENTIALINCREASE;
            } else if( value < base && prevValue != 0 && value < prevValue){
                if(minimumStart == 0){
                    minimumStart = time;
                }
                flag = SEQUENTIALDECREASE;
            }
            prevValue = value;
        }
        // Needs the last value more than 20% above base, e.g. base 100 needs above 120; integer
        // division truncates, so base 4 needs above 4. base * 20 can overflow for very large
        // bases.
        if(flag == SEQUENTIALINCREASE && prevValue > (base + (base * 20) / 100)){
            type.setSequentialINCREASE(true);
            type.setFromPeriod(peekStart);
            // time is the key of the final entry, whether or not that entry was part of the run.
            type.setToPeriod(time);
            normalFlow = false;
        } else if (flag == SEQUENTIALDECREASE && prevValue < (base - (base * 20) / 100)){
            type.setSequentialDECREASE(true);
            type.setFromPeriod(minimumStart);
            type.setToPeriod(time);
            normalFlow = false;
        }
        return type;
    }

    private static long getLowestMinimum(int n, LinkedHashMap<Long, Long> data){
        List<Long> values = getLastNValue(n, data);
        long minimum = values.isEmpty() ? 0 : values.get(0);
        for(long value: values){
            if(value < minimum)
                minimum = value;
        }
        return minimum;
    }

    private static long getHighestPeek(int n, LinkedHashMap<Long, Long> data){
        long peek = 0;
        for(long value: getLastNValue(n, data)){
            if(value > peek)
                peek = value;
        }
        return peek;
    }

    private static long getLastNAvg(int n, LinkedHashMap<Long, Long> data){
        List<Long> values = getLastNValue(n, data);
        long avg = 0;
        for(long value: values){
            avg += value;
        }
        return values.isEmpty() ? 0 : avg / values.size();
    }


    private static List<Long> getLastNValue(int n, LinkedHashMap<Long, Long> data){
        List<Long> result = new ArrayList<>();
        int i = 0;
        for(Map.Entry<Long, Long> set: data.entrySet()){
            if(i >= data.size() - n)
                result.add(set.getValue());
            i++;
        }
        return result;
    }

    private static LinkedHashMap<Long, Long> getAllButLast(LinkedHashMap<Long, Long> data){
        LinkedHashMap<Long, Long> result = new LinkedHashMap<>();
        int i = 0;
        for(Map.Entry<Long, Long> set: data.entrySet()){
            if(++i < data.size())
                result.put(set.getKey(), set.getValue());
        }
        return result;
    }
}
