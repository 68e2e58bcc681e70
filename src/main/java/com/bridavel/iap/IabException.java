package com.bridavel.iap;

/** Thrown when a billing operation fails; carries the failing {@link IabResult}. */
public class IabException extends Exception {

    private final IabResult mResult;

    IabException(IabResult result) {
        super(result.getMessage());
        mResult = result;
    }

    public IabResult getResult() {
        return mResult;
    }
}
