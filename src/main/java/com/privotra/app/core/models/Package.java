/*
 * Describes one purchased package record and, in nested types, the bodies for buying a package,
 * updating one with a coupon code, and the matching responses. The record's accessors copy values
 * in and out with no checks, and the two constants give the ids 2 and 3 for the monthly and yearly
 * pro packages so callers can compare package ids against them. Unlike most models here the record
 * does not implement Serializable.
 */
package com.privotra.app.core.models;

import java.util.Date;

public class Package {
    /**
     * Both constants are plain ints with no check tying them to any record; setPackageId accepts
     * any value, including ones that match neither.
     */
    public static final int PRO_MONTHLY_PACKAGE_ID = 2;
    public static final int PRO_YEARLY_PACKAGE_ID = 3;
    private int id;
    private int packageId;
    private String packageName;
    private int billingOriginId;
    private String billingOriginName;
    private Date datePurchased;
    private String confirmationNumber;
    private boolean defaultPackage;
    /**
     * endDate is a Date reference that stays null until set; defaultPackage and endDate are not
     * checked against each other.
     */
    private Date endDate;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPackageId() {
        return packageId;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getBillingOriginId() {
        return billingOriginId;
    }

    public void setBillingOriginId(int billingOriginId) {
        this.billingOriginId = billingOriginId;
    }

    public String getBillingOriginName() {
        return billingOriginName;
    }

    public void setBillingOriginName(String billingOriginName) {
        this.billingOriginName = billingOriginName;
    }

    public Date getDatePurchased() {
        return datePurchased;
    }

    public void setDatePurchased(Date datePurchased) {
        this.datePurchased = datePurchased;
    }

    public String getConfirmationNumber() {
        return confirmationNumber;
    }

    public void setConfirmationNumber(String confirmationNumber) {
        this.confirmationNumber = confirmationNumber;
    }

    public boolean isDefaultPackage() {
        return defaultPackage;
    }

    public void setDefaultPackage(boolean defaultPackage) {
        this.defaultPackage = defaultPackage;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public static class PackagePurchaseRequest {
        private int packageId;
        /**
         * Every request starts with billing origin 4; the constructor does not take it, so only
         * setBillingOriginId changes it.
         */
        private int billingOriginId = 4;
        private String confirmationNumber;
        private String receiptBlob;

        /**
         * The constructor stores all three arguments as given; a null confirmation number or
         * receipt blob is kept as null.
         */
        public PackagePurchaseRequest(int packageId, String confirmationNumber, String receiptBlob) {
            this.packageId = packageId;
            this.confirmationNumber = confirmationNumber;
            this.receiptBlob = receiptBlob;
        }

        public int getPackageId() {
            return packageId;
        }

        public void setPackageId(int packageId) {
            this.packageId = packageId;
        }

        public int getBillingOriginId() {
            return billingOriginId;
        }

        public void setBillingOriginId(int billingOriginId) {
            this.billingOriginId = billingOriginId;
        }

        public String getConfirmationNumber() {
            return confirmationNumber;
        }

        public void setConfirmationNumber(String confirmationNumber) {
            this.confirmationNumber = confirmationNumber;
        }

        public String getReceiptBlob() {
            return receiptBlob;
        }

        public void setReceiptBlob(String receiptBlob) {
            this.receiptBlob = receiptBlob;
        }
    }

    /**
     * Declares only one private string field and no accessors.
     */
    public static class PackagePurchaseResponse {
        private String s;
    }

    public static class PackageUpdateRequest {
        private String couponCode;

        /**
         * The coupon code is kept as given, with no trimming or empty check.
         */
        public PackageUpdateRequest(String code) {
            couponCode = code;
        }

        public String getCouponCode() {
            return couponCode;
        }

        public void setCouponCode(String email) {
            this.couponCode = email;
        }
    }

    public static class PackageUpdateResponse {
        private String s;
    }

}
