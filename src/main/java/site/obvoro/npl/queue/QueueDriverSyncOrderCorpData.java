/*
 * Message payload for the driver sync queue. It holds a list of maps, one per driver, and a fixed
 * list of attachment types. The no-argument constructor leaves list null until setList is called.
 */
package site.obvoro.npl.queue;

import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.queue.CustomMessageData;

import java.util.List;
import java.util.Map;

import site.obvoro.npl.entity.PAccessorysEntity;

@LastModified(name = "陈明", date = "2024-01-04")
public class QueueDriverSyncOrderCorpData extends CustomMessageData {

    /**
     * An immutable list of nine attachment types; List.of rejects null elements and any change.
     */
    public static final List<PAccessorysEntity.ObjType> objTypeList = List.of(PAccessorysEntity.ObjType.身份证, PAccessorysEntity.ObjType.身份证反面, PAccessorysEntity.ObjType.驾驶证, PAccessorysEntity.ObjType.驾驶证副页面, PAccessorysEntity.ObjType.从业资格证, PAccessorysEntity.ObjType.银行卡, PAccessorysEntity.ObjType.指定收款人身份证, PAccessorysEntity.ObjType.指定收款人身份证反面, PAccessorysEntity.ObjType.指定收款人银行卡);

    /**
     * Each map is read by the consumer under corp_no_ for the source company and driver_user_code_
     * for the driver.
     */
    private List<Map<String, String>> list;

    public QueueDriverSyncOrderCorpData() {

    }

    public QueueDriverSyncOrderCorpData(List<Map<String, String>> list) {
        this.list = list;
    }

    public List<Map<String, String>> getList() {
        return list;
    }

    public void setList(List<Map<String, String>> list) {
        this.list = list;
    }
}
