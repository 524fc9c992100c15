package site.obvoro.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.DriverServices;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.driver.DriverToken;
import site.obvoro.common.gateway.launcher.ChainsLauncherSign;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.entity.DriverInfoEntity;

@Webform(module = "FrmCarManager", name = "司机资料管理", group = MenuGroupEnum.基本设置)
@Description("维护司机基本信息")
@Component
@Permission("logistics.data.basics.driver")
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-04-23")
public class FrmCorpDriver extends CustomForm implements IimportExcel {

    public IPage modifyDriverType() {
        var page = new UICustomPage(this);
        page.addScriptFile("js/modifyDocument-7.js");
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        // On phone each row is an li, otherwise a tr. Changing a select named type_ marks its
        // enclosing row with role='edit'. The select rendered at line 128 must keep that name for
        // this to fire.
        page.addScriptCode(html -> html.print("""
                let dom = isPhone() ? 'li' : 'tr';
                $("select[name='type_']").on('change', function(){$(this).closest(dom).attr('role', 'edit')});
                """));
        {
            var helper = new UISheetHelp(page.getToolBar(this));
            helper.setCaption("操作说明");
            helper.addLine("修改子公司司机类型");
        }

        String phoneNum = this.getRequest().getParameter("phoneNum");
        // Both parameters are required. Together they select the driver, and phoneNum also builds
        // the back link.
        if (Utils.isEmpty(phoneNum)) {
            return page.setMessage("司机手机号不允许为空");
        }
        String driverUserCode = this.getRequest().getParameter("driverUserCode");
        if (Utils.isEmpty(driverUserCode)) {
            return page.setMessage("司机用户代码不允许为空");
        }

        UIHeader header = page.getHeader();
        header.addLeftMenu(String.format("FrmCorpDriver.modify?phoneNum=%s", phoneNum), "司机内容");
        header.setPageTitle("修改司机类型");

        Optional<OurInfoEntity> optionalOurInfo = OurInfoList.get(this.getCorpNo());
        if (optionalOurInfo.isEmpty()) {
            return page.setMessage("未查询到当前帐套信息");
        }

        var sign = FplServices.SvrDriverInfoBase.search.callLocal(this,
                DataRow.of("phone_num_", phoneNum, "driver_user_code_", driverUserCode));
        if (sign.isFail()) {
            return page.setMessage(sign.message());
        }
        // The search succeeded but matched no driver.
        if (sign.dataOut().eof()) {
            return page.setMessage("未查询到当前司机信息");
        }

        DataRow carRow = sign.dataOut().current();
        // group_name_ is filled from the current account's short name, not from the driver search.
        // It exists only to display the read-only company field.
        carRow.setValue("group_name_", optionalOurInfo.get().getShortName_());

        var form = page.createForm();
        form.setRecord(carRow);
        {
            // 第一行
            var field = new StringField(form, "司机用户代码", "driver_user_code_");
            field.setHidden(true);
            field = new StringField(form, "集团公司", "group_name_");
            field.setReadonly(true);
            field = new StringField(form, "司机姓名", "name_");
            field.setReadonly(true);

            // 第二行
            var fType = new OptionField(form, "司机类型", "type_");
            fType.copyValues(DriverInfoEntity.Type.values());
            fType.setReadonly(true);
        }

        try {
            var svr = FplServices.SvrDriverDetalis.searchDriverType.callLocal(this, DataRow.of("driver_user_code_", driverUserCode));
            if (svr.isFail()) {
                return page.setMessage(svr.message());
            }
            var myForm = new UIForm(page.getContent());
            myForm.setId("form1").setRole("modify");

            var grid = page.createGrid(myForm, svr.dataOut());
            var f2 = new StringField(grid, "所属公司", "corp_no_");
            var f3 = new StringField(grid, "司机用户代码", "driver_user_code_");
            var f = new StringField(grid, "所属公司", "corp_name_", 3);
            var f1 = new StringField(grid, "司机姓名", "name_", 3);
            var f4 = new OptionField(grid, "司机类型", "type_", 3);

            f4.createText((record, html) -> {
                html.println("<select id='type_' name='type_'>");
                for (var type : DriverInfoEntity.Type.values()) {
                    html.println("<option value='%s'", type.ordinal());
                    // Each option's value is the constant's ordinal, and the stored type_ is
                    // matched against it as a string. Reordering or inserting
                    // DriverInfoEntity.Type constants therefore changes what saved numbers mean.
                    // For example, the third constant is written and selected as '2'.
                    if (String.valueOf(type.ordinal()).equals(record.getString("type_")))
                        html.println(" selected");
                    html.println(">%s</option>", type.name());
                }
                html.println("</select>");
            });

            var footer = page.getFooter();
            if (this.getClient().isPhone()) {
                // On phone, corp_no_ is printed as a hidden input named corp_no_ and the field's
                // own name is blanked. The company code stays in the row markup without a visible
                // caption.
                f2.createText((record, html) -> {
                    html.println(
                            "<input style=\"display: none;\" autocomplete=\"off\" name=\"corp_no_\" id=\"corp_no_\" type=\"text\" value=\"%s\" readonly>",
                            record.getString("corp_no_"));
                }).setName("");
                grid.addLine().addItem(f2).setTable(true);

                grid.addLine().addItem(f).setTable(true);
                grid.addLine().addItem(f4).setTable(true);
                footer.addButton("保存", "javascript:saveTran_phone('FrmCorpDriver.saveData', this);");
            } else {
                // The desktop save posts through saveTran, and the phone layout uses
                // saveTran_phone. Both post to saveData.
                footer.addButton("保存", "javascript:saveTran('FrmCorpDriver.saveData', this);");
            }
        } catch (Exception e) {
            return page.setMessage(e.getMessage());
        }

        return page;
    }

