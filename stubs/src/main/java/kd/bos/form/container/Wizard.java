// Host stand-in (Kingdee platform): a wizard's step bar; the step a plugin sets is shown.
package kd.bos.form.container;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.host.Host;

public class Wizard extends Control {
    public void setWizardCurrentStep(Map<String, Object> currentStep) {
        Host.print("wizard " + getKey() + ": step " + currentStep.get("currentStep"));
    }
}
