package site.obvoro.npl.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import java.util.HashMap;
import java.util.Map;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.CategoryEntity;
import site.obvoro.common.admin.options.corp.EnableBusiCenterMode;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.UIEnclosureDom;
import site.obvoro.npl.UIFilesUpload;
import site.obvoro.npl.entity.ImportLogEntity;

@Webform(module = "FrmCarManager", name = "车辆资料管理", group = MenuGroupEnum.基本设置)
@Description("车辆管理基本信息")
@Component
@Permission("logistics.data.car")
@Scope("prototype")
public class FrmPCarRegistration extends CustomForm implements IimportExcel {
    
    /**
     * Each column pairs a field code with its sheet header. The headers marked with * are fleet
     * name and plate number.
     */
    public IPage importExcel2() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel2");
        page.addColumn("fleet_name_", "车队名称*");
        page.addColumn("car_num_", "车牌号*");
        page.addColumn("color_code_", "车牌颜色");
        page.addColumn("license_no_", "道路运输证字号");
        page.addColumn("car_type_", "车辆类型");
        page.addColumn("vehicle_fabric_", "车辆结构");
        page.addColumn("owner_", "所有人");
        page.addColumn("nature_of_use_", "使用性质");
        page.addColumn("issuing_authority_", "发证机关");
        page.addColumn("registration_date_", "注册日期");
        page.addColumn("date_of_issue_", "发证日期");
        page.addColumn("car_energy_type_", "车辆能源类型");
        page.addColumn("approved_load_", "核定载重");
        page.addColumn("total_mass_", "总质量");
        page.addColumn("car_length_", "车长");
        page.addColumn("car_height_", "车高");
        page.addColumn("car_width_", "车宽");
        page.addColumn("car_color_", "车辆颜色");
        page.addColumn("affiliated_type_", "经营类型");
        page.addColumn("gps_platform_", "所属GPS平台");
        page.addColumn("name_", "绑定司机姓名");
        page.addColumn("phone_num_", "联系电话");
        page.addColumn("acquisition_status_", "购置信息");
        page.addColumn("car_brand_", "车辆品牌");
        page.addColumn("engine_no_", "发动机编号");
        page.addColumn("mandatory_scrap_date_", "强制报费时间");
        page.addColumn("preparation_quality_", "装备质量");
        page.addColumn("model_number_", "品牌型号");
        page.addColumn("certificate_organ_", "核发机关");
        page.addColumn("cartoon_no_", "闽卡通号");
        return page.show();
    }

    /**
     * These maps cache name-to-code lookups across all rows of one import. They are instance
     * fields, and the prototype scope gives each form instance its own copies.
     */
    public Map<String, String> carTypeMap = new HashMap<>();
    public Map<String, String> energyMap = new HashMap<>();

    @Override
    public void importBefore(IHandle handle) throws Exception {
        ServiceSign getCarTypeName = FplServices.SvrCarType.search.callLocal(handle);
        // On failure the message is stored under the key "msg" instead of throwing. The forEach
        // below still runs over whatever dataOut holds.
        if (getCarTypeName.isFail()) {
            carTypeMap.put("msg", getCarTypeName.dataOut().message());
        }
        getCarTypeName.dataOut().forEach(row -> {
            carTypeMap.put(row.getString("name_"), row.getString("code_"));
        });
        // Energy types are read from the central category list for corp "000000" through a
        // CenterToken, not from this corp's own data.
        ServiceSign getEnergyName = AdminServices.SvrCategoryCommon.search.callRemote(new CenterToken(handle),
                DataRow.of("parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(), "corp_no_", "000000"));
        if (getEnergyName.isFail()) {
            energyMap.put("msg", getEnergyName.dataOut().message());
        }
        getEnergyName.dataOut().forEach(row -> {
            energyMap.put(row.getString("name_"), row.getString("code_"));
        });
    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow rowIn) {
        // A "msg" key marks that a lookup in importBefore failed. From then on every row is
        // rejected with that message before any service call.
        if (carTypeMap.containsKey("msg")) {
            return new ImportResult(false, 0, carTypeMap.get("msg")).fail();
        }
        if (energyMap.containsKey("msg")) {
            return new ImportResult(false, 0, energyMap.get("msg")).fail();
        }
        String carType;
        // The car type is trimmed before lookup, so names differing only in surrounding spaces map
        // to the same code.
        String car_type = rowIn.getString("car_type_").trim();
        if (!Utils.isEmpty(car_type)) {
            if (carTypeMap.containsKey(car_type)) {
                carType = carTypeMap.get(car_type);
            } else {
                ServiceSign carTypeSvr = FplServices.SvrCarType.append.callLocal(handle, DataRow.of("name_", car_type));
                if (carTypeSvr.isFail()) {
                    return new ImportResult(false, 0, carTypeSvr.dataOut().message()).fail();
                }
                // The newly created type is cached so that later rows with the same name reuse its
                // code instead of appending again.
                carTypeMap.put(car_type, carTypeSvr.dataOut().current().getString("code_"));
                carType = carTypeMap.get(car_type);
            }
        } else {
            // An empty car type is never cached, so this append runs again for every row without a
            // type.
            ServiceSign carTypeSvr = FplServices.SvrCarType.append.callLocal(handle, DataRow.of("name_", "默认车辆类型"));
            if (carTypeSvr.isFail()) {
                return new ImportResult(false, 0, carTypeSvr.dataOut().message()).fail();
            }
            carType = carTypeSvr.dataOut().getString("code_");
        }
        String energyType;
        String energy_type = rowIn.getString("car_energy_type_");
        if (!Utils.isEmpty(energy_type)) {
            if (energyMap.containsKey(energy_type)) {
                energyType = energyMap.get(energy_type);
            } else {
                ServiceSign energySvr;
                // The sync variant of append is used only when business-center mode is on and this
                // corp is the service center. Otherwise the local append is used.
                if (EnableBusiCenterMode.isOn(handle) && ObvoroCommon.isServiceCenter(handle)) {
                    energySvr = FplServices.SvrCategory.syncAppend.callLocal(handle,
                            DataRow.of("parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(), "name_", energy_type));
                } else {
                    energySvr = FplServices.SvrCategory.append.callLocal(handle,
                            DataRow.of("parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(), "name_", energy_type));
                }
                if (energySvr.isFail()) {
                    return new ImportResult(false, 0, energySvr.dataOut().message()).fail();
                }
                energyMap.put(energy_type, energySvr.dataOut().current().getString("code_"));
                energyType = energyMap.get(energy_type);
            }
        } else {
            // With no energy type given, the code is taken from the current record of the central
            // energy-type list.
            ServiceSign energySvr = AdminServices.SvrCategoryCommon.search.callRemote(new CenterToken(handle),
                    DataRow.of("parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(), "corp_no_", "000000"));
            if (energySvr.isFail()) {
                return new ImportResult(false, 0, energySvr.dataOut().message()).fail();
            }
            energyType = energySvr.dataOut().getString("code_");
        }
        // The resolved codes travel to the row service as the extra fields carType and energyType.
        rowIn.setValue("carType", carType);
        rowIn.setValue("energyType", energyType);
        ServiceSign svr =
                FplServices.SvrPCarRegistration.importExcelCarForRow.callLocal(handle, rowIn);
        String msg = "";
        boolean flag = true;
        if (svr.isFail()) {
            msg = "导入失败：" + svr.dataOut().message();
            flag = false;
        } else {
            // Messages returned by the service are joined after "导入成功：" with no separator.
            if (!svr.dataOut().eof()) {
                msg = "导入成功：";
                while (svr.dataOut().fetch()) {
                    msg += svr.dataOut().getString("msg");
                }
            } else {
                msg = "导入成功";
            }
        }
        // The UID_ is read only on success; a failed row reports 0.
        return new ImportResult(flag, flag ? svr.dataOut().getInt("UID_") : 0, msg,
                flag ? ImportResult.ImportRowStatusEnum.成功 : ImportResult.ImportRowStatusEnum.失败);
    }

    @Override
    public void importAfter(IHandle handle, DataSet importSuccess, ImportFileEntity importFile, ResultMessage result)
            throws Exception {
        // Each import run gets a new IM document number, and exactly one log row is written under
        // it.
        String TBNo_ = BuildTBNo.CreateOfTB(handle, TBType.IM);

        // 导入日志
        EntityOne.open(handle, ImportLogEntity.class, new String[]{TBNo_})
                .isPresentThrow(() -> new WorkingException(String.format("【%s】此单号已存在！！", TBNo_))).orElseInsert(entity -> {
                    entity.setFileName_(importFile.getFile_name_());
                    entity.setTbNo_(TBNo_);
                    // Both amount fields are always 0.0 for a vehicle import log.
                    entity.setAmount_(0.0);
                    entity.setInvoiceAmount_(0.0);
                    entity.setImportTotal_(importFile.getImport_total_row_());
                    entity.setImportType_(ImportLogEntity.ImportType.车辆);
                });
    }

    /**
     * All function codes are delegated to the default dispatcher.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Extension points that a plugin can implement to change this form's page, footer and licence
     * parts. This class only declares them.
     */
    public interface IFrmPCarRegistration_executeImpl extends PluginsImpl {
        void execute_addSearch(UICustomPage page, VuiForm vuiForm);

        void execute_addGrid(DataGrid gridView, UIForm uiForm, DataRow headIn);

        void execute_addSection(DataRow headIn, UISheetHelp part);

        void execute_addFooter(UIFooter footer, UIForm uiForm, DataRow headIn);

        void append_fleetNum(UIFormVertical form, DataRow headIn);

        void append_capitalInfo(UIFormVertical form, DataRow headIn);

        void append_cartoonNo(UIFormVertical form, DataRow headIn);

        void modify_Fotter(UIFooter footer, DataRow headIn);
        
        void modify_FooterBegin(UIFooter form, String carNum, boolean isNew);

        void modify_FooterEnd(UIFooter footer);

        void otherLicense_license(UIEnclosureDom enclosureDom, UIDiv div);

        void modify_wayLicense(UIFilesUpload wayLicense);

        void modify_otherLicense(UIFilesUpload otherLicense);

        void modify_license(CustomForm vuiForm, UIForm uiForm, UrlRecord urlRecord1, String carCount, boolean isManage);

        IPage groupCarCheck(CustomForm vuiForm);

        IPage syncToOrderCorp(CustomForm customForm);

        IPage batchAllowToTrafficBureau(CustomForm vuiForm);
    }

}
