// Stand-in for the form platform: base data is shared by every org here (one org-free store), so
// the filter of the base data an org may use lets every record of the entity pass.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("id", "is not null", null);
    }
}
