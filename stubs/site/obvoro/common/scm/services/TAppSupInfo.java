// Stand-in for the supply-chain server's TAppSupInfo: the suppliers of the corp the call runs as (table supinfo).
package site.obvoro.common.scm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("TAppSupInfo")
@Scope("prototype")
public class TAppSupInfo implements IService {

    /** The supplier Code_ of this corp as a row; no row when there is none. */
    @DataValidate(value = "Code_", name = "供应商代码")
    public DataSet Download(IHandle handle, DataRow headIn) {
        return find(handle, headIn.getString("Code_"));
    }

    /** The suppliers of this corp whose short name is ShortName_. */
    @DataValidate(value = "ShortName_", name = "供应商简称")
    public DataSet getSupAsShortName(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from supinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("ShortName_", headIn.getString("ShortName_")).build();
        query.add("order by Code_");
        query.openReadonly();
        return query.setOk();
    }

    /** The enabled suppliers of this corp whose code, short name or name holds SearchText_ (the supplier picker). */
    public DataSet Search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from supinfo");
        SqlWhere where = query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Disable_", false);
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_").trim();
            where.AND().like("Code_", text, SqlWhere.LinkOptionEnum.All).or().like("ShortName_", text, SqlWhere.LinkOptionEnum.All)
                    .or().like("Name_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        query.add("order by Code_");
        query.openReadonly();
        return query.setOk();
    }

    /** The supplier Code_ of this corp in the head; fails when there is none. */
    @DataValidate(value = "Code_", name = "供应商代码")
    public DataSet DownLoadSingle_1(IHandle handle, DataRow headIn) throws DataValidateException {
        String code = headIn.getString("Code_");
        DataSet found = find(handle, code);
        DataValidateException.stopRun(String.format("供应商 %s 不存在", code), found.eof());
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(found.current());
        return dataOut.setOk();
    }

    private DataSet find(IHandle handle, String code) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from supinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        query.openReadonly();
        return query.setOk();
    }
}
