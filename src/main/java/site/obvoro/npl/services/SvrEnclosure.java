/*
 * Reads and maintains an object's attachment rows, where status_ separates the current main image
 * (未删除), replacement images (替补) and soft-deleted rows (删除). search, searchNew and authSearch
 * differ only in which corp they pass to searchMain, which returns current main images;
 * searchAccessorysAndReplacement also returns the replacements. The two methods that can create a
 * main image, appendAccessorysAndReplacement and modifyReplacement, first call demoteMain, so the
 * previous main image of the same obj_code_, type_ and obj_type_ becomes a replacement before
 * another row takes 未删除. Statuses are stored and filtered as enum ordinals, so the order of the
 * Status constants must match the stored numbers.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.npl.entity.PAccessorysEntity;

/**
 * 附件(p_accessory)：每个对象(obj_code_ + type_ + obj_type_)最多一张主图(未删除)，其余为替补，删除的标记为删除。
 */
@Component
@Scope("prototype")
public class SvrEnclosure implements IService {

    @Description("查询对象的附件(主图)，corp_no_want_ 为空时查询当前帐套")
    @DataValidate(value = "obj_code_", name = "对象代码", message = "%s 不能为空")
    public DataSet search(IHandle handle, DataRow headIn) {
        String corpNo = headIn.hasValue("corp_no_want_") ? headIn.getString("corp_no_want_") : handle.getCorpNo();
        return searchMain(handle, corpNo, headIn);
    }

    @Description("查询对象的附件(主图)")
    @DataValidate(value = "obj_code_", name = "对象代码", message = "%s 不能为空")
    public DataSet searchNew(IHandle handle, DataRow headIn) {
        // Unlike search and authSearch this takes no corp override, so it only reads the caller's
        // own account set.
        return searchMain(handle, handle.getCorpNo(), headIn);
    }

    @Description("查询对象的认证附件(主图)，corp_no_ 为空时查询当前帐套")
    @DataValidate(value = "obj_code_", name = "对象代码", message = "%s 不能为空")
    public DataSet authSearch(IHandle handle, DataRow headIn) {
        // Same path as search, but the override key is corp_no_ rather than corp_no_want_.
        String corpNo = headIn.hasValue("corp_no_") ? headIn.getString("corp_no_") : handle.getCorpNo();
        return searchMain(handle, corpNo, headIn);
    }

    /**
     * Shared by the three search methods: filters by corp, object code and, when given, type_, and
     * returns only 未删除 rows, so replacement and deleted images are excluded. obj_type_ is not
     * filtered, so one object can yield several rows, one per obj_type_ that has a main image.
     */
    private DataSet searchMain(IHandle handle, String corpNo, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", PAccessorysEntity.TABLE);
        SqlWhere where = query.addWhere().eq("corp_no_", corpNo).eq("obj_code_", headIn.getString("obj_code_"));
        // Without type_ the query spans every type_ of the object.
        if (headIn.hasValue("type_")) {
            where.eq("type_", headIn.getString("type_"));
        }
        where.eq("status_", PAccessorysEntity.Status.未删除.ordinal()).build();
        // Orders by UID_ so repeated calls return rows in the same order.
        query.add("order by UID_");
        query.openReadonly();
        return query.setOk();
    }

    @Description("查询对象某类证件的主图及替补图，images_path_ 为显示地址")
    @DataValidates({@DataValidate(value = "obj_code_", name = "对象代码", message = "%s 不能为空"),
            @DataValidate(value = "obj_type_", name = "对象分类", message = "%s 不能为空")})
    public DataSet searchAccessorysAndReplacement(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", PAccessorysEntity.TABLE);
        // Unlike searchMain, type_ and obj_type_ are always part of the filter and the corp is
        // always the caller's, and both 未删除 and 替补 rows match, so the main image and its
        // replacements come back together.
        query.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .eq("obj_code_", headIn.getString("obj_code_"))
                .eq("type_", headIn.getString("type_"))
                .eq("obj_type_", headIn.getString("obj_type_"))
                .in("status_", List.of(PAccessorysEntity.Status.未删除.ordinal(), PAccessorysEntity.Status.替补.ordinal()))
                .build();
        query.add("order by UID_");
        query.openReadonly();
        // 文件路径即可直接显示
        for (DataRow row : query.records()) {
            // images_path_ is added only to the returned rows; nothing is written back to the
            // table.
            row.setValue("images_path_", row.getString("path_"));
        }
        return query.setOk();
    }

    @Description("删除附件，UID_ 可为逗号分隔的多个")
    @DataValidates({@DataValidate(value = "UID_", name = "附件编号", message = "%s 不能为空"),
            @DataValidate(value = "obj_code_", name = "对象代码", message = "%s 不能为空")})
    public boolean delete(IHandle handle, DataRow headIn) throws DataValidateException {
        String objCode = headIn.getString("obj_code_");
        try (Transaction tx = new Transaction(handle)) {
            // A UID_ value such as "12, ,15" splits into "12", " " and "15"; the blank entry is
            // skipped and the others are trimmed, so attachments 12 and 15 are processed.
            for (String uid : headIn.getString("UID_").split(",")) {
                if (Utils.isEmpty(uid.trim())) {
                    continue;
                }
                // The entity is opened by objCode and the trimmed uid together.
                EntityOne<PAccessorysEntity> one = EntityOne.open(handle, PAccessorysEntity.class, objCode, uid.trim());
                if (one.isEmpty()) {
                    // Throwing here means commit is never reached, so earlier updates in this call
                    // are not committed; the message shows the uid before trimming.
                    throw new DataValidateException(String.format("附件 %s 不存在", uid));
                }
                // Soft delete: the row stays and only status_ changes, so status-filtered searches
                // drop it. Deleting a main image does not promote a replacement; modifyReplacement
                // does that.
                one.update(item -> item.setStatus_(PAccessorysEntity.Status.删除));
            }
            tx.commit();
        }
        return true;
    }

