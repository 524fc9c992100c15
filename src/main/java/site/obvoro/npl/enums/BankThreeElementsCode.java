/*
 * Pairs two result codes for bank three-element checks with helpers for the
 * bank_three_elements_log table. append writes one row tagged with the calling constant's code,
 * and verifySucced reads back rows opened with the information text and the success code as keys.
 */
package site.obvoro.npl.enums;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;

import site.obvoro.npl.entity.BankThreeElementsLogEntity;

public enum BankThreeElementsCode {
    执行失败(99999),
    执行成功(10000),
    ;

    private int code;

    BankThreeElementsCode(int code) {
        this.code = code;
    }

    public int getCode() {

        return code;
    }

    /*
     * 没有执行成功的认证记录时返回 null，否则返回首条记录的 data_ 是否为 "1"
     * */
    public static Boolean verifySucced(IHandle handle, String information) {
        // The key array holds the information string and "10000", the success code as text.
        EntityMany<BankThreeElementsLogEntity> many = EntityMany.open(handle, BankThreeElementsLogEntity.class, new String[]{information, String.valueOf(执行成功.getCode())});
        if (many.isEmpty()) {
            return null;
        }
        return "1".equals(many.get(0).getData_());
    }

    public void append(IHandle handle, String information, String msg, String data) {
        MysqlQuery sq = new MysqlQuery(handle);
        sq.add("select * from %s", "bank_three_elements_log");
        // A maximum of 0 opens the table without loading rows, so the query only serves as the
        // target for append.
        sq.setMaximum(0);
        sq.open();
        // code_ comes from the constant append is called on, e.g. 执行失败.append writes 99999; create
        // and update fields get the same user and a fresh time, and version_ starts at 0.
        sq.append().
                setValue("information_", information).
                setValue("code_", getCode()).
                setValue("data_", data).
                setValue("msg_", msg).
                setValue("create_time_", new Datetime()).
                setValue("create_user_", handle.getUserCode()).
                setValue("update_time_", new Datetime()).
                setValue("update_user_", handle.getUserCode()).
                setValue("version_", 0);
        sq.post();
    }
}
