/*
 * Checks that the app-wide session manager reports an upgraded account only for a non-default
 * package whose end date has not passed. One session is reused across three cases; each
 * setAccountStatus call replaces the previous status, so every assertion reflects only the package
 * set just before it.
 */
package com.privotra.app.core.session;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privotra.app.RolltechApplication;
import com.privotra.app.core.models.Package;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AccountStatusTest {

    /**
     * One day in milliseconds, 86,400,000, which puts end dates a day either side of now.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Test
    public void onlyAPaidPackageThatHasNotExpiredCountsAsUpgraded() {
        SessionManager session = RolltechApplication.getSessionManager();

        session.setAccountStatus(paidPackage(new Date(System.currentTimeMillis() - DAY)));
        assertFalse(session.getAccountStatus());

        session.setAccountStatus(paidPackage(new Date(System.currentTimeMillis() + DAY)));
        assertTrue(session.getAccountStatus());

        // The end date is still a day ahead, so only the default flag makes this package count as
        // not upgraded.
        Package free = paidPackage(new Date(System.currentTimeMillis() + DAY));
        free.setDefaultPackage(true);
        session.setAccountStatus(free);
        assertFalse(session.getAccountStatus());
    }

    /**
     * Builds a non-default package with the given end date; a caller may still flip the default
     * flag afterwards.
     */
    private static Package paidPackage(Date endDate) {
        Package acPackage = new Package();
        acPackage.setDefaultPackage(false);
        acPackage.setEndDate(endDate);
        return acPackage;
    }
}