    @Description("新增附件：新附件为主图，同类原主图转为替补")
    public DataSet appendAccessorysAndReplacement(IHandle handle, DataSet dataIn) throws DataValidateException {
        // Each input row becomes a new main image of its obj_code_, type_ and obj_type_; the
        // output holds one row per input row, in input order.
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow row : dataIn.records()) {
                // obj_code_ is checked per row, so a bad row midway throws after earlier rows were
                // written but before commit.
                DataValidateException.stopRun("对象代码 不能为空", !row.hasValue("obj_code_"));
                String objCode = row.getString("obj_code_");
                String type = row.getString("type_");
                String objType = row.getString("obj_type_");
                // Demotion must run before the insert; if it ran after, the filter on 未删除 would
                // also catch the new row and demote it. The returned EntityMany is reused for the
                // insert.
                EntityMany<PAccessorysEntity> many = demoteMain(handle, objCode, type, objType);
                many.insert(item -> {
                    item.setObj_code_(objCode);
                    item.setType_(type);
                    item.setObj_type_(objType);
                    item.setName_(row.getString("name_"));
                    item.setSuffix_(row.getString("suffix_"));
                    item.setSite_(row.getLong("site_"));
                    item.setPath_(row.getString("path_"));
                    item.setFile_key_(row.getString("file_key_"));
                    item.setRemark_(row.getString("remark_"));
                    item.setScan_type_(row.getInt("scan_type_"));
                    // Set explicitly so the new row is the main image regardless of any status_ in
                    // the input.
                    item.setStatus_(PAccessorysEntity.Status.未删除);
                });
                // Copies the last record of many's data set, the row just appended by insert, so
                // the output holds the stored new row.
                dataOut.append().copyRecord(many.dataSet().records().get(many.size() - 1));
            }
            tx.commit();
        }
        return dataOut.setOk();
    }

    @Description("将替补图(path_ 相同者；未传 path_ 时最新一张)设为主图，原主图转为替补")
    @DataValidates({@DataValidate(value = "obj_code_", name = "对象代码", message = "%s 不能为空"),
            @DataValidate(value = "obj_type_", name = "对象分类", message = "%s 不能为空")})
    public DataSet modifyReplacement(IHandle handle, DataRow headIn) {
        // Promotes one replacement to main image; type_ is not validated, so its value is used as
        // sent.
        String objCode = headIn.getString("obj_code_");
        String type = headIn.getString("type_");
        String objType = headIn.getString("obj_type_");
        DataSet dataOut = new DataSet();
        EntityMany<PAccessorysEntity> spares = EntityMany.open(handle, PAccessorysEntity.class,
                where -> where.eq("obj_code_", objCode).eq("type_", type).eq("obj_type_", objType)
                        .eq("status_", PAccessorysEntity.Status.替补.ordinal()));
        // With path_ the first replacement whose path_ equals it is chosen; without it the one
        // with the largest UID_, e.g. replacements with UIDs 7, 12 and 9 pick 12.
        PAccessorysEntity chosen = headIn.hasValue("path_")
                ? spares.stream().filter(item -> headIn.getString("path_").equals(item.getPath_())).findFirst().orElse(null)
                : spares.stream().reduce((a, b) -> a.getUID_() > b.getUID_() ? a : b).orElse(null);
        // No matching replacement returns an empty ok result and leaves the current main image
        // untouched.
        if (chosen == null) {
            return dataOut.setOk();
        }
        try (Transaction tx = new Transaction(handle)) {
            // Demotion runs before promotion in the same transaction; in the other order the
            // promoted row would already be 未删除 and would be demoted again.
            demoteMain(handle, objCode, type, objType);
            // The chosen row is reopened by key and updated there, not through spares, and its
            // updated record is copied to the output.
            EntityOne.open(handle, PAccessorysEntity.class, objCode, String.valueOf(chosen.getUID_()))
                    .update(item -> item.setStatus_(PAccessorysEntity.Status.未删除))
                    .dataSet().records().forEach(row -> dataOut.append().copyRecord(row));
            tx.commit();
        }
        return dataOut.setOk();
    }

    // 同类的主图转为替补
    private EntityMany<PAccessorysEntity> demoteMain(IHandle handle, String objCode, String type, String objType) {
        // Loads only 未删除 rows of the triple and updates all of them; when there is no main image
        // nothing changes. The returned set still holds those rows, now 替补, which is where append
        // inserts the new row.
        EntityMany<PAccessorysEntity> many = EntityMany.open(handle, PAccessorysEntity.class,
                where -> where.eq("obj_code_", objCode).eq("type_", type).eq("obj_type_", objType)
                        .eq("status_", PAccessorysEntity.Status.未删除.ordinal()));
        many.updateAll(item -> item.setStatus_(PAccessorysEntity.Status.替补));
        return many;
    }
}
