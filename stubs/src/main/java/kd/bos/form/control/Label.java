// Stand-in for the host platform's label control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;

public class Label extends Control {

    private final List<Tips> tips = new ArrayList<>();

    public void addTips(Tips tips) {
        this.tips.add(tips);
    }

    /** The tips added to the label, in order. */
    public List<Tips> getTips() {
        return tips;
    }
}
