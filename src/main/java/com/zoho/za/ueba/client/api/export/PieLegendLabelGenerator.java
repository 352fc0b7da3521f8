/*
 * Builds pie chart legend labels that hold only the section key translated through the product
 * resource bundle, with no value. The raw key is used when translation fails.
 */
package com.zoho.za.ueba.client.api.export;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.text.AttributedString;

import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.data.general.PieDataset;

public class PieLegendLabelGenerator implements PieSectionLabelGenerator {
    /**
     * True unless the system property Context is "event" (an unset property reads as "fw"), and
     * only then are '#' and ':' stripped before lookup.
     */
    private boolean productName = !"event".equals(System.getProperty("Context", "fw"));

    @Override
    public String generateSectionLabel(PieDataset dataset, Comparable key) {
        String result = null;
        ADSResourceBundle bundle = null;
        try
        {
            bundle = UEBAI18N.getInstance().getBundle();
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        if (dataset != null) {
            // The value is fetched but discarded, because legend labels carry only the name.
            dataset.getValue(key);
            String keyValue = key.toString();
            try
            {
                if(productName)
                {
                	 String tmp =keyValue.replaceAll("#", "").replaceAll(":", "").trim();    //NO I18N
                	 keyValue = tmp;
                }
            // A null bundle or a missing key throws here, and the catch returns the original key
            // unstripped, so "Hosts:" stays "Hosts:".
            result = bundle.getString(keyValue);
            }
            catch(Exception ex){                	
            	result = key.toString();  
            }
        }
        return result;
    }
    
    
    @Override
    public AttributedString generateAttributedSectionLabel(PieDataset pd, Comparable cmprbl) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
