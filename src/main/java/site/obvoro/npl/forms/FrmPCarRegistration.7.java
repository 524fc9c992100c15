package site.obvoro.npl.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.MyGroupCorpNo;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.enums.BindingStatus;
import site.obvoro.npl.services.SvrPCarRegistration;

/**
 * Vehicle data form; the methods shown manage which drivers are bound to a vehicle: list, add and
 * modify binding records.
 */
@Webform(module = "FrmCarManager", name = "车辆资料管理", group = MenuGroupEnum.基本设置)
@Description("车辆管理基本信息")
@Component
@Permission("logistics.data.car")
@Scope("prototype")
public class FrmPCarRegistration extends CustomForm implements IimportExcel {

    /**
     * Lists the driver bindings of one vehicle. The vehicle is given by the carNo request
     * parameter, and an empty carNo stops here with a message.
     */
    public IPage carDriverBinding() {
        final UICustomPage page = new UICustomPage(this);
        final UIHeader header = page.getHeader();
        final String carNo = getRequest().getParameter("carNo");
        if (Utils.isEmpty(carNo)) {
            return page.setMessage("车辆编号 不允许为空");
        }
        header.addLeftMenu(String.format("FrmPCarRegistration.modify?carNo=%s", carNo), "车辆内容");
        header.setPageTitle("司机绑定记录管理");

        UIToolbar toolbar = page.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("司机绑定记录管理");
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("车辆登记管理").setSite("FrmPCarRegistration");
            section2.addUrl()
                    .setName("司机绑定历史")
                    .setSite("FrmPCarRegistration.carDriverBindingHistory")
                    .putParam("car_no_", carNo);
        }
        // Same buffer name that carDriverBindingAppend writes its "msg" into before redirecting
        // here, so that message is shown once on this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration.carDriverBinding")) {
            UIFooter footer = page.getFooter();
            footer.addButton("增加", String.format("FrmPCarRegistration.carDriverBindingAppend?carNo=%s", carNo));
            // The vehicle record is needed first because bindings are searched by plate number
            // (car_num_), not by carNo.
            ServiceSign svr = FplServices.SvrPCarRegistration.download.callLocal(this, DataRow.of("car_no_", carNo));
            if (svr.isFail()) {
                return page.setMessage(svr.dataOut().message());
            } else if (svr.dataOut().eof()) {
                return page.setMessage("未查询到车辆信息");
            }
            DataSet dataOut = svr.dataOut();
            String carNum = dataOut.getString("car_num_");
            UIFormVertical middleForm = page.createForm();
            {
                middleForm.setCssClass("modify");
                middleForm.setRecord(dataOut.current());
                // header info
                StringField fdCarNum = new StringField(middleForm, "车牌号", "car_num_");
                fdCarNum.setReadonly(true);

                CodeNameField fdFleetNum = new CodeNameField(middleForm, "车队", "fleet_num_");
                fdFleetNum.setRequired(true);
                fdFleetNum.setReadonly(true);

                CodeNameField fdCarType = new CodeNameField(middleForm, "车辆类型", "car_type_");
                fdCarType.setRequired(true);
                fdCarType.setReadonly(true);
            }

