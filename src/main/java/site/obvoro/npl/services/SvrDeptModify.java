/*
 * Updates an existing department, found by its code, along with its fleet record, then moves the
 * captain-to-fleet binding. An unknown department code returns OK without changes. A department
 * without a fleet record throws before the commit, so neither update is committed. After the
 * commit, a replaced captain is unbound from this fleet and the new captain is bound if they have
 * no fleet yet. The old department name captured before the update is passed to an optional
 * plugin.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.List;
import java.util.Optional;

import javax.persistence.Column;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.npl.entity.CarCaptainInfoEntity;
import site.obvoro.npl.entity.FplDeptEntity;

@Component
@LastModified(name = "李明", date = "2024-01-31")
public class SvrDeptModify extends CustomEntityService<SvrDeptModify.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "部门代码", length = 28, nullable = false)
        public String Code_;
        @Column(name = "部门名称", length = 30, nullable = false)
        public String Name_;
        @Column(name = "上级部门代码", length = 28)
        String PCode_;
        @Column(name = "联系人", length = 20)
        String contacts_;
        @Column(name = "手机号", length = 20)
        String phone_num_;
        @Column(name = "停用否", length = 1, nullable = false)
        Boolean Disable_;
        // 车队
        @Column(name = "车队否", length = 1, nullable = false)
        public Boolean fleet_;
        // 经营类型
        @Column(name = "经营类型", length = 4)
        public Integer affiliated_type_;
        // 备注
        @Column(name = "备注", length = 100)
        public String Remark_;
        @Column(name = "车队长账号", length = 10)
        String captain_user_code_;
        @Column(name = "车队长令牌", length = 50)
        String captain_token_;

    }

    // 自定义扩展插件
    public interface SvrDeptModify_processImpl extends PluginsImpl {
        /**
         * `oldName` is the department name as it was before this call overwrote it.
         */
        void process_sync(IHandle handle, HeadInEntity headIn, String oldName);
    }

    /**
     * Calls `process` directly and discards its DataSet; failures surface only as exceptions.
     */
    public boolean runProcess(IHandle handle, HeadInEntity headIn) throws ServiceException, DataException {
        process(handle, headIn, null);
        return true;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn)
            throws ServiceException, DataException {
        // 车队令牌校验
        if (!Utils.isEmpty(headIn.captain_token_) && headIn.captain_token_.length() > 50) {
            throw new DataValidateException("车队长令牌超出最大允许长度：50");
        }

        // 扩展
        Optional<SvrDeptModify_processImpl> pluginsOne = PluginsFactory.getPluginsOne(this,
                SvrDeptModify_processImpl.class);

        var dataOut = new DataSet();
        EntityOne<DeptEntity> dept = EntityOne.open(handle, DeptEntity.class, headIn.Code_);
        // A missing department is not an error here: the call returns OK and nothing is written.
        if (dept.isEmpty()) {
            return dataOut.setOk();
        }

        // 保存原始部门名称，用于后续扩展
        String oldName = dept.get().getName_();

        // Read inside the transaction before the fleet update overwrites it, so the old captain
        // can be unbound afterwards.
        String oldCaptain = "";
        try (Transaction tx = new Transaction(handle)) {
            dept.update(entity -> {
                entity.setName_(headIn.Name_);
                entity.setDisable_(headIn.Disable_);
                // Remark is overwritten only when non-empty, while name and disabled state are
                // always replaced.
                if (!Utils.isEmpty(headIn.Remark_))
                    entity.setRemark_(headIn.Remark_);
            });

            // Thrown inside the transaction before the commit, so the department update above is
            // not committed either.
            EntityOne<FplDeptEntity> deptOne = EntityOne.open(handle, FplDeptEntity.class, headIn.Code_)
                    .isEmptyThrow(() -> new DataQueryException("部门代码 %s 不存在", headIn.Code_));
            oldCaptain = deptOne.get().getCaptain_user_code_().orElse("");
            deptOne.update(item -> {
                item.setFleet_(headIn.fleet_);
                // `fleet_` is unboxed, so it must be non-null; the operating type changes only for
                // fleets and only when supplied.
                if (headIn.fleet_ && headIn.affiliated_type_ != null) {
                    item.setAffiliatedType_(headIn.affiliated_type_);
                }

                // 记录联系人和手机号
                if (!Utils.isEmpty(headIn.contacts_)) {
                    item.setContacts_(headIn.contacts_);
                }
                if (!Utils.isEmpty(headIn.phone_num_)) {
                    item.setPhoneNum_(headIn.phone_num_);
                }

                // 更新车队长令牌
                item.setCaptain_token_(headIn.captain_token_);
                // 更新车队长账号
                item.setCaptain_user_code_(headIn.captain_user_code_);
            });
            tx.commit();
        }

        // 判断是否需要置空车队编号
        if (!Utils.isEmpty(oldCaptain) && !oldCaptain.equals(headIn.captain_user_code_)) {
            EntityOne<CarCaptainInfoEntity> captainOne = EntityOne.open(handle, CarCaptainInfoEntity.class,
                    oldCaptain);
            if (captainOne.isPresent() && captainOne.get().getFleet_num_code_()
                    .orElse("").equals(headIn.Code_)) {
                captainOne.update(item -> item.setFleet_num_code_(""));
            }
        }

        // 绑定车队长账号和所属车队
        if (!Utils.isEmpty(headIn.captain_user_code_)) {
            EntityOne<CarCaptainInfoEntity> captainOne = EntityOne.open(handle, CarCaptainInfoEntity.class,
                    headIn.captain_user_code_);
            // Binds the new captain only when they have no fleet. Keeping the same captain skips
            // both steps, because they are not unbound and their fleet code is already set.
            if (captainOne.isPresent() && captainOne.get().getFleet_num_code_().orElse("").isEmpty()) {
                captainOne.update(item -> item.setFleet_num_code_(headIn.Code_));
            }
        }

        // 进行扩展功能
        if (pluginsOne.isPresent()) {
            // Runs last, after the commit and the captain changes.
            pluginsOne.get().process_sync(handle, headIn, oldName);
        }

        return dataOut.setOk();
    }
}
