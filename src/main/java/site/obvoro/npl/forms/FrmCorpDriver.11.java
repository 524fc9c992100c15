package site.obvoro.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIDiv;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.npl.ApiServices;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.entity.ImportLogEntity;

@Webform(module = "FrmCarManager", name = "司机资料管理", group = MenuGroupEnum.基本设置)
@Description("维护司机基本信息")
@Component
@Permission("logistics.data.basics.driver")
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@LastModified(main = "张三", name = "张三", date = "2024-04-23")
public class FrmCorpDriver extends CustomForm implements IimportExcel {

    @Override
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        // The column codes must match the keys read from each row in importExecute, such as
        // driver_name_ and identity_card_.
        page.addColumn("driver_name_", "司机姓名*");
        page.addColumn("phone_num_", "联系电话*");
        page.addColumn("identity_card_", "身份证号*");
        page.addColumn("identity_issuing_authority_", "身份证发证机关");
        page.addColumn("identity_address_", "身份证地址");
        page.addColumn("start_time_", "身份证有效期起");
        page.addColumn("end_time_", "身份证有效期止");
        page.addColumn("patente_card_", "驾驶证号");
        page.addColumn("patente_no_", "驾驶证编号");
        page.addColumn("license_type_", "准驾车型");
        page.addColumn("license_address_", "驾驶证发证机关");
        page.addColumn("license_first_time_", "驾驶证初领时间");
        page.addColumn("license_start_time_", "驾驶证有效期起");
        page.addColumn("license_end_time_", "驾驶证有效期止");
        page.addColumn("business_qualification_no_", "从业资格证号");
        page.addColumn("qualification_start_date_", "有效期起");
        page.addColumn("qualification_end_date_", "有效期止");
        page.addColumn("q_issuing_authority_", "从业证发证机关");
        page.addColumn("type_", "员工类型");
        page.addColumn("payee_name_", "车队长姓名");
        page.addColumn("payee_id_card_", "车队长身份证号");
        page.addColumn("fleet_name_", "所属车队");
        page.addColumn("plate_name_", "所有人");
        page.addColumn("archives_no_", "档案编号");
        return page.show();
    }

    /**
     * Nothing needs preparing before rows are imported.
     */
    @Override
    public void importBefore(IHandle iHandle) throws Exception {

    }

    @Override
    public ImportResult importExecute(IHandle iHandle, DataRow row) {
        // The identity check runs first, so a row whose name and ID card fail the check never
        // reaches the driver import service.
        ServiceSign driverSvr = ApiServices.SvrIdentityCheck.execute
                .callLocal(iHandle, DataRow.of(
                        "name_", row.getString("driver_name_"),
                        "identity_card_", row.getString("identity_card_")));
        if (driverSvr.isFail()) {
            // On any failure the row reports UID 0 and carries the service's own message.
            return new ImportResult(false, 0, driverSvr.dataOut().message()).fail();
        }
        ServiceSign svr = FplServices.SvrDriverDetalis.importExcelForRow.callLocal(iHandle, row);
        if (svr.isFail()) {
            return new ImportResult(false, 0, svr.dataOut().message()).fail();
        }
        // A call that succeeds can still report an unprocessed row through "process"; UID_ and msg
        // are passed through as returned.
        return new ImportResult(svr.dataOut().getBoolean("process"),
                svr.dataOut().getInt("UID_"),
                svr.dataOut().getString("msg"));
    }

    @Override
    public void importAfter(IHandle iHandle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage tb) throws Exception {
        // A fresh IM number is generated for each import file, and one log record is written under
        // it.
        var tbNo = BuildTBNo.CreateOfTB(iHandle, TBType.IM);
        // An existing log under the new number aborts with WorkingException instead of overwriting
        // it.
        EntityOne.open(iHandle, ImportLogEntity.class, tbNo)
                .isPresentThrow(() -> new WorkingException(String.format("【%s】此单号已存在！！", tbNo))).orElseInsert(i -> {
                    i.setFileName_(importFileEntity.getFile_name_());
                    i.setTbNo_(tbNo);
                    // The amount fields are fixed at zero for driver imports; only the file name
                    // and row total come from the import.
                    i.setAmount_(0.0);
                    i.setInvoiceAmount_(0.0);
                    i.setImportTotal_(importFileEntity.getImport_total_row_());
                    i.setImportType_(ImportLogEntity.ImportType.司机);
                });
    }

    /**
     * Plugin hooks for this form; each method receives the handle or form parts to extend.
     */
    public interface FrmCorpDriver_executeImpl extends PluginsImpl {
        void execute_section(IHandle handle, UISheetUrl sheetUrl);

        void execute_field(CustomForm self, VuiChunk vuiMain, SsrChunkStyleCommon vuiStyle, DataGrid dg, DataSet dataSet);

        void modify_section(IHandle handle, UISheetUrl main, DataRow head);

        void modify_tableCard(IHandle handle, DataRow head, UIDiv tabCard);
    }
}
