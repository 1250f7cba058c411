// Stand-in for the form platform: a custom (html) control; the data sent to it is kept in order.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class CustomControl extends Control {
    private final List<Object> data = new ArrayList<>();

    public CustomControl(String key) {
        super(key);
    }

    public void setData(Object value) {
        data.add(value);
    }

    public List<Object> getData() {
        return data;
    }
}
