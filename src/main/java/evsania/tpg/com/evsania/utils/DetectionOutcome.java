/*
 * Models one detection verdict and turns it into randomized readings. decideOutcome is the only
 * way to build an instance. getNextColor and getNextOutcome both draw Gaussian noise nudged toward
 * the stored verdict. They share one timestamp, so any call within 180 ms of the last draw by
 * either method returns that method's cached value.
 */
package evsania.tpg.com.evsania.utils;

import android.graphics.Color;

import java.util.Random;

public class DetectionOutcome {

    /**
     * Milliseconds during which the last color or outcome is reused.
     */
    private static final int DECISION_TIMEOUT = 180;

    public static enum DetectionOutcomeEnum {
       NonConclusive,
        Lie,
        Truth,
        Random
    }

    private DetectionOutcomeEnum outcome = DetectionOutcomeEnum.Truth;
    private long lastDecisionTS = 0;
    private int lastColor = Color.argb(0,0,0,0);
    private DetectionOutcomeEnum lastOutcome = DetectionOutcomeEnum.Lie;

    public DetectionOutcomeEnum getOutcome()
    {
        return outcome;
    }

    /**
     * NonConclusive and Random map to a new random 0 or 1 on each call, so repeated calls can
     * disagree.
     */
    public int toInt()
    {
        if(outcome == DetectionOutcomeEnum.Lie)
        {
            return 0;
        }
        if(outcome == DetectionOutcomeEnum.Truth)
        {
            return 1;
        }
        Random rand = new Random();
        return rand.nextInt(2);
    }

    private DetectionOutcome(DetectionOutcomeEnum outcome)
    {
        this.outcome = outcome;
    }

    public static DetectionOutcome decideOutcome(DetectionOutcomeEnum next) {
        if(next!= DetectionOutcomeEnum.Random)
        {
            return new DetectionOutcome(next);
        }

        Random r = new Random();
        // Taking the absolute value, about 48% of draws fall below 0.65 (Truth), about 34% fall
        // above 0.95 (NonConclusive), and the remaining 17% or so give Lie.
        double msr = Math.abs(r.nextGaussian());

        DetectionOutcomeEnum decision = DetectionOutcomeEnum.Lie;
        if (msr < 0.65) {
            decision = DetectionOutcomeEnum.Truth;
        }

        if (msr > 0.95) {
            decision = DetectionOutcomeEnum.NonConclusive;
        }

        return new DetectionOutcome(decision);
    }

    public int getLastColor()
    {
        return lastColor;
    }

    public int getNextColor()
    {
        if(lastDecisionTS+DECISION_TIMEOUT > System.currentTimeMillis())
        {
            return lastColor;
        }

        Random r = new Random();
        double msr = r.nextGaussian();

        // Shifts the noise 0.1 toward the verdict; NonConclusive and Random leave it centered.
        if(outcome == DetectionOutcomeEnum.Lie)
        {
            msr-=0.1;
        } else if(outcome==DetectionOutcomeEnum.Truth)
        {
            msr+=0.1;
        }

        int red = 0;
        int green = 0;
        int blue = 0;

        // For example, 0.5 gives 125 and goes to green, while -0.2 gives 20 and stays red. The
        // value is held to 0..255 so that it stays in its own channel.
        red = Math.max(0, Math.min(255, (int) (msr * 150 + 50)));
        if (msr > 0) {

            green = red;
            red = 0;
        }

        lastDecisionTS = System.currentTimeMillis();
        // Alpha 128 makes the color half transparent; a draw at or below about -0.33 leaves both
        // channels at 0.
        lastColor = Color.argb(128, red, green, blue);
        return lastColor;
    }


    public DetectionOutcomeEnum getNextOutcome()
    {
        if(lastDecisionTS+DECISION_TIMEOUT > System.currentTimeMillis())
        {
            return lastOutcome;
        }

        Random r = new Random();
        double msr = r.nextGaussian();

        // For Truth the +0.1 shift makes msr > 0, and so a Truth result, come up about 54% of the
        // time, and Lie gets the mirror share.
        if(outcome == DetectionOutcomeEnum.Lie)
        {
            msr-=0.1;
        } else if(outcome==DetectionOutcomeEnum.Truth)
        {
            msr+=0.1;
        }


        lastDecisionTS = System.currentTimeMillis();

        if (msr > 0) {
            lastOutcome = DetectionOutcomeEnum.Truth;
        } else
        {
            lastOutcome = DetectionOutcomeEnum.Lie;
        }

        return lastOutcome;
    }
}
