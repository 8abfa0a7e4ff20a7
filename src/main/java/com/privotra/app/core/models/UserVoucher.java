package com.privotra.app.core.models;

import java.io.Serializable;
import java.util.Date;

/**
 * An offer a bowler has redeemed points for. Scalars are boxed, so values absent from the source
 * stay null. A null collectedDate means the voucher has not been claimed at the center yet.
 */
public class UserVoucher implements Serializable {
    private String redemptionCode;
    private String redemptionDescription;
    private Integer redemptionType;
    private Integer pointsRedeemed;
    private Integer bowlingAlleyId;
    private String bowlingAlleyName;
    private Date collectedDate;
    /**
     * Base64 image data. Only the single-voucher call fills it.
     */
    private String redemptionBarCode;

    public String getRedemptionCode() {
        return redemptionCode;
    }

    public String getRedemptionDescription() {
        return redemptionDescription;
    }

    public Integer getRedemptionType() {
        return redemptionType;
    }

    public Integer getPointsRedeemed() {
        return pointsRedeemed;
    }

    public Integer getBowlingAlleyId() {
        return bowlingAlleyId;
    }

    public String getBowlingAlleyName() {
        return bowlingAlleyName;
    }

    public Date getCollectedDate() {
        return collectedDate;
    }

    public String getRedemptionBarCode() {
        return redemptionBarCode;
    }

    /**
     * Body of the call that marks a voucher as collected.
     */
    public static class RedeemRequest {
        private String redemptionCode;

        public RedeemRequest(String redemptionCode) {
            this.redemptionCode = redemptionCode;
        }
    }
}
