/*
 * Searches car captain records using optional filters from the request head. The rows are then run
 * through a resource-authorization hook keyed on captain_user_code_ before they are returned. Each
 * filled-in head field adds one condition to a single EntityQuery.findDataSet call. With a null
 * head, or with every field empty or null, no condition is added.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;

import java.util.List;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.npl.entity.CarCaptainInfoEntity;
import site.obvoro.npl.utils.ResourceAuthUtils;

@Component
@Description("车队长查询服务")
@Scope("prototype")
@LastModified(name = "李明", date = "2024-01-18")
public class SvrCarCaptainSearch
        extends CustomEntityService<SvrCarCaptainSearch.HeadInEntity, EmptyEntity, CarCaptainInfoEntity, EmptyEntity> {

    /**
     * The head type for the search request; each field is an optional filter that maps to the
     * column of the same name in CarCaptainInfoEntity.
     */
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {

        @Column(name = "车队长用户代码", length = 10)
        String captain_user_code_;
        @Column(name = "车队长姓名", length = 10)
        String captain_name_;
        @Column(name = "车队长手机号", length = 11)
        String captain_phone_;
        @Column(name = "身份证号", length = 18)
        String identity_card_;
        @Column(name = "车队长状态", length = 4)
        CarCaptainInfoEntity.CaptainStatus captain_status_;
        @Column(name = "认证状态", length = 4)
        CarCaptainInfoEntity.RegisterStatus register_status_;
        @Column(name = "车队长类型", length = 4)
        CarCaptainInfoEntity.CaptainType captain_type_;
    }

    @Override
    protected DataSet process(IHandle handle, SvrCarCaptainSearch.HeadInEntity headIn, List<EmptyEntity> bodyIn)
            throws ServiceException {
        // The lambda builds the where clause. disableStorage is applied to the returned DataSet
        // before it reaches the authorization hook.
        DataSet result = EntityQuery.findDataSet(handle, CarCaptainInfoEntity.class, where -> {
            // A null head is allowed and leaves the where clause untouched, so the query runs
            // without filters.
            if (headIn != null) {
                if (!Utils.isEmpty(headIn.captain_user_code_)) {
                    where.eq("captain_user_code_", headIn.captain_user_code_);
                }
                // Name and phone use like with LinkOptionEnum.All, so they match partial input,
                // while user code and identity card need an exact eq match.
                if (!Utils.isEmpty(headIn.captain_name_)) {
                    where.like("captain_name_", headIn.captain_name_, SqlWhere.LinkOptionEnum.All);
                }
                if (!Utils.isEmpty(headIn.captain_phone_)) {
                    where.like("captain_phone_", headIn.captain_phone_, SqlWhere.LinkOptionEnum.All);
                }
                if (!Utils.isEmpty(headIn.identity_card_)) {
                    where.eq("identity_card_", headIn.identity_card_);
                }
                // The three enum filters are checked for null rather than emptiness, so a null
                // status or type means "any value".
                if (headIn.captain_status_ != null) {
                    where.eq("captain_status_", headIn.captain_status_);
                }
                if (headIn.register_status_ != null) {
                    where.eq("register_status_", headIn.register_status_);
                }
                if (headIn.captain_type_ != null) {
                    where.eq("captain_type_", headIn.captain_type_);
                }
            }
        }).disableStorage();
        // 资源授权
        ResourceAuthUtils.hookUnauthorizedCaptain(handle, result, "captain_user_code_");
        // The rows the hook leaves in result are what the caller gets, marked as OK.
        return result.setOk();
    }
}
