/*
 * Serves the car type table of the caller's account set: a filtered list, lookups by code or by
 * trimmed name, and an insert-if-absent by name. append runs the name lookup and, only when
 * nothing matches, the code allocation in nextCode inside one transaction, so choosing the number
 * and inserting the row commit together. downloadCarType reuses download unchanged.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.npl.entity.CarTypeEntity;

/**
 * 车辆类型。新增的编号为帐套内最大数字编号加 1，至少 4 位（0001、0002 …）。
 */
@Component
@Scope("prototype")
public class SvrCarType implements IService {

    @Description("查询车辆类型")
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", CarTypeEntity.TABLE);
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        // Each filter applies only when its field has a value. name_ is trimmed to match how
        // append stores names, while code_ is compared exactly as given.
        if (headIn.hasValue("code_")) {
            where.eq("code_", headIn.getString("code_"));
        }
        if (headIn.hasValue("name_")) {
            where.eq("name_", headIn.getString("name_").trim());
        }
        if (headIn.hasValue("enable_")) {
            where.eq("enable_", headIn.getBoolean("enable_"));
        }
        where.build();
        query.add("order by code_");
        // Only a positive max_record caps the rows; zero or absent leaves setMaximum uncalled.
        if (headIn.getInt("max_record") > 0) {
            query.setMaximum(headIn.getInt("max_record"));
        }
        query.openReadonly();
        return query.setOk();
    }

    @Description("根据编号查询车辆类型")
    @DataValidate(value = "code_", name = "车辆类型编号", message = "%s 不能为空")
    public DataSet download(IHandle handle, DataRow headIn) {
        return EntityOne.open(handle, CarTypeEntity.class, headIn.getString("code_")).dataSet().setOk();
    }

    @Description("根据编号查询车辆类型名称")
    @DataValidate(value = "code_", name = "车辆类型编号", message = "%s 不能为空")
    public DataSet downloadCarType(IHandle handle, DataRow headIn) {
        return download(handle, headIn);
    }

    @Description("根据名称查询车辆类型")
    @DataValidate(value = "name_", name = "车辆类型名称", message = "%s 不能为空")
    public DataSet downloadByName(IHandle handle, DataRow headIn) {
        return EntityMany.open(handle, CarTypeEntity.class, where -> where.eq("name_", headIn.getString("name_").trim()))
                .dataSet().setOk();
    }

    @Description("新增车辆类型，按 enable_ 启用（未传时启用），同名的已存在时返回已有的")
    @DataValidate(value = "name_", name = "车辆类型名称", message = "%s 不能为空")
    public DataSet append(IHandle handle, DataRow headIn) {
        String name = headIn.getString("name_").trim();
        // Uses exists rather than hasValue, so an absent enable_ means enabled, while a supplied
        // false creates the type disabled.
        boolean enable = !headIn.exists("enable_") || headIn.getBoolean("enable_");
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<CarTypeEntity> carType = EntityOne.open(handle, CarTypeEntity.class, where -> where.eq("name_", name));
            // The lambda runs only when no row with this name was found, so an existing type keeps
            // its own code and enable_ even if this call asked for something else.
            carType.orElseInsert(item -> {
                item.setCode_(nextCode(handle));
                item.setName_(name);
                item.setEnable_(enable);
            });
            tx.commit();
            return carType.dataSet().setOk();
        }
    }

    /**
     * Takes the largest code in the account set that is made only of digits; the regexp keeps
     * codes with letters out of the unsigned cast. %04d pads to at least four digits without
     * truncating: a max of 12 gives 0013, and a max of 12345 gives 12346.
     */
    private static String nextCode(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select max(cast(code_ as unsigned)) as max_ from %s", CarTypeEntity.TABLE);
        query.addWhere().eq("corp_no_", handle.getCorpNo()).build();
        query.add("and code_ regexp '^[0-9]+$'");
        query.openReadonly();
        return String.format("%04d", query.getLong("max_") + 1);
    }
}
