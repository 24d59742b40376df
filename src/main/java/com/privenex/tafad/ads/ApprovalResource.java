/*
 * Pairs an ad id with the server's approval flag. ApprovalsController builds one for each entry of
 * the approvals response, and the class has no setters.
 */
package com.privenex.tafad.ads;

/** The server's answer for one selected ad. */
public class ApprovalResource {
    public static String TAG = ApprovalResource.class.getSimpleName();

    private String mAdId;
    private boolean mApproved;

    public ApprovalResource(String adId, boolean approved) {
        mAdId = adId;
        mApproved = approved;
    }

    public String getAdId() { return mAdId; }
    public boolean isApproved() { return mApproved; }
}
