// Stand-in for the form platform: listens after rows are picked on a base-data field.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
