/*
 * Provides the exponential-moving-average variant of UEBAModelObject. The constructor fixes the
 * algorithm to EMA, and train, update and bulkAnalyze pass the field list, time field, encoding
 * scheme and priority straight to AnomalyAnalyser. analyze builds a Model for one event and reads
 * the per-period EMA anomalies from the returned Score. It returns the highest-scoring period
 * entry, or null when there is none. getScore applies the same selection to one element of a
 * bulkAnalyze result, and nonMLAnalyze always returns 0.
 */
package com.zoho.za.ueba.server.analytics.ml;

import com.zlabs.ml.anomalydetection.ema.EMAParameters;
import com.zoho.za.ano.ml.executor.AnomalyAnalyser;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Score;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.List;

public class EMAObject extends UEBAModelObject {

    public EMAObject() {
        this.setMLAlgorithm(Model.MLAlgorithm.EMA);
    }

    @Override
    public String train(List<Event> events) throws Exception {
        // The final null argument is the same one update passes, and the string the analyser
        // returns is handed back unchanged.
        return AnomalyAnalyser.train(events, this.getFieldList(), this.getTimeField(), this.getMLAlgorithm(), this.getEncodingScheme(), this.getPriority(), null);
    }

    @Override
    public void update(List<Event> events, String modelID) throws Exception {
        AnomalyAnalyser.update(modelID, events, this.getFieldList(), this.getTimeField(), this.getMLAlgorithm(), this.getEncodingScheme(), this.getPriority(), null);
    }

    @Override
    public Score analyze(Event event, String modelID) throws Exception {
        // The Model carries everything the single-event analysis needs: algorithm, analytics id,
        // event, model id, priority, encoding scheme and fields.
        Model model = new Model();
        model.setAlgorithm(this.getMLAlgorithm());
        model.setAnalyticsID(this.getAnalyticsID());
        model.setEvent(event);
        model.setModelId(modelID);
        model.setPriority(this.getPriority());
        model.setScheme(this.getEncodingScheme());
        List<String> fieldList = this.getFieldList();
        fieldList.forEach(model::addField);
        Score scoreObj = AnomalyAnalyser.analyze(model, this.getTimeField());
        if (scoreObj != null) {
            List<Score> anoms = scoreObj.getEmaAnomaly();
            // Returns null both when the analyser returns no Score and when that Score has no EMA
            // anomalies.
            if (anoms == null || anoms.isEmpty()) {
                return null;
            }
            // The three log lines assume entries 0, 1 and 2 are the INTERVAL, DAILY and MONTHLY
            // periods, and each logs whether its entry has that period. With fewer than three
            // entries, the get call throws and the catch logs a note. The method then still picks
            // the top score.
            try {
                LogWriter.GENERAL.info("EMA Analyze returning 0 -> " + (anoms.get(0).getPeriod() == EMAParameters.Period.INTERVAL) + " " + anoms.get(0).getScore() + " " + anoms.get(0).getActualValue() + " " + anoms.get(0).getExpectedValue());
                LogWriter.GENERAL.info("EMA Analyze returning 1 -> " + (anoms.get(1).getPeriod() == EMAParameters.Period.DAILY) + " " + anoms.get(1).getScore() + " " + anoms.get(1).getActualValue() + " " + anoms.get(1).getExpectedValue());
                LogWriter.GENERAL.info("EMA Analyze returning 2 -> " + (anoms.get(2).getPeriod() == EMAParameters.Period.MONTHLY) + " " + anoms.get(2).getScore() + " " + anoms.get(2).getActualValue() + " " + anoms.get(2).getExpectedValue());
            } catch (Exception e) {
                LogWriter.GENERAL.info(" Event was not a Montly/Daily anomaly ");
            }
            // Highest score first
            anoms.sort((o1, o2) -> Double.valueOf(o2.getScore()).compareTo(o1.getScore()));
            // The sort above reorders the list held inside the returned Score; with scores 0.2,
            // 0.9 and 0.5, the 0.9 entry is returned.
            return anoms.get(0);
        }
        return null;
    }

    @Override
    public List<Score> bulkAnalyze(List<Event> events,String modelId, Integer subCategoryID, Integer splitInterval) throws Exception {
        List<String> fieldList = this.getFieldList();
        // Unlike analyze, this returns the raw Scores; callers pick each event's top period
        // through getScore.
        return AnomalyAnalyser.bulkAnalyze(events, modelId, fieldList, this.getTimeField(), this.getMLAlgorithm(), this.getEncodingScheme(), this.getPriority());
    }

    /**
     * Picks the highest-scoring period for the i-th bulk result. It returns null when that result
     * has no or an empty EMA list.
     */
    @Override
    public Score getScore(List<Score> scores, int i) {
        Score score = scores.get(i);
        List<Score> anoms = score.getEmaAnomaly();
        if (anoms != null && !anoms.isEmpty()) {
        try {
            for (Score emascore : anoms) {
                // Logs every period's actual, expected and score values; an exception while
                // logging is caught so selection still runs.
                LogWriter.GENERAL.info("EMA Analyze returning -> Actual=" + emascore.getActualValue() + ", Expected=" + emascore.getExpectedValue() + ", Score=" + emascore.getScore() + ", Period=" + emascore.getPeriod());
            }
            } catch (Exception e) {
                LogWriter.GENERAL.info("Event was not a Montly/Daily anomaly ");
            }
            // Sorts in place, highest score first, inside the stored bulk result; with scores 0.4
            // and 0.7 the 0.7 entry is returned.
            anoms.sort((o1, o2) -> Double.valueOf(o2.getScore()).compareTo(o1.getScore()));
            return anoms.get(0);
        }
        return null;
    }

    @Override
    public float nonMLAnalyze(Event event, String modelID) {
        return 0f;
    }
}
