// Stand-in for the form platform: the event raised after entry rows are created; its source is
// the entry.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class AfterAddRowEventArgs extends EventObject {

    public AfterAddRowEventArgs(Object entryProp) {
        super(entryProp);
    }
}
