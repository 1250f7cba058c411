// Stand-in for the form platform: listens to clicks on a control (a button, or a field's button).
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject evt);
}
