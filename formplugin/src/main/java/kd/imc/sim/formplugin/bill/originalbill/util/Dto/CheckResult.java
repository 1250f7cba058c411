/*
 * Collects check output as error messages and as bills changed during checking that need saving;
 * the getters return the live lists, which callers append to.
 */
package kd.imc.sim.formplugin.bill.originalbill.util.Dto;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据校验结果：错误信息，以及校验中被修正、需要保存的单据
 */
public class CheckResult {

    private final ArrayList<String> errMsgList = new ArrayList<>();

    private final ArrayList<DynamicObject> updateList = new ArrayList<>();

    public ArrayList<String> getErrMsgList() {
        return errMsgList;
    }

    public ArrayList<DynamicObject> getUpdateList() {
        return updateList;
    }
}
