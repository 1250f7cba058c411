// Stand-in for the form platform: what an entry grid shows, as the client gets it ("rowcount").
package kd.bos.form.control;

import com.alibaba.fastjson.JSONObject;

public class EntryData {
    private final JSONObject data = new JSONObject();

    EntryData(int rowCount) {
        data.put("rowcount", rowCount);
    }

    public JSONObject getData() {
        return data;
    }
}