    public Object saveData() throws IOException {
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.modifyDriverType")) {
            String val = this.getRequest().getParameter("data");
            DataSet dataSet = new DataSet();
            dataSet.setJson(val);
            var svr = FplServices.SvrDriverDetalis.modifyDriverType.callLocal(this, dataSet);
            var jsonPage = new JsonPage(this);
            return jsonPage.setResultMessage(svr.isOk(), svr.isOk() ? "保存成功" : svr.message());
        }
    }

    public IPage updateDriverPhone() {
        var driverUserCode = getRequest().getParameter("driverUserCode");
        var oldPhoneNum = getRequest().getParameter("phoneNum");
        var jspPage = new UICustomPage(this);

        // 顶部信息
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("修改司机手机号");

        // 说明
        var toolbar = jspPage.getToolBar(this);
        var helper = new UISheetHelp(toolbar);
        helper.addLine(" 修改司机手机号后：");
        helper.addLine("1. 该司机如果原来有其他可以切换的帐号将不能再切换到原有关联帐号");
        helper.addLine("2. 司机登录用的手机号也会修改，以后登录需要用新手机号");
        helper.addLine("3. 该司机在所有企业下的司机档案中的手机号都将修改成新的手机号");
        helper.addLine("4. 如果有旧手机号下绑定多个帐号，且有微信登录，微信登录将失效，需要重新使用微信登录授权一次");
        helper.addLine("5. 如果旧手机号有对应员工，对应员工手机号也将更新成新的手机号");
        helper.addLine("<span style='color:red'>请谨慎修改！</span>");

        var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.updateDriverPhone");

        try {
            // 查询司机信息
            ServiceSign driverSvr = FplServices.SvrDriverInfoBase.search.callLocal(this, DataRow.of("driver_user_code_", driverUserCode));
            if (driverSvr.isFail(jspPage::setMessage)) {
                return jspPage;
            }

            var form = jspPage.createForm();
            var dataOut = driverSvr.dataOut();
            form.setRecord(dataOut.current());

            var footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

            var field = new StringField(form, "司机姓名", "name_");
            field.setReadonly(true);

            field = new StringField(form, "身份证号", "identity_card_");
            field.setReadonly(true);

            field = new StringField(form, "旧手机号", "phone_num_");
            field.setReadonly(true);

            field = new StringField(form, "新手机号", "new_phone_num_");
            // The pattern asks for 11 digits starting with 1. Below, this method itself only
            // checks for empty and for a repeat of the old number.
            field.setPattern("1\\d{10}").setPlaceholder("请填入正确的手机号格式").setMark("需填写正确的手机号格式");

            // This copies submitted request values into the form record, so new_phone_num_ can be
            // read from form.current() below.
            form.readAll();

            String submit = this.getRequest().getParameter("opera");
            // The save button at line 205 submits with opera=modify. Any other request only
            // renders the form and shows a pending message.
            if (submit != null && "modify".equals(submit)) {
                // 如果是提交数据，自动修改用户信息
                String newPhoneNum = form.current().getString("new_phone_num_");
                if (Utils.isEmpty(newPhoneNum)) {
                    return jspPage.setMessage("新手机号不能为空");
                }
                // This compares against the phoneNum request parameter, not the phone_num_ loaded
                // into the form.
                if (newPhoneNum.equals(oldPhoneNum)) {
                    return jspPage.setMessage("新手机号不能与旧手机号一致");
                }

                // 查询新手机号是否已被其他司机使用
                DataSet dataSet = FplServices.SvrDriverInfoBase.search.callLocal(this, DataRow.of("phone_num_", newPhoneNum)).dataOut();
                if (!dataSet.eof()) {
                    return jspPage.setMessage(String.format("手机号 %s 已被司机 %s 使用，手机号不允许重复", newPhoneNum, dataSet.getString("name_")));
                }

                // 依次更新总帐号、本地司机档案、远程司机基本信息及司机明细中的手机号，任一步失败即返回
                ServiceSign accountSign = AdminServices.SvrUserInfoManage.updateDriverPhone
                        .callRemote(new CenterToken(this), DataRow.of("UserCode_", driverUserCode, "Mobile_", newPhoneNum));
                // This method never undoes an earlier step. If a later call fails, the central
                // account and any detail already updated keep the new number, while the remaining
                // stores still hold the old one.
                if (accountSign.isFail(msg -> jspPage.setMessage(msg))) {
                    return jspPage;
                }
                ServiceSign driverDetailSign = FplServices.SvrDriverDetalis.updateDriverPhone
                        .callLocal(this, DataRow.of("driver_user_code_", driverUserCode, "old_phone_num_", oldPhoneNum, "new_phone_num_", newPhoneNum));
                if (driverDetailSign.isFail(msg -> jspPage.setMessage(msg))) {
                    return jspPage;
                }
                ChainsLauncherSign truckSign = DriverServices.SvrTruckDriverInfoBase.updateDriverPhone
                        .callRemote(new DriverToken(this), DataRow.of("UserCode_", driverUserCode, "Mobile_", newPhoneNum));
                if (truckSign.isFail(msg -> jspPage.setMessage(msg))) {
                    return jspPage;
                }
                ChainsLauncherSign truckDetailSign = DriverServices.SvrTruckDriverDetalis.updateDriverPhone
                        .callRemote(new DriverToken(this), DataRow.of("driver_user_code_", driverUserCode, "old_phone_num_", oldPhoneNum, "new_phone_num_", newPhoneNum));
                if (truckDetailSign.isFail(msg -> jspPage.setMessage(msg))) {
                    return jspPage;
                }

                // The success message is left in the buffer keyed by the redirect target. The
                // redirect carries the new number, because the driver is now stored under it.
                try (var buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.modify")) {
                    buff1.setValue("msg", "修改成功！");
                    return new RedirectPage(this, UrlRecord.builder("FrmCorpDriver.modify")
                            .put("phoneNum", newPhoneNum).build().getUrl());
                }
            } else {
                // The message is shown once and then blanked, so a reload does not repeat it.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        } finally {
            // The buffer is not opened in a try-with-resources, so it is closed here on every
            // path, including the redirect and early returns.
            buff.close();
        }

        return jspPage;
    }

    public IPage syncToHr() {
        // The buffer key matches the class name used in the redirect below, so the result message
        // is stored for that page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmCorpDriver")) {
            var sign = FplServices.SvrDriverDetalis.syncDriverToHr.callLocal(this);
            if (sign.isFail()) {
                // On failure the text comes from the output dataset's message, not from
                // sign.message().
                buff.setValue("msg", sign.dataOut().message());
            } else {
                // A non-empty msg in the success head replaces the default success text.
                if (!Utils.isEmpty(sign.dataOut().head().getString("msg"))) {
                    buff.setValue("msg", sign.dataOut().head().getString("msg"));
                } else {
                    buff.setValue("msg", "同步成功");
                }
            }
        }
        return new RedirectPage(this, FrmCorpDriver.class.getSimpleName());
    }

}
