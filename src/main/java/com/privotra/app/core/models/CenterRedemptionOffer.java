package com.privotra.app.core.models;

/**
 * An offer a center gives for points. Scalars are boxed, so values absent from the source stay
 * null; unboxing such a value throws NullPointerException.
 */
public class CenterRedemptionOffer {
    /**
     * Named iD, so the JSON key and the getter are "iD" and getiD.
     */
    private Integer iD;
    private String description;
    private Integer points;
    private Integer type;

    public Integer getiD() {
        return iD;
    }

    public String getDescription() {
        return description;
    }

    public Integer getPoints() {
        return points;
    }

    public Integer getType() {
        return type;
    }

    /**
     * Body of the call that spends points on an offer; the answer is the new UserVoucher.
     */
    public static class RedeemCenterOfferRequest {
        private Integer bowlingAlleyId;
        private Integer redemptionId;

        public void setBowlingAlleyId(Integer bowlingAlleyId) {
            this.bowlingAlleyId = bowlingAlleyId;
        }

        public void setRedemptionId(Integer redemptionId) {
            this.redemptionId = redemptionId;
        }
    }
}