            UIForm form = new UIForm(page.getContent());
            form.setId("form");
            {
                // Bindings are looked up by plate number taken from the vehicle record.
                svr = FplServices.SvrDriverCarBindingBase.search.callLocal(this, DataRow.of(
                    "car_num_", carNum));
                if (svr.isFail(page::setMessage)) {
                    return page;
                }
                DataSet dataOut2 = svr.dataOut();
                // The full driver list is loaded once and each binding row is matched against it
                // by driver_user_code_.
                DataSet driverSet = FplServices.SvrDriverInfoBase.search.callLocal(this).dataOut();
                while (dataOut2.fetch()) {
                    // A matched row gets the driver's name and phone. A binding whose driver is
                    // not in the list is removed from the displayed set.
                    if (driverSet.locate("driver_user_code_", dataOut2.getString("driver_user_code_"))) {
                        dataOut2.setValue("name_", driverSet.getString("name_"));
                        dataOut2.setValue("phone_num_", driverSet.getString("phone_num_"));
                    } else {
                        dataOut2.delete();
                    }
                }
                if (getClient().isPhone()) {
                    // chunk
                    VuiChunk chunk = new VuiChunk(form);
                    chunk.dataSet(dataOut2);
                    SsrBlockStyleDefault style = chunk.defaultStyle();
                    {
                        VuiBlock310101 block = new VuiBlock310101(chunk);
                        block.slot0(style.getIt());
                        block.slot1(style.getRowString2("司机", "name_"));
                        // The lambda reads dataOut2 when it is called, not when it is defined, so
                        // the link carries the car_no_ and driver_no_ of whichever row is current
                        // at that moment.
                        block.slot2(style.getOpera(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmPCarRegistration.carDriverBindingModify");
                            url.putParam("carNo", dataOut2.getString("car_no_"));
                            url.putParam("carNum", carNum);
                            url.putParam("driverNo", dataOut2.getString("driver_no_"));
                            return url.getUrl();
                        }));
                        VuiBlock3201 block2 = new VuiBlock3201(chunk);
                        block2.slot0(style.getString2("电话", "phone_num_"));
                        block2.slot1(style.getNumber("绑定状态", "binding_status_").toList(BindingStatus.values()));
                        block2.slot2(style.getBoolean("当前使用", "current_binding_"));
                        VuiBlock1101 block3 = new VuiBlock1101(chunk);
                        block3.slot0(style.getRowString2("绑定日期", "binding_date_"));
                        VuiBlock1101 block4 = new VuiBlock1101(chunk);
                        block4.slot0(style.getRowString2("备注", "remark_"));
                    }
                } else {
                    // grid
                    VuiGrid grid = new VuiGrid(form);
                    grid.dataSet(dataOut2);
                    // Template id is the class name plus "_execute_grid", so renaming the class
                    // changes the id that loadConfig works with.
                    grid.templateId(this.getClass().getSimpleName() + "_execute_grid");
                    SsrGridStyleDefault style = grid.defaultStyle();
                    {
                        grid.addBlock(style.getIt());
                        grid.addBlock(style.getString("司机", "name_", 4));
                        grid.addBlock(style.getString("电话", "phone_num_", 4));
                        grid.addBlock(style.getString("绑定日期", "binding_date_", 4));
                        grid.addBlock(style.getOption("绑定状态", "binding_status_", 4, BindingStatus.values()));
                        grid.addBlock(style.getBoolean("当前使用", "current_binding_", 4));
                        // 定义操作栏
                        grid.addBlock(style.getOpera(2)).onCallback("url", () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmPCarRegistration.carDriverBindingModify");
                            url.putParam("carNo", dataOut2.getString("car_no_"));
                            url.putParam("carNum", carNum);
                            url.putParam("driverNo", dataOut2.getString("driver_no_"));
                            return url.getUrl();
                        }).display(0);
                    }
                    grid.loadConfig(this);
                }
                // The message is shown once and then cleared, so it does not appear again on the
                // next load.
                String msg = page.getValue(buff, "msg");
                if (!Utils.isEmpty(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return page;
        }
    }

    /**
     * Adds a driver binding to the vehicle given by carNo. When the form is posted it calls the
     * binding append service; otherwise it only shows the form.
     */
    public IPage carDriverBindingAppend() {
        final UICustomPage page = new UICustomPage(this);
        final UIHeader header = page.getHeader();
        final String carNo = getRequest().getParameter("carNo");
        if (Utils.isEmpty(carNo)) {
            return page.setMessage("车辆编号 不允许为空");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration.carDriverBinding")) {
            // Where a group company is configured and the current account is a different company,
            // adding is refused. The reason is put into the list page's buffer, and the user is
            // redirected there with carNo so it is displayed.
            MyGroupCorpNo myGroup = Application.getBean(MyGroupCorpNo.class);
            String myGroupCorpNo = myGroup.getValue(this);
            String corpNo = getCorpNo();
            if (!Utils.isEmpty(myGroupCorpNo) && !corpNo.equals(myGroupCorpNo)) {
                buff.setValue("msg", String.format("当前帐套 %s 不是集团公司，请前往集团公司 %s 进行绑定。", corpNo, myGroupCorpNo));
                return new RedirectPage(this, "FrmPCarRegistration.carDriverBinding").put("carNo", carNo);
            }
        }
        header.addLeftMenu("FrmPCarRegistration", "车辆资料管理");
        header.addLeftMenu(String.format("FrmPCarRegistration.modify?carNo=%s", carNo), "修改车辆登记");
        header.addLeftMenu(String.format("FrmPCarRegistration.carDriverBinding?carNo=%s", carNo), "司机绑定记录管理");
        header.setPageTitle("新增司机绑定");

        UIToolbar toolbar = page.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("新增司机绑定");
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("车辆登记管理").setSite("FrmPCarRegistration");
        }
        {
            // The vehicle record supplies the fleet and plate number for the new binding.
            ServiceSign svr = FplServices.SvrPCarRegistration.download.callLocal(this, new DataRow().setValue("car_no_", carNo));
            if (svr.isFail()) {
                return page.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            if (dataOut.eof()) {
                return page.setMessage("未查询到车辆信息");
            }
            UIFormVertical form = page.createForm();
            {
                form.setCssClass("modify");
                form.setId("form");
                form.setAction(String.format("FrmPCarRegistration.carDriverBindingAppend?carNo=%s", carNo));
                UIFooter footer = page.getFooter();
                footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));

                // Hidden field so fleet_num_ from the vehicle record is posted with the binding
                // without being editable.
                StringField fdFleetNum = new StringField(form, "车队编号", "fleet_num_");
                fdFleetNum.setHidden(true);
                form.current().setValue(fdFleetNum.getField(), dataOut.getString("fleet_num_"));

                StringField fdCarNum = new StringField(form, "车牌号", "car_num_");
                fdCarNum.setReadonly(true);
                form.current().setValue(fdCarNum.getField(), dataOut.getString("car_num_"));
                // The driver can only be chosen through the showDriverInfoDialog dialog, because
                // the field is read-only.
                CodeNameField fdDriverNo = new CodeNameField(form, "司机", "driver_no_");
                fdDriverNo.setRequired(true);
                fdDriverNo.setReadonly(true);
                fdDriverNo.setPlaceholder("请点击获取司机");
                fdDriverNo.setDialog("showDriverInfoDialog");

                BooleanField fd1 = new BooleanField(form, "当前使用", "current_binding_");
                TextAreaField fd2 = new TextAreaField(form, "备注", "remark_");
                fd2.setPlaceholder("请输入备注");
            }
            // Only a non-empty readAll result is treated as a submission; on the first open the
            // form is just rendered.
            if (!Utils.isEmpty(form.readAll())) {
                DataRow headIn = form.current();
                // An unchecked checkbox posts no value, so "current_binding_" defaults to false
                // instead of being missing.
                if (!headIn.hasValue("current_binding_")) {
                    headIn.setValue("current_binding_", false);
                }
                ServiceSign svr2 = FplServices.SvrDriverCarBindingBase.append.callLocal(this, headIn);
                if (svr2.isFail()) {
                    return page.setMessage(svr2.dataOut().message());
                }
                // On success the page stays on the add form with a message rather than redirecting
                // to the list.
                page.setMessage("新增成功");
            }
            return page;
        }
    }

    /**
     * Edits one binding, identified by carNo, carNum and driverNo. All three are required because
     * the search is by plate number and driver, and the form action and redirect rebuild the URL
     * from them.
     */
    public IPage carDriverBindingModify() {
        final UICustomPage page = new UICustomPage(this);
        final UIHeader header = page.getHeader();
        final String carNo = getRequest().getParameter("carNo");
        if (Utils.isEmpty(carNo)) {
            return page.setMessage("车辆编号 不允许为空");
        }
        final String carNum = getRequest().getParameter("carNum");
        if (Utils.isEmpty(carNum)) {
            return page.setMessage("车牌号 不允许为空");
        }
        final String driverNo = getRequest().getParameter("driverNo");
        if (Utils.isEmpty(driverNo)) {
            return page.setMessage("司机编号 不允许为空");
        }
        header.addLeftMenu("FrmPCarRegistration", "车辆资料管理");
        header.addLeftMenu(String.format("FrmPCarRegistration.modify?carNo=%s", carNo), "修改车辆登记");
        header.addLeftMenu(String.format("FrmPCarRegistration.carDriverBinding?carNo=%s", carNo), "司机绑定记录管理");
        header.setPageTitle("修改司机绑定记录");

        UIToolbar toolbar = page.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("修改司机绑定记录");
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("车辆登记管理").setSite("FrmPCarRegistration");
        }
        // This buffer is separate from the list page's buffer. It only carries the success message
        // across the redirect back to this same page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration.carDriverBindingModify")) {
            {
                ServiceSign svr = FplServices.SvrDriverCarBindingBase.search.callLocal(this, DataRow.of(
                    "car_num_", carNum,
                    "driver_no_", driverNo));
                if (svr.isFail(page::setMessage)) {
                    return page;
                }
                DataSet dataOut = svr.dataOut();
                // The driver name is filled in only when the binding exists; the search is by
                // driver_no_ and the first row's name_ is used.
                if (!dataOut.eof()) {
                    ServiceSign svr2 = FplServices.SvrDriverInfoBase.search.callLocal(this, DataRow.of(
                        "driver_no_", driverNo));
                    DataSet dataOut2 = svr2.dataOut();
                    dataOut.setValue("driver_name_", dataOut2.getString("name_"));
                }
                UIFormVertical form = page.createForm();
                form.setCssClass("modify");
                form.setId("form");
                {
                    // The form posts back to this same URL with all three parameters so the next
                    // request can find the binding again.
                    UrlRecord urlRecord = new UrlRecord();
                    urlRecord.setSite("FrmPCarRegistration.carDriverBindingModify");
                    urlRecord.putParam("carNo", carNo);
                    urlRecord.putParam("carNum", carNum);
                    urlRecord.putParam("driverNo", driverNo);
                    String url = urlRecord.getUrl();
                    form.setAction(url);
                }
                // Fields added below bind to this record, so they show the stored binding values.
                // car_num_ is then overwritten with the request's carNum.
                form.setRecord(svr.dataOut().current());
                {
                    UIFooter footer = page.getFooter();
                    footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

                    StringField fdCarNum = new StringField(form, "车牌号", "car_num_");
                    fdCarNum.setReadonly(true);
                    form.current().setValue(fdCarNum.getField(), carNum);
                    StringField fdDriverNo = new StringField(form, "司机", "driver_name_");
                    fdDriverNo.setReadonly(true);
                    // Binding status is picked from the BindingStatus values and is required on
                    // save.
                    OptionField fdBindingStatus = new OptionField(form, "绑定状态", "binding_status_");
                    fdBindingStatus.setRequired(true);
                    fdBindingStatus.setPlaceholder("请选择绑定状态");
                    fdBindingStatus.copyValues(BindingStatus.values());
                    BooleanField fd1 = new BooleanField(form, "当前使用", "current_binding_");
                    TextAreaField fd2 = new TextAreaField(form, "备注", "remark_");
                    fd2.setPlaceholder("请输入备注");
                }
                if (!Utils.isEmpty(form.readAll())) {
                    DataRow headIn = form.current();
                    // Same checkbox default as on the add page. Without it, unchecking "current
                    // use" would send no value at all.
                    if (!headIn.hasValue("current_binding_")) {
                        headIn.setValue("current_binding_", false);
                    }
                    ServiceSign svr3 = FplServices.SvrDriverCarBindingBase.modify.callLocal(this, form.current());
                    if (svr3.isFail(page::setMessage)) {
                        return page;
                    }
                    // After a successful save the message is stored and the user is redirected to
                    // this page with a plain GET. Reloading the result page then does not post the
                    // form again, and the message shows once.
                    buff.setValue("msg", "修改成功");
                    RedirectPage redirectPage = new RedirectPage(this, "FrmPCarRegistration.carDriverBindingModify");
                    redirectPage.put("carNo", carNo);
                    redirectPage.put("carNum", carNum);
                    redirectPage.put("driverNo", driverNo);
                    return redirectPage;
                }
                String msg = page.getValue(buff, "msg");
                // Shown once, then cleared so later loads of this page do not repeat it.
                if (!"".equals(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return page;
            }
        }
    }

}
