/*
 * Template list that refuses a template whose ID already appears, ignoring case, and converts back
 * to a plain array.
 */
package com.garbezo.cordova.plugin.fingerprint;

import java.util.ArrayList;

public class FingerprintTemplateArray extends ArrayList<FingerprintTemplate> {
    public void addFingerPrints(FingerprintTemplate[] otherTemplates)
    {
        if(otherTemplates == null)
            return;
        for(FingerprintTemplate otherTemplate : otherTemplates)
            addFingerPrint(otherTemplate);
    }

    public void addFingerPrint(FingerprintTemplate otherTemplate)
    {
        // For a non-null ID, entries with a null ID are skipped and an equalsIgnoreCase hit counts
        // as a duplicate, so "ab1" is refused when "AB1" is present.
        Boolean duplicate = false;

        for(FingerprintTemplate tempTemplate : this)
        {
            if(otherTemplate.getID() != null)
            {
                if(tempTemplate.getID() == null)
                    continue;
                else if(tempTemplate.getID().equalsIgnoreCase(otherTemplate.getID())) {
                    duplicate = true;
                    break;
                }
            }
            else
            {
                // a template without an ID is only added to an empty list
                duplicate = true;
                break;
            }
        }

        if( duplicate == false)
            this.add(otherTemplate);
    }

    public FingerprintTemplate[] toFingerPrintTemplateArray()
    {
        // Presized to the list size, so the list's own elements fill the returned array in order.
        return this.toArray(new FingerprintTemplate[this.size()]);
    }
}
