// Stand-in for the form platform: raised before a toolbar item's click; a plug-in stops the click
// by throwing.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends ItemClickEvent {

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source, itemKey);
    }
}
