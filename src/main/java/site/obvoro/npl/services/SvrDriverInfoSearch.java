/*
 * Reads driver records from p_driver_info for the session's corp as a read-only query. Each
 * non-empty field of the head entity adds an exact-match filter, and not_status_ adds an
 * exclusion. search_text_ adds a name-or-phone like condition. The opened result is passed to
 * ResourceAuthUtils.hookUnauthorizedDriver before it is returned.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;

import java.util.List;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.npl.entity.DriverInfoEntity;
import site.obvoro.npl.utils.ResourceAuthUtils;

@LastModified(name = "王五", date = "2023-09-13")
@Component
@Scope("prototype")
@Description("查询司机信息")
public class SvrDriverInfoSearch extends CustomEntityService<SvrDriverInfoSearch.HeadInEntity, EmptyEntity, EmptyEntity, DriverInfoEntity> {

    /**
     * Query parameters; every field is optional, and an empty value adds no filter.
     */
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "司机所属帐套", length = 10)
        String driver_corp_no_;
        @Column(name = "司机用户代码", length = 30)
        String driver_user_code_;
        @Column(name = "司机编号", length = 20)
        String driver_no_;
        @Column(name = "员工代码", length = 20)
        String hr_code_;
        @Column(name = "手机号码", length = 20)
        String phone_num_;
        @Column(name = "真实姓名", length = 20)
        String name_;
        @Column(name = "身份证号", length = 20)
        String identity_card_;

        /**
         * status_ keeps only the given status, while not_status_ below drops rows with that
         * status; both may be set together.
         */
        @Column(name = "认证状态", length = 4)
        String status_;
        @Column(name = "认证状态", length = 4)
        String not_status_;
        @Column(name = "员工类型", length = 4)
        String type_;
        /**
         * Matched against both name_ and phone_num_ with like, not exact equality.
         */
        @Column(name = "查询条件", length = 30)
        String search_text_;
        // 查询中不使用
        @Column(name = "载入笔数", length = 4)
        String maxRecord;
    }

    /**
     * Ignores bodyIn; only the head entity and session corp shape the query.
     */
    @Override
    protected DataSet process(IHandle sess, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException {

        // The table name is passed as a format argument into the select text.
        MysqlQuery ds = new MysqlQuery(sess);
        ds.add("select * from %s", "p_driver_info");
        SqlWhere where = ds.addWhere();
        where.eq("corp_no_", sess.getCorpNo());
        // With a null head, only the corp filter applies, so every driver row of the corp is read.
        if (headIn != null) {
            if (!Utils.isEmpty(headIn.driver_corp_no_)) {
                where.eq("driver_corp_no_", headIn.driver_corp_no_);
            }
            if (!Utils.isEmpty(headIn.driver_user_code_)) {
                where.eq("driver_user_code_", headIn.driver_user_code_);
            }
            if (!Utils.isEmpty(headIn.driver_no_)) {
                where.eq("driver_no_", headIn.driver_no_);
            }
            if (!Utils.isEmpty(headIn.hr_code_)) {
                where.eq("hr_code_", headIn.hr_code_);
            }
            if (!Utils.isEmpty(headIn.phone_num_)) {
                where.eq("phone_num_", headIn.phone_num_);
            }
            if (!Utils.isEmpty(headIn.name_)) {
                where.eq("name_", headIn.name_);
            }
            if (!Utils.isEmpty(headIn.identity_card_)) {
                where.eq("identity_card_", headIn.identity_card_);
            }
            if (!Utils.isEmpty(headIn.status_)) {
                where.eq("status_", headIn.status_);
            }
            if (!Utils.isEmpty(headIn.not_status_)) {
                where.neq("status_", headIn.not_status_);
            }
            if (!Utils.isEmpty(headIn.type_)) {
                where.eq("type_", headIn.type_);
            }
            // The two like conditions are joined with OR, so a row matches when either name or
            // phone contains the text.
            if (!Utils.isEmpty(headIn.search_text_)) {
                SqlWhere where1 = where;
                // The corp_no_ condition is always added first, so size is above zero here. The OR
                // group is therefore attached with AND to the exact filters and does not widen
                // them.
                if (where1.size() > 0) {
                    where1 = where.AND().or();
                }
                where1.like("name_", headIn.search_text_, SqlWhere.LinkOptionEnum.All)
                        .like("phone_num_", headIn.search_text_, SqlWhere.LinkOptionEnum.All);
            }
        }
        where.build();

        // The query runs read-only; the result is not meant to be posted back through this
        // dataset.
        ds.openReadonly();
        // The hook runs on the already opened rows, after the query and before the dataset is
        // marked OK.
        ResourceAuthUtils.hookUnauthorizedDriver(sess, ds);
        return ds.setOk();
    }

}
