// Stand-in for the admin centre's QR code record (table s_qrcode).
package site.obvoro.common.admin.qrcode.entity;

import cn.cerc.db.core.Datetime;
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

/**
 * data_ holds the JSON the code stands for; class_ the page that handles it.
 */
@Component
@Entity
@EntityKey(fields = {"code_"})
@Table(name = QRCodeEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
@Description("二维码")
public class QRCodeEntity extends CustomEntity {

    public static final String TABLE = "s_qrcode";

    @Id
    @GeneratedValue
    @Column(name = "主键ID", length = 11, nullable = true)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "二维码代码", length = 40, nullable = false)
    private String code_;

    @Column(name = "名称", length = 50, nullable = true)
    private String name_;

    @Column(name = "数据", length = 2000, nullable = true)
    private String data_;

    @Column(name = "处理类", length = 100, nullable = true)
    private String class_;

    @Column(name = "过期时间", columnDefinition = "datetime", nullable = true)
    private Datetime expiration_time_;

    @Column(name = "创建人", length = 10, nullable = true)
    private String create_user_;

    @Column(name = "创建时间", columnDefinition = "datetime", nullable = true)
    private Datetime create_time_;

    public void setCorpNo_(String value) {
        this.corp_no_ = value;
    }

    public void setCode_(String value) {
        this.code_ = value;
    }

    public void setName_(String value) {
        this.name_ = value;
    }

    public void setData_(String value) {
        this.data_ = value;
    }

    public void setClass_(String value) {
        this.class_ = value;
    }

    public void setExpirationTime_(Datetime value) {
        this.expiration_time_ = value;
    }
}
