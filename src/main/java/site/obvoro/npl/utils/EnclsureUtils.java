package site.obvoro.npl.utils;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

import site.obvoro.npl.entity.PAccessorysEntity;
import site.obvoro.npl.services.SvrCorpDriver;

/**
 * 附件工具
 */
public class EnclsureUtils {

    /**
     * Files every scanned object (Mongo object ids) as an attachment of objCode; empty ids are
     * skipped.
     */
    public static void batchUpdateFile(IHandle handle, PAccessorysEntity.ObjType objType, PAccessorysEntity.Type type,
            String objCode, List<String> objectIds) throws DataValidateException {
        for (String objectId : objectIds) {
            if (!Utils.isEmpty(objectId.trim())) {
                SvrCorpDriver.updateFile(handle, objType, type, objCode, objectId.trim());
            }
        }
    }
}
