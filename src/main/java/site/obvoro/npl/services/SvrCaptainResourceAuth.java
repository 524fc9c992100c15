/*
 * Records which users of a corp may view which captains, keeping one row per corp, user and
 * captain. append runs inside a transaction: it reads that row for the calling user and either
 * inserts it with creator fields or edits it. It then sets status_ to 已授权, stamps the update
 * fields, commits, and returns a copy of the saved row. list reads the same table for the caller's
 * corp, applies the captain, user and status filters only when they are sent, and puts the latest
 * update first.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.CaptainResourceAuthEntity;
import site.obvoro.common.admin.entity.CaptainResourceAuthEntity.CaptainResourceStatus;

@Component
@Scope("prototype")
public class SvrCaptainResourceAuth implements IService {

    @Description("授权当前用户查看车队长")
    @DataValidate(value = "captain_user_code_", name = "车队长账号", message = "%s 不能为空")
    public DataSet append(IHandle handle, DataRow headIn) {
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", CaptainResourceAuthEntity.TABLE);
            // The grant always belongs to the handle's own user; the request supplies only the
            // captain.
            query.addWhere()
                    .eq("corp_no_", handle.getCorpNo())
                    .eq("user_code_", handle.getUserCode())
                    .eq("captain_user_code_", headIn.getString("captain_user_code_"))
                    .build();
            query.open();
            // An empty result means no row exists yet, so one is inserted. An existing row in any
            // status is edited back to 已授权 instead of being duplicated.
            if (query.eof()) {
                query.append();
                query.setValue("corp_no_", handle.getCorpNo());
                query.setValue("user_code_", handle.getUserCode());
                query.setValue("captain_user_code_", headIn.getString("captain_user_code_"));
                query.setValue("create_user_", handle.getUserCode());
                query.setValue("create_date_", new Datetime());
            } else {
                query.edit();
            }
            query.setValue("status_", CaptainResourceStatus.已授权.ordinal());
            query.setValue("update_user_", handle.getUserCode());
            query.setValue("update_date_", new Datetime());
            query.post();
            tx.commit();
            DataSet dataOut = new DataSet();
            // Copies the posted row into a new DataSet, so the caller receives exactly that one
            // row.
            dataOut.append().current().copyValues(query.current());
            return dataOut.setOk();
        }
    }

    @Description("查询车队长授权")
    public DataSet list(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", CaptainResourceAuthEntity.TABLE);
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("captain_user_code_")) {
            where.eq("captain_user_code_", headIn.getString("captain_user_code_"));
        }
        if (headIn.hasValue("user_code_")) {
            where.eq("user_code_", headIn.getString("user_code_"));
        }
        // status_ is compared as an integer, matching append, which stores 已授权.ordinal().
        if (headIn.hasValue("status_")) {
            where.eq("status_", headIn.getInt("status_"));
        }
        where.build();
        query.add("order by update_date_ desc");
        query.openReadonly();
        return query.setOk();
    }
}
