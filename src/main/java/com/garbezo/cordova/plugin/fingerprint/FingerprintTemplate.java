/*
 * Holds one fingerprint template's raw bytes with its ID, optional parent ID, finger position and
 * format, and stores a Base64 copy of the bytes computed once in the constructor.
 */
package com.garbezo.cordova.plugin.fingerprint;

import android.util.Base64;

public class FingerprintTemplate {
    //#region Template Properties and Constructor.
    private String id = null;
    private String parentId = null;
    /**
     * Transient, so Java serialization leaves out the raw bytes and only the Base64 string carries
     * the data.
     */
    private transient byte[] fingerData;
    private String fingerDataBase64;
    private FingerType fingerType;
    private FingerTemplateType fingerTemplateType;

    public FingerprintTemplate(String id, byte[] fingerData, FingerType fingerType, FingerTemplateType fingerTemplateType) {
        this.id = id;
        this.fingerData = fingerData;
        this.fingerType = fingerType;
        this.fingerTemplateType = fingerTemplateType;
        // Null data leaves the Base64 string null; Base64.DEFAULT output includes line breaks.
        if(fingerData != null)
            this.fingerDataBase64 = Base64.encodeToString(this.fingerData, Base64.DEFAULT);
    }
    //#endregion

    public String getParentId() { return parentId; }
    /**
     * The only way to set the parent ID, since the constructor leaves it null.
     */
    public void setParentId(String value) { parentId = value; }

    public String getID()
    {
        return id;
    }
    public byte[] getFingerData(){
        return fingerData;
    }
    public String getFingerDataBase64() {
        return fingerDataBase64;
    }
    public FingerType getFingerType()
    {
        return fingerType;
    }
    public FingerTemplateType getFingerTemplateType()
    {
        return fingerTemplateType;
    }
}
