package com.jalvivex.agent.model;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * Simple Model. Represents a result of operation or some
 * action, POJO class
 *
 * @param <S> the generic type
 * @param <F> the generic type
 */
public class SimpleResult<S extends Parcelable, F extends Parcelable> implements IResult<S, F> {
    /**
     * Bundle keys. SUCCESS_OBJECT is shared by the parcelable, int and string variants, so only
     * one kind of success value can be held at a time.
     */
    public static final String SUCCESS = "com.jalvivex.agent.model.SimpleResult.Success";
    public static final String SUCCESS_OBJECT = "com.jalvivex.agent.model.SimpleResult.Success_Object";
    public static final String FAILED_OBJECT = "com.jalvivex.agent.model.SimpleResult.Failed_Object";
    Bundle bundle;

    /**
     * Instantiates a new simple result.
     */
    public SimpleResult() {
        this.bundle = new Bundle();
    }

    /**
     * Instantiates a new simple result.
     *
     * @param bundle the bundle
     */
    public SimpleResult(Bundle bundle) {
        // Wraps the given bundle without copying it; setters write into the caller's bundle.
        this.bundle = bundle;
    }

    /* (non-Javadoc)
     * @see com.jalvivex.agent.model.IResult#isSuccess()
     */
    @Override
    public boolean isSuccess() {
        // False when the flag was never set.
        return bundle.getBoolean(SUCCESS);
    }

    /**
     * Sets the success.
     *
     * @param isSuccess the new success
     */
    public void setSuccess(boolean isSuccess) {
        bundle.putBoolean(SUCCESS, isSuccess);
    }

    /* (non-Javadoc)
     * @see com.jalvivex.agent.model.IResult#getSuccessObject()
     */
    @Override
    public S getSuccessObject() {
        return bundle.getParcelable(SUCCESS_OBJECT);
    }

    /**
     * Sets the success object.
     *
     * @param obj the new success object
     */
    public void setSuccessObject(S obj) {
        bundle.putParcelable(SUCCESS_OBJECT, obj);
    }

    /**
     * @return the success integer
     */
    public int getSuccessInteger() {
        // Uses the same key as the parcelable and string setters, so setting one kind replaces the
        // other. Reading a different kind than was stored gives 0 rather than the stored value.
        return bundle.getInt(SUCCESS_OBJECT);
    }

    /**
     * @param success the success to set
     */
    public void setSuccessInteger(int success) {
        bundle.putInt(SUCCESS_OBJECT, success);
    }

    public String getSuccessString() {
        // Null when nothing was stored under the key or when a non-string value was stored there.
        return bundle.getString(SUCCESS_OBJECT);
    }

    /**
     * @param success the success to set
     */
    public void setSuccessString(String success) {
        bundle.putString(SUCCESS_OBJECT, success);
    }

    /* (non-Javadoc)
     * @see com.jalvivex.agent.model.IResult#getFailedObject()
     */
    @Override
    public F getFailedObject() {
        return bundle.getParcelable(FAILED_OBJECT);
    }

    /**
     * Sets the failed object.
     *
     * @param failed the new failed object
     */
    public void setFailedObject(F failed) {
        bundle.putParcelable(FAILED_OBJECT, failed);
    }

    public Bundle getBundle() {
        return bundle;
    }
}
