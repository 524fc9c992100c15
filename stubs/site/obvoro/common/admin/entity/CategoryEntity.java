// Stand-in for the platform's category record (table category); the central list lives under corp 000000.
package site.obvoro.common.admin.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * Each category type is a parent: its entries carry the type's code in parent_code_.
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "code_"}, corpNo = true)
@Table(name = CategoryEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
@Description("类别资料")
public class CategoryEntity extends CustomEntity {

    public enum CategoryType {
        车辆类型(1001), 车辆能源类型(1002);

        private final int code;

        CategoryType(int code) {
            this.code = code;
        }

        /** The parent_code_ of the entries of this type. */
        public int getCode() {
            return code;
        }
    }

    public static final String TABLE = "category";

    @Id
    @GeneratedValue
    @Column(name = "主键ID", length = 11, nullable = true)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "类别代码", length = 20, nullable = false)
    private String code_;

    @Column(name = "类别名称", length = 50, nullable = false)
    private String name_;

    @Column(name = "上级代码", length = 20, nullable = false)
    private String parent_code_;

    @Column(name = "停用", length = 1, nullable = true)
    private Boolean disable_;

    @Column(name = "备注", length = 255, nullable = true)
    private String remark_;

    @Column(name = "创建人", length = 10, nullable = true)
    private String create_user_;

    @Column(name = "创建时间", columnDefinition = "datetime", nullable = true)
    private Datetime create_date_;

    @Column(name = "更新人", length = 10, nullable = true)
    private String update_user_;

    @Column(name = "更新时间", columnDefinition = "datetime", nullable = true)
    private Datetime update_date_;

    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        corp_no_ = handle.getCorpNo();
        create_user_ = handle.getUserCode();
        create_date_ = new Datetime();
        update_user_ = handle.getUserCode();
        update_date_ = new Datetime();
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        update_user_ = handle.getUserCode();
        update_date_ = new Datetime();
    }
}
