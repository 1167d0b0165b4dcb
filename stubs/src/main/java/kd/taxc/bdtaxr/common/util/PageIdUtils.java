// Stand-in for the sibling tax module's page id helper: only what this project calls.
package kd.taxc.bdtaxr.common.util;

import kd.bos.form.IFormView;

public class PageIdUtils {

    /** The page id of the view; null for no view. */
    public static String getPageId(IFormView view) {
        return view == null ? null : view.getPageId();
    }
}
