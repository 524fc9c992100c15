// Stand-in for the platform's industry record (table industry_info); our_info.Industry_ holds its code.
package site.obvoro.admin.menus.entity;

import cn.cerc.db.core.EntityKey;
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

@Component
@Entity
@EntityKey(fields = {"Code_"})
@Table(name = IndustryInfoEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
@Description("行业资料")
public class IndustryInfoEntity extends CustomEntity {

    public enum IndustryType {
        货主企业旗舰版("HZ001");

        private final String code;

        IndustryType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    public static final String TABLE = "industry_info";

    @Id
    @GeneratedValue
    @Column(name = "主键ID", length = 11, nullable = true)
    private Integer UID_;

    @Column(name = "行业代码", length = 20, nullable = false)
    private String Code_;

    @Column(name = "行业名称", length = 50, nullable = false)
    private String Name_;
}
