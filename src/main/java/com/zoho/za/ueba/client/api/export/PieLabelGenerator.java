/*
 * Builds pie chart section labels of the form "name (value)". The name is the section key
 * translated through the product resource bundle, and the raw key is used when the translation
 * fails.
 */
package com.zoho.za.ueba.client.api.export;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.text.AttributedString;
import java.text.MessageFormat;

import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.data.general.PieDataset;

public class PieLabelGenerator implements PieSectionLabelGenerator {

    String format = "{0} ({1})";     //NO I18N
    /**
     * True unless the system property Context is "event" (an unset property reads as "fw"). Only
     * when true are '#' and ':' removed from the key before lookup.
     */
    private boolean productName = !"event".equals(System.getProperty("Context", "fw"));

    @Override
    public String generateSectionLabel(PieDataset dataset, Comparable key) {
        String result = null;
        ADSResourceBundle bundle = null;
        try {
            bundle = UEBAI18N.getInstance().getBundle();
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        // A null dataset yields a null label.
        if (dataset != null) {
            Object value = dataset.getValue(key);
            String keyValue = key.toString();
            try {
                if (productName) {
                    String tmp = keyValue.replaceAll("#", "").replaceAll(":", "").trim();     //NO I18N
                    keyValue = tmp;
                }
                // If the bundle failed to load it is still null, so getString throws and the catch
                // uses the original, unstripped key; e.g. key "A#:" with value 5 gives "A#: (5)".
                result = MessageFormat.format(this.format, bundle.getString(keyValue), value);
            } catch (Exception ex) {

                result = MessageFormat.format(this.format, key.toString(), value);
            }
        }
        return result;
    }

    @Override
    public AttributedString generateAttributedSectionLabel(PieDataset pd, Comparable cmprbl) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
