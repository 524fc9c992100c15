/*
 * Lets a fleet captain look up shippers and bind or unbind them. downloadOwnerByPhoneAndName joins
 * shipper rows to customer rows in the caller's corp, then tags each row with the binding status
 * between that shipper and the given captain. ownerBindCaptain loads both parties, upserts their
 * relation row with the requested status, and writes a bind or unbind log entry in the same
 * transaction. Statuses are stored as ordinals of CaptainOwnerRelationEntity.Status, so the order
 * of its constants matters.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.npl.RelationOperateEnum;
import site.obvoro.npl.entity.CaptainOwnerRelationEntity;
import site.obvoro.npl.entity.CaptainOwnerRelationEntity.Status;
import site.obvoro.npl.entity.CaptainRelationLogEntity;
import site.obvoro.npl.entity.CarCaptainInfoEntity;
import site.obvoro.npl.entity.OwnerInfoEntity;

@Component
@Scope("prototype")
public class SvrOwnerInfo implements IService {

    @Description("根据手机号、客户名称查询货主及其与车队长的绑定状态")
    @DataValidate(value = "captain_user_code_", name = "车队长用户代码", message = "%s 不能为空")
    public DataSet downloadOwnerByPhoneAndName(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select o.owner_user_code_,o.owner_name_,o.owner_phone_,o.cus_code_,");
        query.add("c.Name_,c.ShortName_,c.Contact_,c.Mobile_ from %s o", OwnerInfoEntity.TABLE);
        // The left join keeps shippers without a customer row; their customer columns are null, so
        // a SearchText_ filter cannot match them.
        query.add("left join %s c on c.CorpNo_=o.corp_no_ and c.Code_=o.cus_code_", CusInfoEntity.TABLE);
        SqlWhere where = query.addWhere();
        where.eq("o.corp_no_", handle.getCorpNo());
        // The phone is trimmed before it is matched with like.
        if (headIn.hasValue("owner_phone_")) {
            where.like("o.owner_phone_", headIn.getString("owner_phone_").trim(), SqlWhere.LinkOptionEnum.All);
        }
        // 客户全称/简称/联系人
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_").trim();
            where.AND().like("c.Name_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("c.ShortName_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("c.Contact_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        query.openReadonly().disableStorage();

        // 与当前车队长的绑定状态，没有关联记录为未绑定
        DataSet relations = EntityQuery.findDataSet(handle, CaptainOwnerRelationEntity.class,
                w -> w.eq("captain_user_code_", headIn.getString("captain_user_code_")));
        // relations holds all of the captain's relation rows, loaded once and searched in memory
        // per shipper instead of one query each. The cursor is reset first so the fetch loop walks
        // every shipper row.
        query.first();
        while (query.fetch()) {
            int status = Status.未绑定.ordinal();
            // locate moves relations' cursor to the matching shipper, so the getInt reads that
            // relation's status; a shipper with no relation row keeps the 未绑定 ordinal.
            if (relations.locate("owner_user_code_", query.getString("owner_user_code_"))) {
                status = relations.getInt("status_");
            }
            query.setValue("status_", status);
        }
        return query.setState(1);
    }

    @Description("车队长绑定、解绑货主")
    @DataValidates({@DataValidate(value = "owner_user_code_", name = "货主用户代码", message = "%s 不能为空"),
            @DataValidate(value = "captain_user_code_", name = "车队长用户代码", message = "%s 不能为空")})
    public boolean ownerBindCaptain(IHandle handle, DataRow headIn) throws DataQueryException, DataValidateException {
        Status status = headIn.getEnum("status_", Status.class);
        // A missing status is rejected before any lookup or write.
        DataValidateException.stopRun("绑定状态 不能为空", status == null);
        String captainUserCode = headIn.getString("captain_user_code_");
        String ownerUserCode = headIn.getString("owner_user_code_");
        // 货主信息
        OwnerInfoEntity owner = EntityOne.open(handle, OwnerInfoEntity.class, where -> where.eq("owner_user_code_", ownerUserCode))
                .isEmptyThrow(() -> new DataQueryException(String.format("查不到客户信息：%s", ownerUserCode))).get();
        // 车队长信息
        CarCaptainInfoEntity captain = EntityOne.open(handle, CarCaptainInfoEntity.class, captainUserCode)
                .isEmptyThrow(() -> new DataQueryException(String.format("查不到车队长信息：%s", captainUserCode))).get();
        // Both parties were loaded before the transaction; a missing shipper or captain throws
        // DataQueryException and nothing is written.
        try (Transaction tx = new Transaction(handle)) {
            // Upsert keyed by captain and shipper: an existing relation only gets its status
            // changed and keeps its names, phones and share ratio, otherwise a new row copies both
            // parties' names and phones and starts with a share ratio of 0.
            EntityOne.open(handle, CaptainOwnerRelationEntity.class, captainUserCode, ownerUserCode)
                    .update(item -> item.setStatus_(status.ordinal()))
                    .orElseInsert(item -> {
                        item.setCaptain_name_(captain.getCaptain_name_());
                        item.setCaptain_phone_(captain.getCaptain_phone_());
                        item.setCaptain_user_code_(captainUserCode);
                        item.setOwner_name_(owner.getOwner_name_());
                        item.setOwner_phone_(owner.getOwner_phone_());
                        item.setOwner_user_code_(ownerUserCode);
                        item.setShared_ratio_(0.0);
                        item.setStatus_(status.ordinal());
                    });
            // 添加绑定/解绑操作记录
            CaptainRelationLogEntity record = new CaptainRelationLogEntity();
            record.setCaptain_user_code_(captainUserCode).setOwner_user_code_(ownerUserCode).setCorp_no_(handle.getCorpNo());
            // Any status other than 已绑定, 未绑定 included, is logged as an unbind.
            if (status == Status.已绑定) {
                RelationOperateEnum.已绑定.append(handle, record);
            } else {
                RelationOperateEnum.已解绑.append(handle, record);
            }
            // The relation change and its log entry commit together.
            tx.commit();
        }
        return true;
    }
}
