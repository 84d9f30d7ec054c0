/*
 * Holds an error's response code and message as entries in a Bundle under fixed keys. It parcels
 * by writing that whole Bundle, so any other entries placed in it through getBundle or the Bundle
 * constructor are carried along too.
 */
package com.jalvivex.agent.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class SimpleAPIError implements Parcelable {
    private static final String CODE = "com.jalvivex.jalvivex.model.SimpleAPIError.CODE"; 
    private static final String MESSAGE = "com.jalvivex.jalvivex.model.SimpleAPIError.MESSAGE";
    
    public static final int DEFAULT_ERROR_CODE = Integer.MIN_VALUE;
    
    protected Bundle bundle;
    
    public SimpleAPIError() {
        bundle = new Bundle();
    }
    
    public SimpleAPIError(Bundle data) {
        // The given bundle is kept by reference, so changes made through either holder are seen by
        // both.
        bundle = data;
    }
    
    public void setResponseCode(int code) {
        bundle.putInt(CODE, code);
    }
    
    public int getResponseCode() {
        // Returns 0 when no code has been stored, because that is the default Bundle.getInt gives.
        return bundle.getInt(CODE);
    }
    
    public void setMessage(String msg) {
        bundle.putString(MESSAGE, msg);
    }
    
    public String getMessage() {
        return bundle.getString(MESSAGE);
    }

    public Bundle getBundle() {
        return bundle;
    }
    
    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    public int describeContents() {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeBundle(bundle);
    }

    public static final Parcelable.Creator<SimpleAPIError> CREATOR
            = new Parcelable.Creator<SimpleAPIError>() {
        public SimpleAPIError createFromParcel(Parcel in) {
            // Wraps the read bundle directly, so the code and message come back under the same
            // keys.
            Bundle data = in.readBundle();
            SimpleAPIError parameter = new SimpleAPIError(data);
            return parameter;
        }

        public SimpleAPIError[] newArray(int size) {
            return new SimpleAPIError[size];
        }
    };
    
}
