/*
 * Records what a game manager reports to its screen, so a test can check it afterwards.
 * Initialisation results, finishes and paywall requests are kept as flags and a counter. Updated
 * throws are kept in order and the latest series is kept. An error report fails the test at once,
 * and every other callback is ignored.
 */
package com.privotra.app.core.game;

import com.privotra.app.core.models.ABLaneAd;
import com.privotra.app.core.models.BallThrow;
import com.privotra.app.core.models.GameSeries;
import com.privotra.app.core.models.ThrowStats;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what a game manager reports to its screen.
 */
class RecordingScreen implements GameManager.GameCallback {
    /**
     * Set by onInitComplete and never cleared, so it stays true once initialisation has been
     * reported.
     */
    boolean initComplete;
    boolean initFailed;
    /**
     * Both finish callbacks set this, so a test cannot tell the timed finish from the untimed one.
     */
    boolean finished;
    /**
     * Counts each onShowPaywall call, so repeated requests to show the paywall can be detected.
     */
    int paywalls;
    GameSeries series;
    /**
     * Throws in the order onSquareUpdated reported them; the square number is dropped.
     */
    final List<BallThrow> updated = new ArrayList<>();

    public void onDisableScoring() {
    }

    public void onUpdateFrameScore(int frame, int score) {
    }

    public void onUpdateTotalScore(int score) {
    }

    public void onUpdatePinConversion(BallThrow thrown, ThrowStats[] stats) {
    }

    public void onUpdatePinLeave(String binary) {
    }

    public void onSquareUpdated(int square, BallThrow thrown) {
        updated.add(thrown);
    }

    public void onUpdateInfo(GameSeries series) {
        this.series = series;
    }

    public void onMoveToSquare(int square) {
    }

    public void onDeselect() {
    }

    public void onGameFinished() {
        finished = true;
    }

    public void onGameFinishedNoTimer(boolean ending) {
        finished = true;
    }

    /**
     * Turns any error the manager reports into a failure of the calling test, carrying the
     * manager's message.
     */
    public void onError(String error) {
        throw new AssertionError(error);
    }

    public void onShowAd(ABLaneAd view) {
    }

    public void onStatsAvailable() {
    }

    public void onInitComplete() {
        initComplete = true;
    }

    public void onInitFailed() {
        initFailed = true;
    }

    public void onShowPaywall() {
        paywalls++;
    }

    public void onLoading(boolean loading) {
    }
}
