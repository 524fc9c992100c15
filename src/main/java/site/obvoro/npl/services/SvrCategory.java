/*
 * Maintains the category rows of the caller's account set, where each category sits under a parent
 * code and gets a code made of that parent code plus a numeric serial. append makes one scan of
 * the siblings under the parent that both detects a same-name duplicate and finds the highest
 * serial, then inserts within the same transaction. syncAppend runs append locally and then calls
 * the same remote append for each sub account set. The two lookups return plain query results by
 * code or by trimmed name.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.entity.CategoryEntity;
import site.obvoro.npl.FplServices;

/**
 * 本帐套的类别资料（车辆能源类型等）。类别的上级代码为其类型代码，新增的编号为上级代码加 4 位流水号。
 */
@Component
@Scope("prototype")
public class SvrCategory implements IService {

    @Description("根据编号查询类别")
    @DataValidate(value = "code_", name = "类别代码", message = "%s 不能为空")
    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", CategoryEntity.TABLE);
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("code_", headIn.getString("code_")).build();
        query.openReadonly();
        return query.setOk();
    }

    @Description("根据名称查询类别")
    @DataValidate(value = "name_", name = "类别名称", message = "%s 不能为空")
    public DataSet getCategoryByName(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", CategoryEntity.TABLE);
        // The name is trimmed here because append trims before storing. parent_code_, when
        // supplied, limits the name match to one category type.
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo()).eq("name_", headIn.getString("name_").trim());
        if (headIn.hasValue("parent_code_")) {
            where.eq("parent_code_", headIn.getString("parent_code_"));
        }
        where.build();
        query.add("order by code_");
        query.openReadonly();
        return query.setOk();
    }

    @Description("新增类别，按 disable_ 停用，同类型同名的已存在时返回已有的")
    @DataValidates({ @DataValidate(value = "parent_code_", name = "上级代码", message = "%s 不能为空"),
            @DataValidate(value = "name_", name = "类别名称", message = "%s 不能为空") })
    public DataSet append(IHandle handle, DataRow headIn) {
        String parentCode = headIn.getString("parent_code_");
        String name = headIn.getString("name_").trim();
        boolean disable = headIn.getBoolean("disable_");
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", CategoryEntity.TABLE);
            query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("parent_code_", parentCode).build();
            query.open();
            int serial = 0;
            while (query.fetch()) {
                String code = query.getString("code_");
                // An exact, case-sensitive match of a stored name against the trimmed input
                // returns that existing row without writing anything.
                if (query.getString("name_").equals(name)) {
                    DataSet dataOut = new DataSet();
                    // The query holds every sibling row, so copying only the current row gives the
                    // caller a one-row result.
                    dataOut.append().current().copyValues(query.current());
                    return dataOut.setOk();
                }
                // Only codes made of the parent code followed by 1 to 9 digits count toward the
                // serial, and the nine-digit limit keeps parseInt within int range. With parent NY
                // and siblings NY0001 and NY0007, serial ends at 7 and the new code is NY0008; a
                // sibling NYX1 is ignored.
                if (code.startsWith(parentCode) && code.substring(parentCode.length()).matches("\\d{1,9}")) {
                    serial = Math.max(serial, Integer.parseInt(code.substring(parentCode.length())));
                }
            }
            query.append();
            query.setValue("corp_no_", handle.getCorpNo());
            // %04d pads to at least four digits, so after serial 9999 the next code is the parent
            // code plus 10000.
            query.setValue("code_", parentCode + String.format("%04d", serial + 1));
            query.setValue("name_", name);
            query.setValue("parent_code_", parentCode);
            query.setValue("disable_", disable);
            query.setValue("create_user_", handle.getUserCode());
            query.setValue("create_date_", new Datetime());
            query.setValue("update_user_", handle.getUserCode());
            query.setValue("update_date_", new Datetime());
            query.post();
            tx.commit();
            DataSet dataOut = new DataSet();
            dataOut.append().current().copyValues(query.current());
            return dataOut.setOk();
        }
    }

    @Description("集团业务中心新增类别，并同步新增到各下属帐套")
    @DataValidates({ @DataValidate(value = "parent_code_", name = "上级代码", message = "%s 不能为空"),
            @DataValidate(value = "name_", name = "类别名称", message = "%s 不能为空") })
    public DataSet syncAppend(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        // The local append commits in its own transaction before any remote call. A remote failure
        // thrown by getDataOutElseThrow stops the loop but leaves the local row and the earlier
        // sub account sets written. A rerun is absorbed by append's name match. Each account set
        // numbers codes from its own siblings, so the same category can get different codes in
        // different account sets.
        DataSet dataOut = append(handle, headIn);
        for (String corpNo : ObvoroCommon.getSubCorpMap(handle).keySet()) {
            FplServices.SvrCategory.append.callRemote(new RemoteToken(handle, corpNo), headIn).getDataOutElseThrow();
        }
        return dataOut;
    }
}
