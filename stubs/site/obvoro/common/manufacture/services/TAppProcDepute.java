// Stand-in for the manufacture server's TAppProcDepute: outsourcing (委外) detail lines of a fleet (table proc_depute_detail).
package site.obvoro.common.manufacture.services;

import java.util.HashSet;
import java.util.Set;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("TAppProcDepute")
@Scope("prototype")
public class TAppProcDepute implements IService {

    /**
     * The lines of department DeptCode_ in this corp dated from the day TBDate_From to the day
     * TBDate_To (each bound when given), newest first; with deleteRepeatData only the newest line
     * of each PartCode_ is kept.
     */
    @DataValidate(value = "DeptCode_", name = "部门代码")
    public DataSet Search_ProcDeputeBDetail(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CorpNo_,TBNo_,It_,TBDate_,DeptCode_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,Remark_");
        query.add("from proc_depute_detail");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("DeptCode_", headIn.getString("DeptCode_")).build();
        if (headIn.hasValue("TBDate_From"))
            query.add("and TBDate_>=%s", SqlWhere.literal(headIn.getDatetime("TBDate_From").toDayStart()));
        if (headIn.hasValue("TBDate_To"))
            query.add("and TBDate_<=%s", SqlWhere.literal(headIn.getDatetime("TBDate_To").toDayEnd()));
        query.add("order by TBDate_ desc,TBNo_ desc,It_ desc");
        query.openReadonly();
        if (headIn.getBoolean("deleteRepeatData")) {
            Set<String> parts = new HashSet<>();
            query.first();
            while (query.fetch()) {
                if (!parts.add(query.getString("PartCode_")))
                    query.delete();
            }
        }
        query.first();
        return query.setOk();
    }
}
