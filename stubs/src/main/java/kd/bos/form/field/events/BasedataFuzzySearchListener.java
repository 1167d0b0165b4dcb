// Stand-in for the host platform's listener of text typed in a base data field.
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {

    void handleData(BasedataFuzzySearchEvent basedataFuzzySearchEvent);
}
