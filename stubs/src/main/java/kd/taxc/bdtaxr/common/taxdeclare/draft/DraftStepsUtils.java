// Stand-in for the sibling tax module's draft wizard steps bar: which step of the wizard is focused.
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import kd.bos.form.IFormView;

public class DraftStepsUtils {

    /**
     * Puts the steps bar of a wizard of {@code stepCount} steps on step {@code currentStep} ("0": none) with the steps up
     * to {@code finishedStep} done: the wizard's "focuspage" and "finishedstep".
     */
    public static void resetSteps(int stepCount, String currentStep, String finishedStep, IFormView view) {
        if (Integer.parseInt(currentStep) > stepCount || Integer.parseInt(finishedStep) > stepCount) {
            throw new IllegalArgumentException("the wizard has " + stepCount + " steps");
        }
        view.getPageCache().put("focuspage", currentStep);
        view.getPageCache().put("finishedstep", finishedStep);
    }
}
